package net.jalsavo.bookjamstorybook;

import net.jalsavo.list.Item;

/**
 *  <p>
 *  Callback for refreshing the UI for an item.
 *  </p> 
 */
public interface OnRefreshListener {
    
    /**
     * Called when the given item should be refreshed.
     * @param item  the item to refresh
     */
    public void onRefresh(Item item);
}
