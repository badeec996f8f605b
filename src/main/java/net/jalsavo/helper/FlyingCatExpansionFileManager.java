/*
 * Holds one shared set of settings for where book assets live and opens an AssetFileDescriptor for
 * a given path from one of three places. Callers must set the version number, the resource type,
 * the expansion flag and the optional zip prefix before calling getAssetFileDescriptor, because
 * that method reads all of them. If the expansion flag is set, the path is looked up in the APK
 * expansion zip. Otherwise, a resource type of "ZIP" opens the zip file named in the path, and any
 * other type reads from the app's bundled assets. Every failure is logged and ends in a null
 * result.
 */
package net.jalsavo.helper;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

public final class FlyingCatExpansionFileManager {
    private static final FlyingCatExpansionFileManager INSTANCE = new FlyingCatExpansionFileManager();
    
    
    private int		mVersionNumber;								///< 현재의 version number
	private String  mBase64KeyString;                           ///< Base64 인코딩된 키 문자열
	private String  mResourceType;                              ///< Resource type (예: ZIP)
    private boolean mHasExpansionFile = false;                  ///< 확장 파일이 존재할 경우

    private String  mZipFilePath;
    
    /**
     * INSTANCE is still null only while the static field is being initialized, so any later
     * construction, for example through reflection, throws.
     */
    private FlyingCatExpansionFileManager() {
        // Exists to defeat instantiation.
        if (INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
    }
    
    public static FlyingCatExpansionFileManager getInstance() {
        return INSTANCE;
    }

    
    //  Helper Method
    public int      getVersionNumber() { return mVersionNumber; }
    public String   getResourceType() { return mResourceType; }
    
    public void     setResourceType(String resourceType) { mResourceType = resourceType; }
    public void 	setVersionNumber(int versionNumber) { mVersionNumber = versionNumber; }
	public String	getBase64KeyString() { return mBase64KeyString; }

	/**
	 * An empty string is ignored and the previous key is kept; a null argument throws on length().
	 */
	public void		setBase64KeyString(String base64string) { if (base64string.length() > 0) mBase64KeyString = base64string; }
    
    public boolean  getHasExpansionFile() {return mHasExpansionFile;}
    public void     setHasExpansionFile(boolean state) {mHasExpansionFile = state; }

    public void     setZipFilePath(String filePath) {mZipFilePath = filePath;}
    public String   getZipFilePath() { return mZipFilePath; }

    
    /**
     * Returns null whenever the chosen source throws IOException.
     */
    public AssetFileDescriptor getAssetFileDescriptor(Context context, String filePath) {
        
        String fullPath = filePath;
        // The path must begin with the zip prefix plus one separator character. For prefix
        // "/a/b.zip" and path "/a/b.zip/img/x.png", the substring starts at index 9 and gives
        // "img/x.png".
        if(getZipFilePath() != null)
        {
            fullPath = filePath.substring(getZipFilePath().length() + 1, filePath.length());
            Log.d("getAssetFileDescriptor", fullPath);
        }
        if (getHasExpansionFile()) {
            try {
                // The arguments are the main version, taken from mVersionNumber, and patch version
                // 0.
                APKExpansionSupport.getAPKExpansionZipFile(context, getVersionNumber(), 0);
                ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, getVersionNumber(), 0);
                AssetFileDescriptor afd = expansionFile.getAssetFileDescriptor(fullPath);
                
                Log.d("Zip Resource fullPath : ", "length : " + expansionFile.getAllEntries().length);	
                Log.d("getAssetFileDescriptor USE EXPANSION afd fullPath : ", fullPath);
                return afd;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // mResourceType must be set before this point, or the comparison throws a
            // NullPointerException.
            if(mResourceType.equalsIgnoreCase("ZIP"))
            {
                Log.d("getAssetFileDescriptor USE ZIP afd fullPath : ", fullPath);
                
                // This branch splits the unstripped filePath. For "/sdcard/book.zip/page1/img.png"
                // it opens "/sdcard/book.zip" and reads entry "page1/img.png". The path must
                // contain ".zip/", or splitedString[1] is out of bounds.
                String [] splitedString = filePath.split(".zip/");
                String zipFilePath = splitedString[0] + ".zip";
                String filePathFromZip = splitedString[1];
				
                try {
                    ZipResourceFile expansionFile = new ZipResourceFile(zipFilePath);
                    AssetFileDescriptor afd = expansionFile.getAssetFileDescriptor(filePathFromZip);
                    return afd;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                try {
                    // The prefix-stripped path is treated as relative to the APK assets folder.
                    return context.getAssets().openFd(fullPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }  
        
        return null;
    }
    
}
