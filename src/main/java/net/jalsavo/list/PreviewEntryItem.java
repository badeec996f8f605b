/*
 * Holds one preview record shown by PreviewEntryAdapter, with five text fields fixed at
 * construction and two flags that can be changed later. The authorized flag decides whether the
 * adapter writes "Previewed on" or "Blocked on" and whether it shows the blocked icon. The blocked
 * flag is only stored and set here.
 */
package net.jalsavo.list;

public class PreviewEntryItem implements Item{
	final public String deviceName;			// 기기 이름
	final public String previewDate;		// 미리보기 날짜
    final public String ipAddress;			// 기기의 IP주소
    final public String builderVersion;		// Builder 버전
    final public String platformName;		// 플랫폼 이름
    public boolean authorized = false;
    public boolean blocked = false;
    
    public PreviewEntryItem(String deviceName, String previewDate, String ipAddress, String builderVersion, String platformName, boolean authorized, boolean blocked)
    {
        this.deviceName = deviceName;
        this.previewDate = previewDate;
        this.ipAddress = ipAddress;
        this.builderVersion = builderVersion;
        this.platformName = platformName;
        this.authorized = authorized;
        this.blocked = blocked;
    }

	/**
	 * Always false, so PreviewEntryAdapter renders this item as an entry row and casts it to
	 * PreviewEntryItem.
	 */
	@Override
	public boolean isSection() {
		return false;
	}
	
    public void setAuthorized(boolean isAuthorized){
        this.authorized = isAuthorized;
    }
    
    public void setBlocked(boolean isBlocked){
        this.blocked = isBlocked;
    }

}
