/*
 * Decides at start whether the book comes from a Google Play expansion file, and if so gets that
 * file onto external storage before opening the viewer. onCreate does one of three things: it
 * forwards straight to FlyingCatLauncher, opens an expansion file that is already present, or asks
 * the downloader library to start its service and shows a progress screen. The service reports
 * back through the IDownloaderClient callbacks. onResume connects the stub, onServiceConnected
 * hands the service this client's messenger, and the state and progress callbacks drive the screen
 * until STATE_COMPLETED opens the viewer. The shared FlyingCatExpansionFileManager singleton
 * carries the resource type, version, key and zip path to the rest of the app.
 */
package net.jalsavo.bookjambooknameidbooknameidnameid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;

import net.jalsavo.helper.FlyingCatExpansionFileManager;

public class FlyingCatExpansionFileDownloadActivity extends Activity implements IDownloaderClient{
	private static final String TAG = "FlyingCatExpansionFileDownloadActivity";
	
	/**
	 * Created only by startDownload when a download is needed and null otherwise; the lifecycle
	 * and retry code read that null as having no service to talk to.
	 */
	private IStub mDownloaderClientStub;
	private IDownloaderService mRemoteService;
	
	private ProgressBar mProgressBar;
	private static final int MAX_PROGRESS = 100;
	/**
	 * Once this is true, onResume no longer reconnects, retry stops asking to continue, and a
	 * repeated STATE_COMPLETED does not open the viewer a second time.
	 */
	private boolean mIsDownloadFinished = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		String pubKey = getString(R.string.base64_publickey);
		int versionNumber = Integer.parseInt(getString(R.string.expansion_version_code));
		
		// Only the key "NONE" together with a version of 0 or less means there is no expansion
		// file; any other mix of the two resources takes the expansion path.
		if(pubKey.equalsIgnoreCase("NONE") && versionNumber <= 0){
			Log.d(TAG, "is not expansion file");
			
			Intent intent = new Intent(FlyingCatExpansionFileDownloadActivity.this, FlyingCatLauncher.class);
			startActivity(intent);
			finish();			
		}else{
			FlyingCatExpansionFileManager instance = FlyingCatExpansionFileManager.getInstance();
			instance.setResourceType(Constants.RESOURCE_TYPE_GOOGLE_EXPANSION);
			instance.setVersionNumber(versionNumber);
			instance.setBase64KeyString(pubKey);
			
			if(expansionFilesDelivered()){
				instance.setHasExpansionFile(true);
				mIsDownloadFinished = true;
				
				// The book root handed on is the obb file path followed by "/book/", a path
				// beneath the archive file itself rather than a real directory.
				String fileName = Helpers.getExpansionAPKFileName(this, true, instance.getVersionNumber());
				String zipFilePath = Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + getPackageName() + "/" + fileName;
				instance.setZipFilePath(zipFilePath);
				
				Log.d(TAG, "start play already downloaded expansion file : " + zipFilePath + "/book");
				
				startMainActivity(zipFilePath + "/book/");
				Log.d(TAG, "CHECK HERE : " + zipFilePath + "/book/");
				
				finish();
			}else{
				Log.d(TAG, "needToCheckCanDownload");
				boolean needToCheckCanDownload = true;
				
				if(needToCheckCanDownload){
					if(startDownload()){
						instance.setHasExpansionFile(true);
						setContentView(R.layout.expansion_download);
						
						Button retryBtn = (Button)findViewById(R.id.retryBtn);
						retryBtn.setEnabled(false);
						
						findViewById(R.id.retryBtn).setOnClickListener(mClickListener);
						
						mIsDownloadFinished = false;
						mProgressBar = (ProgressBar)findViewById(R.id.progressBar1);
						mProgressBar.setIndeterminate(false);
						mProgressBar.setMax(MAX_PROGRESS);
					}
				}
			}
		}		
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		
		// Connecting here rebinds the client each time the screen comes back to the foreground,
		// paired with the disconnect in onStop; after the download finishes there is nothing left
		// to listen to.
		if(mDownloaderClientStub != null && !mIsDownloadFinished){
			mDownloaderClientStub.connect(this);			
		}
		
