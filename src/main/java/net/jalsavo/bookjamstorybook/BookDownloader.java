/*
 * Fetches a book's files from a server on a fixed port, reading a resources.list of "name,sha1"
 * lines and downloading each listed file into the preview directory or a per-book save directory.
 * startDownload builds the list URL and runs the inner AsyncTask. That task's callbacks report
 * start, progress, finish or cancel to the single listener on the UI thread. The list is read
 * twice: once to count lines for the percentage, then to fetch files. In preview mode a local file
 * whose SHA-1 matches is kept. The listener must be set before startDownload, since every callback
 * calls it directly.
 */
package net.jalsavo.bookjamstorybook;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.StringTokenizer;

import org.apache.http.util.ByteArrayBuffer;

public class BookDownloader {
	
	/**
	 * Callbacks arrive on the UI thread: willStartDownload before any network work, updateProgress
	 * after each listed file, then one of didFinishDownload or didCancelDownload.
	 */
	public interface BookDownloaderListener {
		public void willStartDownload();
		public void updateProgress(String fileName, int progress);
		public void didFinishDownload(boolean needToSaveBook);
		public void didCancelDownload();
	}
	
	private static final String TAG = "BookDownloader";
	private static final int SERVER_PORT = 6347;
    /**
     * Preview files and saved books live in separate subdirectories of this root.
     */
    private static final String DIR_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Jalsavo/";
    private static final String DIR_PREVIEW = DIR_ROOT + "JalsavoPreview/";
    private static final String DIR_SAVE_BOOK = DIR_ROOT + "JalsavoBooks/";
	
	private String mDownloadPath = "";
	private String mDownloadingFileName = "";
	
	private BookDownloaderListener mListener = null;
	private Downloader mDownloader = null;
	
	private boolean mNeedToSaveBook = false;
	/**
	 * Set in startDownload and cleared on finish or cancel; while true, further startDownload
	 * calls are ignored.
	 */
	public boolean isDownloading = false;
	
	public void setEventListener(BookDownloaderListener listener) {
		mListener = listener;
	}
	
	public void startDownload(boolean isSaveBook, String bookFileName, String selectedIP, String selectedServiceName) {
		
		// A second request during a running download is dropped without any callback.
		if ( isDownloading ) {
			return;
		}
		
		mNeedToSaveBook = isSaveBook;
		mDownloadPath = DIR_PREVIEW;
		if (mNeedToSaveBook) {
			// Saving writes into DIR_SAVE_BOOK/<bookFileName>/, so every saved book has its own
			// folder.
			mDownloadPath = DIR_SAVE_BOOK + bookFileName + "/";
		}
		isDownloading = true;
		
		String sourceUrl = "http://" + selectedIP + ":" + SERVER_PORT + "/book/" + selectedServiceName + "/resources.list";
		mDownloader = new Downloader();
		mDownloader.execute(sourceUrl);
	}
	
	//extract download path
	public String getDownloadPath() {
		return mDownloadPath;
	}
	
	/**
	 * Cancellation is seen by the task's isCancelled check after the current file, and the
	 * listener then gets didCancelDownload instead of didFinishDownload.
	 */
	public void downloadCancel() {
		if ( mDownloader != null ) {
			mDownloader.cancel(true);
		}
	}
	
	private class Downloader extends AsyncTask<String, Integer, String> {
		
		@Override
		protected void onCancelled() {
			handleCancelled(null);
		}
		
		@Override
		protected void onCancelled(String param) {
			handleCancelled(param);
		}
		
		/**
		 * Both onCancelled overloads end here, so a cancel from any source resets isDownloading
		 * and tells the listener once.
		 */
		private void handleCancelled(String param) {
			Log.d(TAG, "onCancelled");
			isDownloading = false;
			mListener.didCancelDownload();
		}
		
