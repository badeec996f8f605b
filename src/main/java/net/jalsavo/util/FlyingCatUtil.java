/*
 * Extracts single entries from a zip-format book file whose path is held on one shared instance.
 * getInstance stores the path, and the thumbnail and metadata getters unzip one named entry into a
 * folder beside the file, named after the path without its extension, then return the entry's
 * path. getMetaData builds on getMetaDataPath and parses the extracted metadata.json into a
 * JSONObject. Because the path is instance state, any later getInstance call changes it for every
 * holder of the instance.
 */
package net.jalsavo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import net.jalsavo.helper.FlyingCatUnZip;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util for FlyingCat
 */
public class FlyingCatUtil {
	public static final String BOOK_FILE = "mgl__book_root_path";
	public static final String MGB_ROOT = "mgl__book_mgb_path";
	public static final String ZIP_ROOT = "mgl__book_zip_path";
	
	private String filePath = "";
	
	/**
	 * Holder class: the instance is created on first use of getInstance, and the JVM's class
	 * initialisation makes that creation thread-safe.
	 */
	private static final class FlyingCatUtilHolder {
		private static final FlyingCatUtil INSTANCE = new FlyingCatUtil();
	}
	
	/**
	 * Return singleton instance and set file path.
	 * @param filePath the file path of FlyingCat file.
	 * @return singleton instance.
	 */
	public static FlyingCatUtil getInstance(String filePath) {
		FlyingCatUtilHolder.INSTANCE.setFilePath(filePath);
		return FlyingCatUtilHolder.INSTANCE;
	}
	
	private FlyingCatUtil() {}
	
	/**
	 * Get file path.
	 * @return file path.
	 */
	public String getFilePath() {
		return filePath;
	}
	
	/**
	 * Set file path.
	 * @param filePath for setting
	 */
	private void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	/**
	 * Get thumbnail path after unzip Flyingcat file.
	 * @return thumbnail path
	 */
	public String getThumbnailPath() {
		// "/sdcard/book.fc" gives folder "/sdcard/book"; a path with no dot gives -1, and the
		// substring call then throws StringIndexOutOfBoundsException.
		int endFolderIndex = filePath.lastIndexOf(".");
		String thumbnailFilePath = filePath.substring(0, endFolderIndex);
		// The entry is extracted again on every call, even if the folder already holds it.
		FlyingCatUnZip.unzipFile(filePath, thumbnailFilePath, "thumbnail.png");
		return thumbnailFilePath + "/thumbnail.png";
	}
	
	/**
	 * Get meta data.json path after unzip Flyingcat file.
	 * @return meta data.json path.
	 */
	public String getMetaDataPath() {
		int endFolderIndex = filePath.lastIndexOf(".");
		String metadataFilePath = filePath.substring(0, endFolderIndex);
		FlyingCatUnZip.unzipFile(filePath, metadataFilePath, "metadata.json");
		return metadataFilePath + "/metadata.json";
	}
	
	/**
	 * Get meta data from Flyingcat file.
	 * @return JSONObject of meta data.json
	 */
	public JSONObject getMetaData() {
		// Returns null when the extracted file is missing or its text is not valid JSON.
		File contentfile = new File(getMetaDataPath());
		FileInputStream readJsonTextfile;
		try {
			readJsonTextfile = new FileInputStream(contentfile);
			InputStreamReader input = new InputStreamReader(readJsonTextfile);
			try {
				return new JSONObject(getStringFromInputStream(input));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Make InputStreamReader to meta data.json to String.
	 * @param inputStream meta data.json
	 * @return String of meta data.json
	 */
	private String getStringFromInputStream(InputStreamReader inputStream) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			br = new BufferedReader(inputStream);
			// Lines are appended without separators, so line breaks in the file are dropped from
			// the returned text.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					// Closing the BufferedReader also closes the wrapped reader and file stream.
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
}