		super.onResume();
	}

	@Override
	protected void onStop() {		
		if(mDownloaderClientStub != null){
			mDownloaderClientStub.disconnect(this);
		}
		
		super.onStop();
	}
	
	/**
	 * Passes the expansion resource type and book root to FlyingCatViewerX, then finishes so that
	 * going back from the viewer does not return to this screen.
	 */
	private void startMainActivity(String resourcePath){
		Intent intent = new Intent(this, FlyingCatViewerX.class);
		intent.putExtra("mgl__resource_type", Constants.RESOURCE_TYPE_GOOGLE_EXPANSION);
		intent.putExtra("mgl__book_root_path", resourcePath);
		Log.d("startApp fileName : ", resourcePath);
		startActivity(intent);
		finish();
		
	}

	public boolean startDownload(){
		boolean returnValue = false;
		Log.d(TAG, "start download");
		
		// The download service uses this pending intent to relaunch this activity; CLEAR_TOP
		// brings back an existing instance instead of stacking a new one.
		Intent launchIntent = new Intent(this, getClass());
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		try{
			// The library starts ExpansionFileDownloaderService only when the expected files are
			// missing or invalid. Any result other than NO_DOWNLOAD_REQUIRED means a download was
			// started or is already running, so a stub is needed to receive its callbacks.
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, ExpansionFileDownloaderService.class);
			
			if(startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED){
				mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionFileDownloaderService.class);
				returnValue = true;
			}
			
		}catch(PackageManager.NameNotFoundException e){
			Log.e("apk-expansion-files", "NameNotFoundException occurred. " + e.getMessage(), e);
		}
		
		return returnValue;
	}
	
	

	private static class XAPKFile{
		public final boolean mIsMain;
		public final int mFileVersion;
		
		XAPKFile(boolean isMain, int fileVersion){
			mIsMain = isMain;
			mFileVersion = fileVersion;
		}
	}
	
	public static String getExternalStoragePath(){
		Log.d(TAG, "getExternalStoragePath() : " + Environment.getExternalStorageDirectory().toString());
		String path = Environment.getExternalStorageDirectory().toString();
		

		return path;
	}
	
	/**
	 * Checks only that each listed file exists at /Android/obb/<package>/<name> on external
	 * storage, not its size or content. With the single main file listed, the result is true only
	 * if that file is there.
	 */
	private boolean expansionFilesDelivered(){
		FlyingCatExpansionFileManager instance = FlyingCatExpansionFileManager.getInstance();
		Log.d("VERSION_NUMBER", "" + instance.getVersionNumber());
		XAPKFile[] xAPKS = {new XAPKFile(true, instance.getVersionNumber())};
		
		Log.d("xAPKS size : ", "" + xAPKS.length);
		
		boolean returnValue = false;
		
		for(XAPKFile xf : xAPKS){
			String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
			String zipFilePath = Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + getPackageName() + "/" + fileName;
			Log.d(TAG, "OBB path : " + zipFilePath);
			Log.d(TAG, "OBB fileName : " + fileName);
			File fileForNewFile = new File(zipFilePath);
			if(!fileForNewFile.exists()){
				returnValue = false;
				return returnValue;
			}
		}
		
		returnValue = true;
		return returnValue;
	}

	@Override
	public void onServiceConnected(Messenger m) {
		Log.d(TAG, "onServiceConnected" + m);
		// The proxy must exist before onClientUpdated gives the service this client's messenger,
		// so that state and progress messages come back. The stub is set here because connect is
		// only ever called after it was created.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
		
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		Log.d(TAG, "onDownloadStateChanged : " + newState);
		
		// Failure and unknown states break out of the switch with this text or a more specific one
		// and reach the common error handling at the end; states that are fine return early.
		CharSequence displayText = "Download failed. Please try again.";
		findViewById(R.id.circleProgress).setVisibility(View.VISIBLE);
		
		
		switch (newState) {
		case IDownloaderClient.STATE_IDLE:
			return;			
		case IDownloaderClient.STATE_CONNECTING:
			Log.d(TAG, "Connecting to server...");
			TextView downloadInfoConnecting = (TextView)findViewById(R.id.downloadInfo);
			downloadInfoConnecting.setText("Waiting for download...");
			return;
		case IDownloaderClient.STATE_FETCHING_URL:
			return;
		case IDownloaderClient.STATE_DOWNLOADING:
			Log.d(TAG, "Downloading expansion files...");
			
			TextView downloadInfoDownloading = (TextView)findViewById(R.id.downloadInfo);
			downloadInfoDownloading.setText("Expansion files download start");
			
			return;
			
		case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
			Log.d(TAG, "Download paused. network unavailable");
			displayText = "Network unavailable. Please check your network connection.";
			break;
		case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
			displayText = "Not enough storage space. Please remove some applications and try again.";
			break;
		case IDownloaderClient.STATE_COMPLETED:
			Log.d(TAG, "expansion files download complete");
			
			// On completion the client disconnects, records the downloaded file in the manager and
			// opens the viewer with the same path form onCreate uses for a file already present.
			if(!mIsDownloadFinished){
				mDownloaderClientStub.disconnect(this);
				
				TextView downloadInfoDownloadCompleted = (TextView)findViewById(R.id.downloadInfo);
				downloadInfoDownloadCompleted.setText("Expansion files download complete");
				mProgressBar.setProgress(MAX_PROGRESS);
				
				mIsDownloadFinished = true;
				
				FlyingCatExpansionFileManager instance = FlyingCatExpansionFileManager.getInstance();
				instance.setHasExpansionFile(true);
				
				String fileName = Helpers.getExpansionAPKFileName(this, true, instance.getVersionNumber());
				String zipFilePath = Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + getPackageName() + "/" + fileName;
				instance.setZipFilePath(zipFilePath);
				
				Log.d(TAG, "downloaded, start with : " + zipFilePath + "/book/");
				
				startMainActivity(zipFilePath + "/book/");
				
				finish();
			}
			
			return;
		default:
			
			break;
		}
		
		// Every state that reaches here is treated as a failure: the message appears as a toast
		// and in the status text, the spinner shown above is hidden, and retry is enabled.
		Toast toast = Toast.makeText(this, displayText, Toast.LENGTH_SHORT);
		toast.show();
		
		TextView statusText = (TextView)findViewById(R.id.downloadInfo);
		statusText.setText(displayText);
		
		ProgressBar pro = (ProgressBar)findViewById(R.id.circleProgress);
		pro.setVisibility(View.INVISIBLE);
		Button retryBtn = (Button)findViewById(R.id.retryBtn);
		retryBtn.setEnabled(true);
		
		
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		Log.d(TAG, "onDownloadProgress : " + progress);
		Log.d(TAG, "overall total : " + progress.mOverallTotal);
		Log.d(TAG, "overall progress : " + progress.mOverallProgress);
		Log.d(TAG, "overall time remaining : " + progress.mTimeRemaining);
		Log.d(TAG, "current speed : " + progress.mCurrentSpeed);
		
		double fTotal = progress.mOverallTotal;
		double fProgress = progress.mOverallProgress;
		// Byte ratio scaled to the bar's 0 to 100 range and truncated; for example, 250 of 1000
		// bytes gives 25.
		int progressPercent = (int)((fProgress / fTotal) * 100);
		
		Log.d(TAG, "download percent : " + progressPercent);
		
		TextView downloadInfoText = (TextView)findViewById(R.id.downloadInfo);
		downloadInfoText.setText("Expansion files downloading... " + progressPercent + "% ( " + progress.mOverallProgress + " / " + progress.mOverallTotal + " )");
		
		mProgressBar.setProgress(progressPercent);
	}
	
	View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(R.id.retryBtn == v.getId()){
				// With a stub present, retry asks the running service to continue. Without one, it
				// starts the download again and connects at once, because onResume will not run
				// for this.
				if(mDownloaderClientStub != null){
					if(!mIsDownloadFinished){
						mRemoteService.requestContinueDownload();
						v.setEnabled(false);
					}					
				}else{
					if(startDownload()){
						if(mDownloaderClientStub != null){
							mDownloaderClientStub.connect(getApplicationContext());
							v.setEnabled(false);
						}
					}
				}				
			}
		}
	};

}
