/*
 * A list row that reports itself as a section header and carries only its title.
 */
package net.jalsavo.list;

/**
 * Header row of the builder list ("Authorized", "Blocked").
 */
public class SectionItem implements Item{
	private final String title;

	public SectionItem(String title) {
		this.title = title;
	}

	public String getTitle(){
		return title;
	}

	@Override
	public boolean isSection() {
		return true;
	}
}
