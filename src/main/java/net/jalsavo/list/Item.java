/*
 * Lets list adapters tell section header rows from entry rows.
 */
package net.jalsavo.list;

public interface Item {
	public boolean isSection();
}
