/*
 * Runs a screen that listens, through UDPListener, for requests from builders on the local Wi-Fi,
 * decides whether to accept each one, and then downloads the book with BookDownloader. Each
 * request is checked in turn: a download or dialog already in progress, the saved-book account,
 * the saved-book quota, and the stored authorized or blocked builder list. Once the download
 * finishes, the book is either saved to the database or opened in the viewer. Listener and
 * downloader callbacks never touch views directly; they post messages to a main-looper Handler
 * that builds the progress overlay and the dialogs. The request fields, mIsDialogShowing and
 * mIsRunningBook are shared between those callbacks and the dialog buttons. onCreateView must set
 * the database helper and the builder list before onActivityCreated creates the handler and the
 * listener, and listening starts only in onResume.
 */
package net.jalsavo.bookjamstorybook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.bookjambooknameidbooknameidnameid.FlyingCatLauncher;
import net.jalsavo.list.Item;
import net.jalsavo.list.LibraryEntryItem;
import net.jalsavo.list.PreviewEntryAdapter;
import net.jalsavo.list.PreviewEntryItem;
import net.jalsavo.list.SectionItem;
import net.jalsavo.network.UDPListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for both the UDP listener (incoming requests) and the book
 * downloader (start, progress, finish, cancel).
 */
public class NetworkFragment extends SherlockFragment implements UDPListener.UDPNetworkEventListener,
		BookDownloader.BookDownloaderListener {
	private final static String TAG = "NetworkFragment";
	
	/**
	 * Message codes for the UI handler built by generateUIHandler; the request and download
	 * callbacks post these codes instead of changing views themselves.
	 */
	private final static int MSG_CREATE_AUTHORIZE_DIALOG = 9123;
	private final static int MSG_CREATE_DEL_DIALOG = 9124;
	private final static int MSG_CREATE_DOWNLOAD_PROGRESS_VIEW = 9121;
	private final static int MSG_REMOVE_DOWNLOAD_PROGRESS_VIEW = 9122;
	private final static int MSG_CREATE_NOT_ENOUGH_SPACE_DIALOG = 9125;
	private final static int MSG_CREATE_DIFFERENT_USER_DIALOG = 9126;
	
	/**
	 * Row positions in the preview-request dialog's list; the clicked position is compared against
	 * these, so they follow the order of the preview_requesst_dialog_list string array.
	 */
	private final static int YES_ALWAYS = 0;
	private final static int ONLY_THIS_TIME = 1;
	private final static int NOT_THIS_TIME = 2;
	private final static int NEVER_FOR_THIS = 3;	
		
	private MainActivity mActivity = null;
	private Context mContext = null;	
	/**
	 * Builder rows for the list view: either empty, or the "Authorized" and "Blocked" section
	 * headers with the authorized builders between them and the blocked builders after (see
	 * updateBuilderList).
	 */
	private ArrayList<Item> mBuilders = new ArrayList<Item>();
	private UDPListener mListener = null;
	private DatabaseHelper mDBManager = null;
	private BookDownloader mBookDownloader = null;	
	/**
	 * The IP, target and token of the latest request are kept here so that dialog buttons shown
	 * later can start the download with the same values.
	 */
	private String mTargetIP ="";
	private String mTargetString ="";
	private String mToken ="";
	
	/**
	 * Full JSON of the latest request; didFinishDownload copies every key from it into the
	 * saved-book row.
	 */
	private JSONObject mJSONObject = null;
	private Handler mHandler = null;
	/**
	 * The isFullURL flag of the latest request; startBookDownload reads it at call time and passes
	 * it to the downloader.
	 */
	private boolean mNeedToSaveBook = false;
	/**
	 * True while one of this fragment's dialogs is open; any request that arrives meanwhile gets
	 * the dropped-request reply instead of a second dialog.
	 */
	private boolean mIsDialogShowing = false;
	// A dialog closed with BACK or an outside tap no longer holds back the next request.
	private final DialogInterface.OnCancelListener mDialogCancelled = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			mIsDialogShowing = false;
		}
	};
	/**
	 * True from launching the viewer until its result comes back; it keeps listening alive through
	 * onPause, and a repeat request from an authorized builder then broadcasts the viewer-exit
	 * action instead of downloading.
	 */
	private boolean mIsRunningBook = false;
	
	// run book request
	private final static int REQ_CODE_VIEWERX = 9125;
	
	@Override    
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
		
		// The cast requires the host activity to be MainActivity; onCreateView reads its DBHelper
		// and the retry button calls its restartNetworkFragment.
		mActivity = (MainActivity)activity;
	}
	
    @Override    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	Log.d(TAG, "onCreateView");
    	
    	// The database helper must be set before updateBuilderList, which queries it.
    	mContext = mActivity.getApplicationContext();
    	mDBManager = mActivity.DBHelper;
    	mBuilders = updateBuilderList();
    	
    	// An empty list means no stored builders at all; otherwise the list holds at least the two
    	// headers. A list with only headers still inflates fragment_network here, and
    	// refreshBuilderListView later swaps it for the notify view.
    	if(mBuilders.size() == 0) {
    		return inflater.inflate(R.layout.view_preview_notify, container, false);
    	}
    	else {
    		return inflater.inflate(R.layout.fragment_network, container, false);
    	}
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    	
		Log.d(TAG, "onActivityCreated");
		
		// The handler must exist before the listener is created, because listener callbacks post
		// to it. The list is filled here because refreshBuilderListView finds its views through
		// the activity, where they are attached only after onCreateView returns.
		mHandler = generateUIHandler();
    	refreshBuilderListView(mBuilders);
    	
		mListener = new UDPListener(mContext);
		mListener.setEventListener(this);		
	}
    
    @Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
	}
    
    @Override
	public void onResume() {
		super.onResume();
		
		Log.d(TAG, "onResume");
		
		// Listening restarts on every resume; the network check runs afterwards and may replace
		// the content with the disconnected view.
		this.startToListen();	
		checkNetworkStatus();
	}
    
    @Override
	public void onPause() {
		super.onPause();
		
		Log.d(TAG, "onPause");
		
		// Not to stop for preview purpose
		if(!mIsRunningBook) {
			this.stopToListen();
		}
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// Both OK and canceled results clear the flag; any other result code leaves mIsRunningBook
    	// set.
    	switch(requestCode) {
    		case REQ_CODE_VIEWERX: {
    			if(resultCode == Activity.RESULT_OK) {
    				mIsRunningBook = false;
    			}
    			else if(resultCode == Activity.RESULT_CANCELED) {
    				mIsRunningBook = false;
    			}
    			break;
    		}
    	}
    }
        
    /**
     * When Wi-Fi is down, the fragment's whole content is replaced by the disconnected view. Its
     * retry button restarts the fragment through the activity only if Wi-Fi has come back; tapping
     * it while still offline does nothing.
     */
    public void checkNetworkStatus() {
    	if(isNetAvailable() == false) {
    		ViewGroup view = (ViewGroup)getView();	        	
	    	if(view != null) {	    		
	    		view.removeAllViewsInLayout();

	    		ViewGroup disconnectWifi = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.view_disconnect_wifi, null);
	    		view.addView(disconnectWifi);
	    		
	    		Button retryBtn = (Button)disconnectWifi.findViewById(R.id.no_wifi_retry_button);
	    		if(retryBtn != null) {
	    			retryBtn.setOnClickListener(new View.OnClickListener() {	      			  
	      				public void onClick(View v) {
	      					if(isNetAvailable()) {
	      						mActivity.restartNetworkFragment();	      					
	      					}
	      				}
	    			});
	    		}
	    	}
	    }
    }
    
    /**
     * Only the Wi-Fi network type counts, so a mobile-data connection returns false. Any exception
     * during the lookup is printed and treated as no network.
     */
    private Boolean isNetAvailable() {
    	try {    		
    		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

	        // only wifi
	        if(wifiInfo.isConnected()) {
	        	return true;
	        }
    	}
    	catch(Exception e) {   		
    		e.printStackTrace();
		}
    	
    	return false;
    }
    
    public void startToListen() {
    	if(mListener != null) {
    		mListener.startToListen();     
    	}
    }
    
    public void stopToListen() {
    	if(mListener != null) {
    		mListener.stopToListen();
    	}
    }
    
    /**
     * One downloader is created lazily and reused for every download; the event listener is set
     * again on each call before starting.
     */
    private void startBookDownload(String targetIP, String target, String token){    	
    	if(mBookDownloader == null) {    		
    		mBookDownloader = new BookDownloader();    		
    	}
    	
    	mBookDownloader.setEventListener(this);	    		
    	mBookDownloader.startDownload(mNeedToSaveBook, token, targetIP, target);    	
    }
    
    /**
     * A null downloader means nothing has been started yet, so no download is in progress.
     */
    private boolean isBookDownloading() {
    	if(mBookDownloader == null) {
    		return false;
    	} else {
    		return mBookDownloader.isDownloading; 
    	}
    }
    
    private void cancelBookDownload() {	
    	if(mBookDownloader != null) {
    		mBookDownloader.downloadCancel();
    	}
    }
    
    // UDPListener Listener
	@Override
	public void didReceiveBuilderResponse(JSONObject builderInfo, boolean isFullURL) {
		
		// The request is refused with a reply while a download runs, while any dialog is open, or
		// when the listener is not listening.
		if(isBookDownloading() || mIsDialogShowing || !mListener.isListen()){
			String result = mContext.getString(R.string.preview_request_dropped_error);
	        mListener.sendResponse(result);
			return;
		}
	
	    // The save flag and the JSON are replaced before any check, so a later didFinishDownload
	    // always builds its row from the most recent request that got past the guard above.
	    mNeedToSaveBook = isFullURL;
		mJSONObject = builderInfo;
		
		Log.d(TAG, "didReceivePreviewRequest");
		
		// A missing key is only printed; any target fields not yet read keep their values from an
		// earlier request.
		try {
			mTargetIP = builderInfo.getString("IPAddress");
			mTargetString = builderInfo.getString("Target");
			mToken = builderInfo.getString("Token");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			String userid = builderInfo.getString("Id");
			
			// Only the first saved book's userID is compared with the request's Id. On a mismatch
			// the different-user dialog is posted and this method returns without a reply, so the
			// download starts only from that dialog's OK button.
			ArrayList<Item> books = mDBManager.getBookList(false);
			
			if(books.size() > 0) {
				LibraryEntryItem item = (LibraryEntryItem)books.get(0);
				
				if(!item.userID.equals(userid)) {
					Bundle b = new Bundle();
					b.putString("oldAccount", item.userID);
					b.putString("newAccount", userid);
					Message msg = new Message();
					msg.what = MSG_CREATE_DIFFERENT_USER_DIALOG;
					msg.setData(b);
					mHandler.sendMessage(msg);
					
					return;
				}
			}

			// Quota check: with MaxBookCount "3" and three saved books, 3 <= 3, so the
			// not-enough-space dialog is posted and the builder gets the not-enough-space reply. A
			// non-numeric or missing count is caught, and the request goes on to the authorization
			// check.
			String str = builderInfo.getString("MaxBookCount");
			int maxSaveBookCount = Integer.valueOf(str);
			
			if(maxSaveBookCount <= books.size()) {
				Message msg = new Message();
				msg.what = MSG_CREATE_NOT_ENOUGH_SPACE_DIALOG;
				msg.arg1 = maxSaveBookCount;
				mHandler.sendMessage(msg);
				
				String result = mContext.getString(R.string.savebook_not_enough_space);
		        mListener.sendResponse(result);
                
                return;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Section headers are skipped, and the first row with a matching IP decides. An authorized
		// builder starts the download, or, while the viewer is running, only broadcasts the exit
		// action. A blocked builder gets the rejection reply.
		for(int i=0;i<mBuilders.size();i++) {
			if(mBuilders.get(i).isSection()) {
				continue;
			}
			
			PreviewEntryItem item = (PreviewEntryItem)mBuilders.get(i);			
			if(mTargetIP.equals(item.ipAddress) && item.authorized) {
				if(mIsRunningBook) {
					mActivity.sendBroadcast(new Intent(mContext.getString(R.string.action_exit_viewerx)));
				}
				else{
					startBookDownload(mTargetIP, mTargetString,mToken);
				}
				return;
			}
			else if(mTargetIP.equals(item.ipAddress) && item.blocked) {
				String result = mContext.getString(R.string.preview_builder_rejected_error);
		        mListener.sendResponse(result);
				return;
			}
		}
		
		// An unknown builder becomes a temporary entry, neither authorized nor blocked, which is
		// posted to the authorize dialog. The Platform value is mapped as builder_mac to Mac,
		// builder_window to Window, and anything else to Unknown. If any field is missing,
		// tempItem stays null, so no dialog appears and no reply is sent.
		PreviewEntryItem tempItem = null;
		try {
			String builderPlatform = "Unknown";
			if(builderInfo.getString("Platform").equals("builder_mac")) {
				builderPlatform = "Mac";
			}
			else if(builderInfo.getString("Platform").equals("builder_window")) {
				builderPlatform = "Window";
			}
			
			tempItem = new PreviewEntryItem(builderInfo.getString("Name"), builderInfo.getString("LastDate"),builderInfo.getString("IPAddress"), builderInfo.getString("Ver"), builderPlatform, false, false);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(tempItem != null) {
			Log.d(TAG, "createDialog");
			Message msg = new Message();
			msg.obj = tempItem;
			msg.what = MSG_CREATE_AUTHORIZE_DIALOG;
			mHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void willStartDownload() {
		// Called before the download begins; the overlay is built on the main thread through the
		// handler.
		mHandler.sendEmptyMessage(MSG_CREATE_DOWNLOAD_PROGRESS_VIEW);		
	}

	@Override
	public void updateProgress(String fileName, int progress) {
		// The views are looked up through the activity on every call; if the overlay is absent,
		// for example after a cancel, nothing is updated.
		ProgressBar progressBar = (ProgressBar)mActivity.findViewById(R.id.download_progress_bar);
    	if(progressBar != null) {
    		progressBar.setProgress(progress);
    	}
    	
    	TextView currentFileNameView = (TextView)mActivity.findViewById(R.id.file_name_text);
    	if(currentFileNameView != null) {
    		currentFileNameView.setText(fileName);
    	}	
	}

	@Override
	public void didFinishDownload(boolean isFullURL) {
		// Removal of the progress overlay is posted first, for both the save and the preview
		// outcomes.
		mHandler.sendEmptyMessage(MSG_REMOVE_DOWNLOAD_PROGRESS_VIEW);
		
		if(isFullURL) {
			ContentValues values = null;
			
			try{
				
				// Every key of the request JSON is copied after trimming. Empty Title, Author and
				// Description values get default text, and any other empty value is stored as an
				// empty string.
				Iterator<?> keys = mJSONObject.keys();				
				HashMap<String, String> bookInfo = new HashMap<String, String>();								
					        		        
		        while( keys.hasNext() ){
		            String key = String.valueOf(keys.next());
		            String value = mJSONObject.getString(key);

		            value = value.trim();
		            
		            if (value.length() == 0) {
	                    if (key.equals("Title")) {
	                    	value = "Untitled";
	    				} else if (key.equals("Author")) {
	    					value = "unknown author";
	    				} else if (key.equals("Description")) {
	    					value = "there is no description in this book";
	    				}
	                }

		            bookInfo.put(key, value);		            
		        }
		        
		        // Same platform mapping as in request handling. If there is no Platform key, get
		        // returns null and equals throws; the catch below then leaves values null.
		        String builderPlatform = "Unknown";
				if(bookInfo.get("Platform").equals("builder_mac")) {
					builderPlatform = "Mac";
				}
				else if(bookInfo.get("Platform").equals("builder_window")) {
					builderPlatform = "Window";
				}
				
				// for book path				
				String downloadedPath = mBookDownloader.getDownloadPath();

				// store the book info.
				values = new ContentValues();
				values.put("platform", builderPlatform);
				values.put("platformName", bookInfo.get("Name"));
				values.put("osVersion", bookInfo.get("OS"));
				values.put("builderVersion", bookInfo.get("Ver"));
				values.put("token", bookInfo.get("Token"));
				values.put("userID", bookInfo.get("Id"));
				values.put("bookTitle", bookInfo.get("Title"));
				values.put("bookAuthor", bookInfo.get("Author"));
				// The thumbnail path is the download path with the Thumbnail value appended
				// directly, with no separator added.
				values.put("bookPath", downloadedPath);
				values.put("bookThumbnailPath", downloadedPath + bookInfo.get("Thumbnail"));
				values.put("downloadDate", bookInfo.get("LastDate"));
				values.put("bookID", bookInfo.get("Target"));
				values.put("description", bookInfo.get("Description"));
				values.put("isReference", "SaveOnDevice");
			}
			catch(Exception e) {
				e.printStackTrace();
				values = null;
			}
			
			if(values != null)
			{				
				mDBManager.insertToDatabase(mContext.getString(R.string.database_book_table), null, values);
				String result = mContext.getString(R.string.savebook_suceed);
		        mListener.sendResponse(result);
		        Toast.makeText(mContext, "Your book has been successfully saved.\nYou can now view it on your Library.", Toast.LENGTH_SHORT).show();
			}
		} else {
			// The viewer is launched only while the fragment is attached. mIsRunningBook is set
			// before the launch so that the onPause the viewer causes keeps the listener running;
			// the viewer gets the download path as its book root.
			if(isAdded()){
				Toast.makeText(mContext, "Donwload finished", Toast.LENGTH_SHORT).show();
				mIsRunningBook = true;
				Intent intent = new Intent();
				intent.setClass(mContext, FlyingCatLauncher.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("mgl__book_root_path",mBookDownloader.getDownloadPath());
				startActivityForResult(intent, REQ_CODE_VIEWERX);				
			}
		}
	}

	@Override
	public void didCancelDownload() {
		// The cancel button also posts this removal, so the remove handler must tolerate an
		// overlay that is already gone, which its null check does.
		mHandler.sendEmptyMessage(MSG_REMOVE_DOWNLOAD_PROGRESS_VIEW);		
	}	
	
	/**
	 * Authorized builders are inserted just before the Blocked header and blocked builders are
	 * appended at the end; builders that are neither are dropped. Example: database [A auth, B
	 * blocked, C auth] gives [Authorized, Blocked], then [Authorized, A, Blocked], then
	 * [Authorized, A, Blocked, B], then C is inserted at index 2 to give [Authorized, A, C,
	 * Blocked, B].
	 */
	private ArrayList<Item> updateBuilderList() {
		
		ArrayList<Item> builders = mDBManager.getBuilderList();
		
    	if(builders.size() != 0) {    		
    		
	    	ArrayList<Item> builderList  = new ArrayList<Item>();
	    	SectionItem authorizedSection = new SectionItem("Authorized");
	    	SectionItem blockedSection = new SectionItem("Blocked");
	    	
    		builderList.add(authorizedSection);
	    	builderList.add(blockedSection);
	    	
	    	for(int i=0;i<builders.size();i++) {	    				    		
	    		PreviewEntryItem builder = (PreviewEntryItem)builders.get(i);
	    		if(builder.authorized) {
	    			int blockSectionIndex = builderList.indexOf(blockedSection);
	    			builderList.add(blockSectionIndex, builders.get(i));
	    		}
	    		else if(builder.blocked) {
	    			builderList.add(builders.get(i));
	    		}
	    	}
	    	
	    	return builderList;
    	}
    	
    	// An empty database result is returned as is, with no headers, which onCreateView reads as
    	// "no builders".
    	return builders;    			    			   			
	}
	
	private void refreshBuilderListView(ArrayList<Item> builders) {
		// A list counts as empty when it has no rows or only section headers. Example:
		// [Authorized, Blocked] has size 2 and both rows are SectionItems, so the notify view is
		// shown. Any size above 2 must contain a builder.
		boolean isEmpty = true;
		if(builders.size() <= 2 && builders.size() > 0) {
			for(int i=0;i<builders.size();i++) {
				if(!(builders.get(i) instanceof SectionItem)) {
					isEmpty = false;
				}
			}
		}
		else if (builders.size() > 2) {
			isEmpty = false;
		}
		
		if(isEmpty == false) {
			// The fragment's content is swapped for the list layout only if the list root isn't
			// already present, so an existing list is not inflated again.
			if(mActivity.findViewById(R.id.builder_list_root_view) == null) {
		    	ViewGroup view = (ViewGroup)getView();		    	
		    	if(view != null) {		    		
		    		view.removeAllViewsInLayout();
		    		
		    		ViewGroup builderListLayout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.fragment_network, null);
		    		view.addView(builderListLayout);
		    	}    		    	
	    	}
			// A new adapter is set on every refresh. A long press posts the delete dialog with the
			// row's position, which is later used as an index into mBuilders.
			final PreviewEntryAdapter adapter = new PreviewEntryAdapter(mContext, builders);
			ListView list = (ListView)mActivity.findViewById(R.id.builder_list);
			list.setAdapter(adapter);		
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parentView,
						View childView, int position, long id) {
					Bundle b = new Bundle();
					b.putInt("position", position);
	            	
					Message msg = new Message();
					msg.setData(b);
					msg.what = MSG_CREATE_DEL_DIALOG;
					mHandler.sendMessage(msg);
					return false;					
				}
				
			});
		}
		else {
			// The swap to the notify layout likewise happens only when that view isn't already
			// showing.
			if(mActivity.findViewById(R.id.preview_notify_root_view) == null) {
				ViewGroup view = (ViewGroup)getView();
				if(view != null) {					
					view.removeAllViewsInLayout();
					
					ViewGroup previewNotifyLayout = (ViewGroup) LayoutInflater.from(mActivity).inflate(R.layout.view_preview_notify, null);
		    		view.addView(previewNotifyLayout);	
				}				
			}
		}
	}

	private Handler generateUIHandler() {
		// The handler is bound to the main looper, so messages posted from listener or downloader
		// callbacks on any thread are handled on the UI thread.
		Handler handler = new Handler(Looper.getMainLooper()) {		
    		@Override
            public void handleMessage(Message msg) {
    			super.handleMessage(msg);
    			switch(msg.what) {
					case MSG_CREATE_DOWNLOAD_PROGRESS_VIEW: {
			    		LayoutInflater inflater = LayoutInflater.from(mContext);
			    		// The overlay is added to the window's decor view, so it covers the whole
			    		// activity. Its cancel button asks the downloader to stop and posts the
			    		// overlay's removal.
			    		RelativeLayout progressLayout = (RelativeLayout) inflater.inflate(R.layout.download_progress, null);
			    		
			    		Button cancelBtn = (Button)progressLayout.findViewById(R.id.cancel_button);
			    		cancelBtn.setOnClickListener(new View.OnClickListener() {	    				  
			    			  
			    				public void onClick(View v) {			    					
			    					cancelBookDownload();
			    					mHandler.sendEmptyMessage(MSG_REMOVE_DOWNLOAD_PROGRESS_VIEW);
			    				}
			    		});
			    		
			    		ViewGroup topView = (ViewGroup)mActivity.getWindow().getDecorView();		    		
			    		topView.addView(progressLayout);									
						break;
					}
					
					case MSG_REMOVE_DOWNLOAD_PROGRESS_VIEW: {
						ViewGroup topView = (ViewGroup)mActivity.getWindow().getDecorView();
			    		// The overlay is found by id in the decor view, and only that one view is
			    		// removed; the call does nothing when no overlay is showing.
			    		View view = topView.findViewById(R.id.layout_download_progress);
			    		if(topView != null && view != null) {
			    			topView.removeView(view);			    			
			    		}
			    		
			    		break;
					}
					case MSG_CREATE_AUTHORIZE_DIALOG: {
						if(msg.obj != null) {
							final PreviewEntryItem tempItem = (PreviewEntryItem)msg.obj;
							
							// This dialog sets mIsDialogShowing after show, so requests that
							// arrive while it is open are dropped by didReceiveBuilderResponse.
							String messageString = tempItem.deviceName +
							" try to preview a book to your device\nDo you want to allow it?";
							
							LayoutInflater factory = LayoutInflater.from(mContext);
			                final View content = factory.inflate(R.layout.list_dialog, null);								
							
			                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
			                alertDialogBuilder.setTitle("Preview Request").setMessage(messageString);	                
			                alertDialogBuilder.setView(content);	                
			                
								                
		                	final AlertDialog alertDialog = alertDialogBuilder.create();		                	
		                // Closed with BACK or an outside tap, the request is answered as "Not this time".
		                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                	@Override
		                	public void onCancel(DialogInterface dialog) {
		                		// The flag check stops a second rejection reply: NOT_THIS_TIME
		                		// clears the flag before calling cancel, so this listener then
		                		// sends nothing.
		                		if(mIsDialogShowing) {
		                			mIsDialogShowing = false;
		                			mListener.sendResponse(mContext.getString(R.string.preview_builder_rejected_error));
		                		}
		                	}
		                });
		                
		                ListView listView = (ListView) content.findViewById(R.id.dialog_list);		                
		                listView.setAdapter(new ArrayAdapter<String>(mContext, R.layout.listitem_list_dialog, mContext.getResources().getStringArray(R.array.preview_requesst_dialog_list)));
		                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								Log.d("preview request dialog item ", "clicked on " + position);
								switch(position){
								    // "Yes, always" stores the builder as authorized, rebuilds the
								    // list and downloads. "Only this time" downloads without
								    // storing anything. "Not this time" only replies with a
								    // rejection.
								    case YES_ALWAYS:{
								    	tempItem.setAuthorized(true);	    	
								    	
										ContentValues value = new ContentValues();
										value.put("deviceName", tempItem.deviceName);
										value.put("previewDate", tempItem.previewDate);
										value.put("ipAddress", tempItem.ipAddress);
										value.put("builderVersion", tempItem.builderVersion);
										value.put("platformName", tempItem.platformName);
										// The authorized and blocked flags are stored as the
										// strings "true" and "false".
										value.put("authorized", "true");
										value.put("blocked", "false");
														
										mDBManager.insertToDatabase(mContext.getString( R.string.database_builder_table), null, value);								
										mIsDialogShowing = false;
										alertDialog.dismiss();		
										mBuilders = updateBuilderList();
										refreshBuilderListView(mBuilders);
										// The download uses the target fields saved from the
										// request that opened this dialog.
										startBookDownload(mTargetIP, mTargetString,mToken);
								    	break;
								    }
								    case ONLY_THIS_TIME:{								    	
								    	mIsDialogShowing = false;
								    	alertDialog.dismiss();
								    	startBookDownload(mTargetIP, mTargetString,mToken);
								    	break;
								    }
								    case NOT_THIS_TIME:{
								    	mIsDialogShowing = false;
								    	alertDialog.cancel();								    	
								    	mListener.sendResponse(mContext.getString(R.string.preview_builder_rejected_error));
								    	break;								    						    	
								    }
								    case NEVER_FOR_THIS:{
								    	// "Never" stores the builder as blocked, so later requests
								    	// from this IP are rejected straight from the list without
								    	// a dialog.
								    	tempItem.setBlocked(true);	    	
								    	
										ContentValues value = new ContentValues();
										value.put("deviceName", tempItem.deviceName);
										value.put("previewDate", tempItem.previewDate);
										value.put("ipAddress", tempItem.ipAddress);
										value.put("builderVersion", tempItem.builderVersion);
										value.put("platformName", tempItem.platformName);
										value.put("authorized", "false");
										value.put("blocked", "true");
														
										mDBManager.insertToDatabase(mContext.getString( R.string.database_builder_table), null, value);								
										mIsDialogShowing = false;
										alertDialog.dismiss();		
										mBuilders = updateBuilderList();
										refreshBuilderListView(mBuilders);
										
										mListener.sendResponse(mContext.getString(R.string.preview_builder_rejected_error));										
								    }
								}
							}	                	
		                });
		                alertDialog.show();
		                mIsDialogShowing = true;					
						}
						break;
					}
					case MSG_CREATE_DEL_DIALOG: {
						
						// The position comes from the long-pressed row and is read back from
						// mBuilders only when OK is pressed. The database rows matching that
						// builder's IP address are deleted, and then the list is rebuilt.
						Bundle b = msg.getData();
						final int index = b.getInt("position");
						
		                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		                alertDialogBuilder.setTitle("Delete Builder");	
		                alertDialogBuilder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
		               		@Override            			
		               		public void onClick(DialogInterface dialog, int id) {            				                				
		               			Log.d(TAG, "index index index :::::: " + index);		   				
		               			PreviewEntryItem item= (PreviewEntryItem)mBuilders.get(index);
		               			mDBManager.deleteFromDatabase(mContext.getString(R.string.database_builder_table)
		               					, "ipAddress = ?", new String[] { item.ipAddress });
		               			mBuilders = updateBuilderList();
		               			refreshBuilderListView(mBuilders);
		               			mIsDialogShowing = false;
		               			dialog.dismiss();
		               		}
		                });	
		                alertDialogBuilder.setNegativeButton("Cancel",
		                		new DialogInterface.OnClickListener() {           			
		                	public void onClick(DialogInterface dialog, int id) {
		                		mIsDialogShowing = false;
		                   		dialog.cancel();
		                	}
		                });
		                // This shared cancel listener clears the flag when the dialog is closed
		                // with BACK or an outside tap; no reply is sent.
		                alertDialogBuilder.setOnCancelListener(mDialogCancelled);
		                alertDialogBuilder.create().show();
		                mIsDialogShowing = true;
		                
						break;
					}
					case MSG_CREATE_NOT_ENOUGH_SPACE_DIALOG: {						
						// arg1 carries the limit from the request; "book" is used only for a limit
						// of 1, and "books" for any other value, including 0.
						int maxSaveBookCount = msg.arg1;
						String str = "book";
						if(maxSaveBookCount > 1){
							str = "books";
						}
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		                alertDialogBuilder.setTitle("Not enough space");	
		                alertDialogBuilder.setMessage("Your FlyingCat licence allows you to save " + Integer.toString(maxSaveBookCount) + " " + str + " per device.\n" +
		                		"If you want to save an additional book" +
		                		" please delete an old file or contact support@company.example to purchase more books storage space.");
		                
		                alertDialogBuilder.setPositiveButton("Send E-Mail",  new DialogInterface.OnClickListener() {
	                		@Override
	                		public void onClick(DialogInterface dialog, int which) {	    					
	                				
	    					// "Send E-Mail" opens a chooser for a send intent with a prefilled
	    					// recipient, subject and body template.
	    					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);    					
	    					emailIntent.setType("plain/text");    					
	    					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@company.example"}); 
	    					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Extra Book Save Request]");
	    					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Jalsavo ID : \nUser paypal acount : \nNumber of extra books you would like to save : ");
	    					
	    					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	    		        	    		        	    		        	
	                		mIsDialogShowing = false;
	               			dialog.dismiss();	               					               			
	                	}	                	
		                });
		                alertDialogBuilder.setNegativeButton("OK",
			                new DialogInterface.OnClickListener() {           			
		               	public void onClick(DialogInterface dialog, int id) {
		                		mIsDialogShowing = false;
		                   		dialog.cancel();
			                }
			            });		                
		                alertDialogBuilder.setOnCancelListener(mDialogCancelled);
		                alertDialogBuilder.show();
		                mIsDialogShowing = true;
						
						break;
					}
					case MSG_CREATE_DIFFERENT_USER_DIALOG: {
						
						// The bundle carries the saved account and the requesting account for the
						// message text.
						Bundle b = msg.getData();
			            
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		                alertDialogBuilder.setTitle("Warning");	
		                alertDialogBuilder.setMessage("You are trying to save a book with a different jalsavo account(" 
		                		+ b.getString("newAccount") + ") "
		                		+ "All books saved using (" + b.getString("oldAccount") + ") will be erased permanently. "
		                		+ "Do you want to proceed?");	
		                alertDialogBuilder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
		               		@Override            			
		               		public void onClick(DialogInterface dialog, int which) {
		               			// All saved books are erased before the download starts. Neither
		               			// button sends a reply to the builder; the only answer is the
		               			// download itself.
		               			mDBManager.removeAllMyBooks();
		               			startBookDownload(mTargetIP, mTargetString,mToken);
		               			mIsDialogShowing = false;
		               			dialog.dismiss();
		               		}
		                });	
		                alertDialogBuilder.setNegativeButton("Cancel",
		                		new DialogInterface.OnClickListener() {
		                	public void onClick(DialogInterface dialog, int which) {
		                		mIsDialogShowing = false;
		                		dialog.cancel();
		                	}
		                });
		                alertDialogBuilder.setOnCancelListener(mDialogCancelled);
		                alertDialogBuilder.show();
		                mIsDialogShowing = true;
						break;				
					}
    			}	    			
    		}
    	};

    	return handler;
    }
}
