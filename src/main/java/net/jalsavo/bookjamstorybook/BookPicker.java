/*
 * Loads a downloaded book's metadata. The constructor splits a path into directory and file name,
 * and getBook reads bookinfo.json from that directory into a string map. Extra entries are then
 * added: the book directory, the thumbnail path made absolute, and today's date as downloadDate.
 * Errors reach the optional BookPickerListener as numeric codes, and getBook then returns null.
 * getBookTitle needs getBook to have run first, since the map is created there.
 */
package net.jalsavo.bookjamstorybook;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BookPicker {
	//Error messages
	public static int ERROR_CANNOT_FILE_READ = 101;
	public static int ERROR_BOOK_IS_INVALID = 102;
	public static int ERROR_JSON_FILE_INVALID = 103;
	public static int ERROR_UNKNOWN = 104;
	
	private static String RES_FILE = "resources.list";
	private static String XML_FILE = "book.xml";
	private static String INFO_FILE = "bookinfo.json";
		
	/**
	 * Files a complete book directory must contain, as checked by checkBookValidation.
	 */
	private String[] NEED_FILES = {RES_FILE, XML_FILE, INFO_FILE};
	
	private String mBookFilepath = null;
	private String mBookFilename = null;
	private String mBookDirectory = null;
	private HashMap<String, String> bookInfo = null;
	
	private BookPickerListener mListener = null;

	/**
	 * Example: "/x/books/b1/resources.list" gives the file name "resources.list" and the directory
	 * "/x/books/b1/". The trailing slash is kept, so file names are appended directly.
	 */
	public BookPicker(String bookFilepath) {
		
		mBookFilepath = bookFilepath;
		String[] array = bookFilepath.split("/");
		if (array.length > 0) {
			mBookFilename = array[array.length - 1];
			mBookDirectory = bookFilepath.substring(0, bookFilepath.lastIndexOf(mBookFilename));
		} else {
			mBookFilename = bookFilepath;
		}
	}
	
	public void setOnBookPickerListener(BookPickerListener listener) {
		mListener = listener;
	}
	
	public HashMap<String, String> getBook() {

		// The map is reused between calls and cleared, so a map returned earlier changes on the
		// next call.
		if (bookInfo == null) bookInfo = new HashMap<String, String>();
		else bookInfo.clear();
		
		//Json파일 Parsed.
		JSONObject jsonObject = parseJsonData(mBookDirectory + INFO_FILE);
		
		// A null object means reading or parsing failed; parseJsonData has already reported its
		// own code, and ERROR_JSON_FILE_INVALID is sent here as well.
		if (jsonObject == null) {

			
			if (mListener != null) {
				// ERROR
				mListener.onError(ERROR_JSON_FILE_INVALID);
			}
			
		} else {
			Log.d("BookPicker", "JSON object=>" + jsonObject.toString());
				
			//JSONObject를 HashMap으로 변환
			jsonToHashMap(jsonObject);
			
			return bookInfo;
		}
		
		return null;
	}
	
	public String getBookTitle() {
		
		// Reads "Title" from the last getBook result; returns null when the map is empty.
		return !bookInfo.isEmpty() ? bookInfo.get("Title") : null;
	}
	
	private JSONObject parseJsonData(String filepath) {
		
		JSONObject object = null;
		
		try {
			InputStream is = new BufferedInputStream(
					new FileInputStream(filepath));
			
			// The buffer is sized by available() and filled by one read, and the bytes are decoded
			// as UTF-8.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			
			String jsonstring = new String(buffer, "UTF-8");
			object = new JSONObject(jsonstring);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			
			if (mListener != null) {
				mListener.onError(ERROR_JSON_FILE_INVALID);
			}
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
			if (mListener != null) {
				mListener.onError(ERROR_CANNOT_FILE_READ);
			}
		}
		
		return object;
	}
	
	private void jsonToHashMap(JSONObject jsonObject) {
		
		try {
			//JSONObject -> HashMap
			if (jsonObject != JSONObject.NULL) {
				Iterator<String> keysItr = jsonObject.keys();
				while ( keysItr.hasNext() ) {
					String key = keysItr.next();
					// getString turns non-string values into text, so nested objects are stored as
					// their JSON text.
					String value = jsonObject.getString(key);
					bookInfo.put(key, value);
				}
			}
			
		} catch (JSONException e) {

			e.printStackTrace();

			if (mListener != null) {
				mListener.onError(ERROR_JSON_FILE_INVALID);
			}
			
			// On a conversion error the extra entries are not added, and getBook still returns the
			// partly filled map.
			return;
		}
		
		//추가적인 정보를 삽입한다.
		bookInfo.put("bookPath", mBookDirectory);
		
		// Makes the thumbnail absolute, so "thumb.png" becomes "/x/books/b1/thumb.png"; a missing
		// key gives a path ending in "null".
		bookInfo.put("Thumbnail", mBookDirectory + bookInfo.get("Thumbnail"));
		
		// 다운받은 일자 기입
		Date date = new Date(System.currentTimeMillis());
		// The download date is written as year-month-day in the device's default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		bookInfo.put("downloadDate", dateFormat.format(date));
	}
	
	//번들에 필요한 파일이 전부 존재하는지 확인하는 함수.
	private boolean checkBookValidation() {
		
		boolean retval = true;
		
		if (mBookDirectory != null) {
			
			File folder = new File(mBookDirectory);
			
			if (folder.isDirectory()) {
				for (String str : NEED_FILES) {
					
					// mBookDirectory already ends with a slash, so the joined path has a double
					// slash, which File accepts.
					String file = String.format("%s/%s",mBookDirectory, str);
					
					Log.d("BookPicker","need file=>" + file);
					
					File f = new File(file);
					if (!f.exists()) {
						Log.e("BookPicker","doesn't exist file=>" + file);
						retval = false;
						// Stops at the first missing file.
						break;
					}
				}
			}
		}
			
		return retval;
	}
}
