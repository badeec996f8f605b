/*
 * Holds one book's metadata for the library screens, set once in the constructor. The two flags
 * isReference and isSaveOnDevice can still change after construction, and the library adapters
 * read them to hide the refresh button. Because isSection always returns false, these items are
 * never treated as section headers.
 */
package net.jalsavo.list;

public class LibraryEntryItem implements Item{
	final public String platform;
	final public String platformName;
	final public String osVersion;
	final public String builderVersion;
	final public String token;
	final public String userID;
	final public String bookTitle;

	final public String bookAuthor;
	final public String bookPath;
	final public String bookThumbnailPath;
	final public String downloadDate;
    final public String bookID;
    final public String description;
    
    /**
     * Set to true, this flag or isSaveOnDevice hides the row's refresh button in the library
     * adapters.
     */
    public boolean isReference = false;
    public boolean isSaveOnDevice = false;
    public LibraryEntryItem(String platform, String platformName, String osVersion, String builderVersion, String token,
            String userID, String bookTitle, String bookAuthor, String bookPath, String bookThumbnailPath, 
            String downloadDate, String bookID, String description, boolean isReference, boolean isSaveOnDevice)
    {
        this.platform = platform;
        this.platformName = platformName;
        this.osVersion = osVersion;
        this.builderVersion = builderVersion;
        
        this.token = token;
        this.userID = userID;
        this.bookTitle = bookTitle;
        this.bookAuthor = bookAuthor;
        
        this.bookPath = bookPath;
        this.bookThumbnailPath = bookThumbnailPath;
        
        this.downloadDate = downloadDate;
        this.bookID = bookID;
        this.description = description;
        
        this.isReference = isReference;
        this.isSaveOnDevice = isSaveOnDevice;
    }

	@Override
	public boolean isSection() {
		return false;
	}
	
    public void setReference(boolean isReference){
        this.isReference = isReference;
    }
}
