/*
 * Names the ways a book's resources can be delivered, as strings that the launcher, download
 * screen and sound code set and compare.
 */
package net.jalsavo.bookjambooknameidbooknameidnameid;

public class Constants {
	/**
	 * Related with resource(.MGB, .ZIP, Google Play Expansion file) deliverying
	 */
	public static final String RESOURCE_TYPE_MGB = "MGB";
	public static final String RESOURCE_TYPE_ZIP = "ZIP";
	public static final String RESOURCE_TYPE_GOOGLE_EXPANSION = "GOOGLE_EXPANSION";
	public static final String RESOURCE_TYPE_LOCAL = "LOCAL";
}
