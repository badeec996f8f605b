/*
 * Chooses where the book comes from using the resource_type string resource, then starts
 * FlyingCatViewerX with matching intent extras. A ZIP type opens a fixed archive path. An MGB type
 * unpacks a .mgb archive beside itself and opens its book folder. Anything else opens either the
 * folder passed in by the caller or the path_name resource. The chosen type is also stored in the
 * shared expansion file manager, where the sound code reads it.
 */
package net.jalsavo.bookjambooknameidbooknameidnameid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import net.jalsavo.helper.FlyingCatExpansionFileManager;
import net.jalsavo.helper.FlyingCatUnZip;

public class FlyingCatLauncher extends Activity {

	private static String bookFilePath;
	private static String zipFilePath;
	private static String mgbFilePath;
	private static String resourceType;
	private static final String TAG = "FlyingCatLauncher";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		resourceType = getString(R.string.resource_type);

		Intent intent = getIntent();
		bookFilePath = intent.getStringExtra("mgl__book_root_path");
		zipFilePath = intent.getStringExtra("mgl__book_zip_path");
		mgbFilePath = intent.getStringExtra("mgl__book_mgb_path");
		
		boolean isLaunchedFromOutside = false;
		// A non-empty book root in the incoming intent means the book was chosen by whoever
		// started this activity.
		if(bookFilePath != null && !bookFilePath.equals("")){
			isLaunchedFromOutside = true;
		}
		
		FlyingCatExpansionFileManager instance = FlyingCatExpansionFileManager.getInstance();
		
		if(resourceType.equalsIgnoreCase(Constants.RESOURCE_TYPE_ZIP)){
			// Any zip path passed in is replaced by this fixed file under external storage, and
			// the viewer then gets "/book/" as the root inside that archive.
			zipFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SampleLibrary/book.zip";
			
			instance.setResourceType(Constants.RESOURCE_TYPE_ZIP);
			
			Log.d("zipFilePath : ", zipFilePath);
			startMainActivity(true, zipFilePath, isLaunchedFromOutside);
			finish();
		}else if(resourceType.equalsIgnoreCase(Constants.RESOURCE_TYPE_MGB)){
			instance.setResourceType(Constants.RESOURCE_TYPE_LOCAL);
					
			if(bookFilePath == null || bookFilePath.equals("")){
				// Without a given root, the folder is the mgb path minus its last extension. For
				// example, /sdcard/x/story.mgb unpacks to /sdcard/x/story and opens
				// /sdcard/x/story/book/.
				int endFolderIndex = mgbFilePath.lastIndexOf(".");
				bookFilePath = mgbFilePath.substring(0, endFolderIndex);
			}
			
			Log.d("mgbFilePath : ", mgbFilePath);
			Log.d("bookFilePath : ", bookFilePath);
			
			FlyingCatUnZip.unzipAll(mgbFilePath, bookFilePath);

			bookFilePath = bookFilePath + "/book/";
			
			startMainActivity(false, bookFilePath, isLaunchedFromOutside);
			finish();
		}else{
			if(!isLaunchedFromOutside){
				bookFilePath = getString(R.string.path_name);
			}
			
			instance.setResourceType(Constants.RESOURCE_TYPE_LOCAL);
			startMainActivity(false, bookFilePath, isLaunchedFromOutside);
			finish();
		}		
	}
	
	private void startMainActivity(boolean isZipFile, String resourcePath, boolean isLaunchedFromOutside){
		Intent intent = new Intent(this, FlyingCatViewerX.class);
		
		// Branches on the resource_type resource again rather than on isZipFile, so only the last
		// case uses the isLaunchedFromOutside argument.
		if(resourceType.equalsIgnoreCase(Constants.RESOURCE_TYPE_ZIP)){
			intent.putExtra("mgl__is_launched_from_outside", false);
			intent.putExtra("mgl__resource_type", Constants.RESOURCE_TYPE_ZIP);
			intent.putExtra("mgl__book_zip_path", resourcePath);
			intent.putExtra("mgl__book_root_path", "/book/");
			
		}else if(resourceType.equalsIgnoreCase(Constants.RESOURCE_TYPE_MGB)){
			intent.putExtra("mgl__is_launched_from_outside", true);
			intent.putExtra("mgl__resource_type", Constants.RESOURCE_TYPE_LOCAL);
			intent.putExtra("mgl__book_root_path", resourcePath);
		}else{
			intent.putExtra("mgl__is_launched_from_outside", isLaunchedFromOutside);
			intent.putExtra("mgl__resource_type", Constants.RESOURCE_TYPE_LOCAL);
			intent.putExtra("mgl__book_root_path", resourcePath);
		}
		
		startActivity(intent);
		finish();
	}
}