		@Override
		protected String doInBackground(String... sUrl) {
			try {
				Log.d("file list url", sUrl[0]);
				
				URL url = new URL(sUrl[0]);				
				BufferedReader bufReader = new BufferedReader(new InputStreamReader(url.openStream()));
				
				//extract the number of files			
				int numTotalFiles = 0;
				String str = "";
				// This first pass only counts lines so progress can be a percentage; the stream is
				// then opened again from the start.
				while(true) {
					str = bufReader.readLine();
					
				    if(str == null) {
				        break;
				    } else {
				    	Log.d("numTotalFiles : ", str);
				    	numTotalFiles++;
				    }
				}
				
				bufReader.close();	
				//open a url connection				
				bufReader = new BufferedReader(new InputStreamReader(url.openStream()));
				
				int count = 1;
				String fileName = "";
				String sha1Hash = "";
				StringTokenizer token;
				while(true) {
					str = bufReader.readLine();
					
				    if(str == null) {
				        break;
				    } else {			
				    	Log.d("Connection count : ", str);				    	
				    	
				    	// Each line must be "name,sha1"; with fewer than two tokens nextToken
				    	// throws, and the catch below turns that into a cancel.
				    	token = new StringTokenizer(str, ",");	
				    	fileName = token.nextToken();
				    	sha1Hash = token.nextToken();
				    	
				    	Log.d("fileName : ", fileName);
				    	Log.d("sha1Hash : ", sha1Hash);
				    	Log.d("str : ", str);
				    	
				    	// Example: .../book/S/resources.list with name img/a.png becomes
				    	// .../book/S/img/a.png.
				    	String downloadUrl = sUrl[0].replace("resources.list", fileName);
				    	
				    	if ( !isAlreadyExistFile(fileName, sha1Hash) ) {
				    		downloadFromUrl(downloadUrl, fileName);
				    	}

						// Example: with 4 listed lines, files 1 to 4 report 25, 50, 75 and 100.
						int progress = count*100/numTotalFiles;
						publishProgress(progress);		
						
						mDownloadingFileName = fileName;
				    }
				    
				    // Cancellation, including one raised inside downloadFromUrl, is checked once
				    // per file, so the loop stops after the current file.
				    if ( isCancelled() ) {
				    	break;
				    }
				    count ++;				    
				}
				bufReader.close();
				
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while reading the list ends as a cancel, so the listener gets
				// didCancelDownload rather than didFinishDownload.
				cancel(true);
				
			} 
			
			return null;			
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

				mListener.willStartDownload();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			Log.d("progress : ", progress[0]+" ");
				
				mListener.updateProgress(mDownloadingFileName, progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
				isDownloading = false;
				mListener.didFinishDownload(mNeedToSaveBook);
		}
		
		/**
		 * In save mode nothing is reused and every file is fetched. Otherwise a name like dir/file
		 * is split at its first slash, and only the first two segments are used. A local copy
		 * whose SHA-1 hex equals the listed hash is kept; a differing copy is deleted so it is
		 * fetched again.
		 */
		private boolean isAlreadyExistFile(String filename, String sha1Hash) {
			
			if (mNeedToSaveBook) {
				return false;
			}
			
			String localHash;
			String tempDirName = "";
			
			if (filename.contains("/")) {
				StringTokenizer token = new StringTokenizer(filename, "/");
				tempDirName = token.nextToken() + "/";
				filename = token.nextToken();
			}
			
			String downloadDir = mDownloadPath + tempDirName;
			File f = new File(downloadDir, filename);
			
			if ( !isInDownloadPath(f) ) {
				return false;
			}
			
			//it is exsit
			if ( f.exists() ) {	
				localHash = fileToSHA1( downloadDir + filename );
				Log.d("it is exist", downloadDir + filename);
				Log.d("localHash", filename + " : " + localHash);
				Log.d("sha1Hash", filename + " : " + sha1Hash);
				
				if ( sha1Hash.equals(localHash) ) {
					Log.d("same hash", "DONT NEED TO DOWNLOAD");
					return true;
				} else {
					f.delete();
				}
			}
			
			return false;
		}
		
		/**
		 * Compares canonical paths, so ".." segments are resolved before checking that the file
		 * lies under mDownloadPath. The trailing separator stops a sibling directory sharing the
		 * prefix from matching. An IOException counts as outside.
		 */
		private boolean isInDownloadPath(File file) {
			try {
				String base = new File(mDownloadPath).getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}
		
		/**
		 * Reads the file in 1 KB chunks into a SHA-1 digest and returns lowercase hex. On any
		 * error it returns null, which never equals a listed hash, so the file is fetched again.
		 */
		private String fileToSHA1(String filePath) {
			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(filePath);
				byte[] buffer = new byte[1024];
				MessageDigest digest = MessageDigest.getInstance("SHA-1");
				int numRead = 0;
				while (numRead != -1) {
					numRead = inputStream.read(buffer);
					if (numRead > 0)
						digest.update(buffer, 0, numRead);
				}
				byte [] sha1Bytes = digest.digest();
				return convertHashToString(sha1Bytes);
			} catch (Exception e) {
				return null;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) { }
				}
			}
		}
		
