/*
 * Swaps the fragment given at construction into fragment_container each time its action bar tab is
 * selected. Unselecting and reselecting do nothing, so the fragment stays until another tab's
 * listener replaces it.
 */
package net.jalsavo.bookjamstorybook;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;

/**
 * Puts its fragment into fragment_container when its tab is selected.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {
    private final T mFragment;

    public TabListener(T fragment) {
        mFragment = fragment;
    }

    @Override
    public void onTabSelected(Tab tab, FragmentTransaction ft) {
        // replace removes whatever fragment the container holds, and the same instance from the
        // constructor is put back on every selection.
        ft.replace(R.id.fragment_container, mFragment);
    }

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {
    }
}