		private String convertHashToString(byte[] hashBytes) {
			String returnVal = "";
			for (int i = 0; i < hashBytes.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
				// every byte gives two digits: 0x0a becomes 0x10a, then "10a", then "0a".
				returnVal += Integer.toString(( hashBytes[i] & 0xff ) + 0x100, 16).substring(1);
			}
			return returnVal;
		}
		
		/**
		 * Fetches one file into mDownloadPath, or into its subdirectory for a name like dir/file,
		 * reading the whole body into memory before writing it. An IOException or a body too large
		 * for the heap cancels the whole task, not just this file.
		 */
		private void downloadFromUrl(String downloadUrl, String fileName) {
			try {
				String tempFileName = fileName;
				String destinationPath = mDownloadPath;
				
				if(tempFileName.contains("/")) {
					StringTokenizer token = new StringTokenizer(fileName, "/");
					String dirName = token.nextToken();
					tempFileName = token.nextToken();
					
					destinationPath += dirName;
					
					Log.d("dirName : ", dirName);
					Log.d("fileName : ", tempFileName);
				}
				
				File dir = new File(destinationPath);
				File file = new File(dir, tempFileName);
				if ( !isInDownloadPath(file) ) {
					Log.d("DownloadManager", "invalid file name:" + fileName);
					return;
				}
				
				// mkdirs also creates mDownloadPath itself on the first file.
				if(!dir.exists())
					dir.mkdirs();
				
				URL url = new URL(downloadUrl);
				
				long startTime = System.currentTimeMillis();
				Log.d("DownloadManager", "download begining");
				Log.d("DownloadManager", "download url:" + url);
				Log.d("DownloadManager", "downloaded file name:" + tempFileName);
				
				/* Open a connection to that URL. */
				URLConnection ucon = url.openConnection();
				
				/*
				 * Define InputStreams to read from the URLConnection.
				 */
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				
				//int which gives length of file (in bytes)
				HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
				// The length comes from a second connection to the same URL and is used only to
				// size the buffer and check it against memory.
				int contentlength = httpConnection.getContentLength();			
				Log.d("contentLength", contentlength + "");			
				
				if ( contentlength < Runtime.getRuntime().totalMemory() ) { // the whole file is buffered in memory, so it must stay below the heap size
					/*
					 * Read bytes to the Buffer until there is nothing more to
					 * read(-1).
					 */
					// Without a Content-Length (-1) the buffer starts empty and grows as it is read.
					ByteArrayBuffer baf = new ByteArrayBuffer(Math.max(contentlength, 0));
					int current = 0;
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
					
					// A file kept from an earlier save of this book is replaced.
					if ( mNeedToSaveBook || !file.exists() ) {
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(baf.toByteArray());
						fos.flush();
						fos.close();
						baf.clear();
						
				        long endTime = System.currentTimeMillis();
				        Log.d("DownloadManager", "download ready in"
				                        + ((endTime - startTime) / 1000) + " sec");
					}
					
				} else {
					// The file cannot be held in memory: the book would be incomplete.
					cancel(true);
				}
				bis.close();
				httpConnection.disconnect();
			} catch (IOException e) {
				Log.d("DownloadManager", "Error: " + e);
				// A file that did not arrive leaves the book incomplete: the download fails.
				cancel(true);
			}
		}
	}
}
