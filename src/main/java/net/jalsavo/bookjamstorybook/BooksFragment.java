/*
 * Lists books from the database in a ListView and lets the user switch between two book sets with
 * a pair of toggle buttons, open a book with a tap, or get an info/delete dialog with a long
 * press. The calls must come in order: onAttach stores the activity, onCreateView takes the
 * context and database from it, and onActivityCreated wires up the buttons and the list. After
 * that, updateBooksView queries the database by the bReferenceFragment flag and installs a fresh
 * adapter. A long press sends the tapped position to a main-looper Handler, which builds the
 * dialog. getNewBook reads a book file through BookPicker, inserts or updates its row, and reports
 * the result in a toast.
 */
package net.jalsavo.bookjamstorybook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.bookjambooknameidbooknameidnameid.FlyingCatLauncher;
import net.jalsavo.list.Item;
import net.jalsavo.list.LibraryEntryItem;
import net.jalsavo.list.LibraryListEntryAdapter;

public class BooksFragment extends SherlockFragment implements OnItemLongClickListener, OnItemClickListener, OnClickListener {
	private static final String TAG = "BooksFragment";
        
    private final static int TAG_REF_BOOKS_BTN			= 1976;
    private final static int TAG_MY_BOOKS_BTN			= 1977;
    private final static int TAG_LIST_BTN				= 1976;
    private final static int TAG_GRID_BTN				= 1977;
	
    /**
     * Request code that onActivityResult matches to handle the result of a file pick.
     */
    private static final int PICKFILE_RESULT_CODE 		= 9912;

    /**
     * Message what value that tells the UI handler to build the long-press dialog.
     */
    private final static int MSG_CREATE_DEL_DIALOG		= 9911;
    
    private MainActivity mActivity = null;
	private Context mContext = null;
	private ListView mListview = null;
	private DatabaseHelper mDBManager = null;
	/**
	 * Books from the last updateBooksView call, in adapter order, so list positions and
	 * mSelectedBookIndex index straight into it.
	 */
	private ArrayList<Item> mBooks = null;
    private Handler mHandler = null;
    /**
     * Holds -1 until the first long press, then whatever position the handler last received in
     * msg.arg1.
     */
    private int mSelectedBookIndex = -1;
    
    private boolean bShowGridView = false;
    /**
     * True shows reference books and false shows the user's own books. It is passed to getBookList
     * and changed only by onClick.
     */
    private boolean bReferenceFragment = true;
    
    /**
     * Set once the view is inflated and reported by isReady. Nothing in this class clears it.
     */
    private boolean bReady = false;
    
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity)activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// mActivity must already be set by onAttach here, or this dereference fails.
		mContext = mActivity.getApplicationContext();
		mDBManager = mActivity.getDB();
		
        bReady = true;
        
		return inflater.inflate(R.layout.fragment_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        
        // Created before the list listeners are attached, so that onItemLongClick always has a
        // handler to post to.
        mHandler = generateUIHandler();
        
        Button refBooksBtn = (Button)mActivity.findViewById(R.id.btn_go_to_refer_books);
        refBooksBtn.setTag(TAG_REF_BOOKS_BTN);
        // The reference button starts selected to match bReferenceFragment's initial value of
        // true.
        refBooksBtn.setSelected(true);
        refBooksBtn.setOnClickListener(this);
        
        Button myBooksBtn = (Button)mActivity.findViewById(R.id.btn_go_to_my_books);
        myBooksBtn.setTag(TAG_MY_BOOKS_BTN);
        myBooksBtn.setSelected(false);
        myBooksBtn.setOnClickListener(this);
        
        mListview = (ListView)mActivity.findViewById(R.id.books_listview);
        mListview.setOnItemLongClickListener(this);
        mListview.setOnItemClickListener(this);
        
        // First load. It must come after mListview is looked up, because updateBooksView calls
        // setAdapter on it.
        updateBooksView();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(BuildConfig.DEBUG) Log.d(TAG, "onStart");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(BuildConfig.DEBUG) Log.d(TAG, "onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(BuildConfig.DEBUG) Log.d(TAG, "onPause");
	}
	
	public boolean isReady(){
		return bReady;
	}
    
	/**
	 * Re-queries the database and replaces the adapter on every call instead of notifying the old
	 * one, so mBooks and the list always come from the same query. Each adapter gets
	 * mRefreshListener so entries can trigger a re-import.
	 */
	public void updateBooksView() {
		mBooks = mDBManager.getBookList(bReferenceFragment);
		if(bReferenceFragment) {
			LibraryListEntryAdapter refBooksAdapter = new LibraryListEntryAdapter(mActivity, mBooks, mRefreshListener);
			mListview.setAdapter(refBooksAdapter);
			mListview.setVisibility(View.VISIBLE);
		} else {
			LibraryListEntryAdapter refBooksAdapter = new LibraryListEntryAdapter(mActivity, mBooks, mRefreshListener);
			mListview.setAdapter(refBooksAdapter);
			mListview.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds a Handler on the main looper, so the dialog is always created on the UI thread
	 * whatever thread posts the message. arg1 is saved into mSelectedBookIndex before the switch,
	 * for every message.
	 */
	private Handler generateUIHandler() {
        Handler handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mSelectedBookIndex = msg.arg1;
                switch(msg.what) {
                case MSG_CREATE_DEL_DIALOG:
                    LinearLayout layout = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.dialog_list_dialog, null);
                    
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                    alertDialogBuilder.setView(layout);
                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                            }
                    });
                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    
                    ListView listView = (ListView)layout.findViewById(R.id.dialog_list);
                    // The order of the book_submenu_in_library string array sets the meaning of
                    // each position: 0 opens the book info screen and 1 deletes the book.
                    listView.setAdapter(new ArrayAdapter<String>(mContext, R.layout.listitem_list_dialog, mContext.getResources().getStringArray(R.array.book_submenu_in_library)));
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    listView.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    switch(position) {
                                    case 0:{
                                            // For example, a long press on position 3 sets
                                            // mSelectedBookIndex to 3, so entry 3 of mBooks has
                                            // its metadata copied into the Bundle for
                                            // BookInfoActivity.
                                            LibraryEntryItem item = (LibraryEntryItem)mBooks.get(mSelectedBookIndex);
                                            Bundle b = new Bundle();
                                            b.putString("thumbnail", item.bookThumbnailPath);
                                            b.putString("title", item.bookTitle);
                                            b.putString("author", item.bookAuthor);
                                            b.putString("date", item.downloadDate);
                                            b.putString("userid", item.userID);
                                            b.putString("builderVersion", item.builderVersion);
                                            b.putString("platform", item.platform);
                                            b.putString("description", item.description);
                                            Intent intent = new Intent();
                                            intent.setClass(mContext, BookInfoActivity.class);
                                            // With CLEAR_TOP, if BookInfoActivity is already in
                                            // the task, the activities above it are removed rather
                                            // than a second copy being stacked.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtras(b);
                                            startActivity(intent);
                                            alertDialog.dismiss();
                                    }
                                            break;
                                    case 1:{
                                            LibraryEntryItem item = (LibraryEntryItem)mBooks.get(mSelectedBookIndex);
                                            // Deletes the rows whose token matches this entry. The
                                            // reload that follows drops it from mBooks and the
                                            // list before the dialog closes.
                                            mDBManager.deleteFromDatabase(mContext.getString(R.string.database_book_table), "token = ?", new String[] { item.token });
                                            updateBooksView();
                                            alertDialog.dismiss();
                                    }
                                            break;
                                    default:
                                            break;
                                    }
                            }
                    });
                    
                    alertDialog.show();
                    break;
                default:
                    break;
                }
            }
        };
        return handler;
    }
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// position indexes mBooks directly. An empty bookPath means there is no book folder to
		// open, so the tap is ignored.
		LibraryEntryItem item = (LibraryEntryItem)mBooks.get(position);
		String filePath = item.bookPath;
		if(filePath.length() == 0) {
			return;
		}
		if(BuildConfig.DEBUG) Log.d(TAG, position + ", " + filePath);
		
		Intent intent = new Intent();
		intent.setClass(mContext, FlyingCatLauncher.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The launcher receives the book's folder through this extra key.
		intent.putExtra("mgl__book_root_path", filePath);
		startActivity(intent);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog is built through the handler instead of inline. Returning true consumes the
		// long press, so onItemClick does not also fire.
		Message msg = new Message();
        msg.arg1 = position;
        msg.what = MSG_CREATE_DEL_DIALOG;
        mHandler.sendMessage(msg);
        
        return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case PICKFILE_RESULT_CODE:
		{
			if(resultCode == Activity.RESULT_OK)
            {
                if(data != null) {
                    // The path part of the returned URI is passed on as a file path for BookPicker
                    // to read.
                    String filePath = data.getData().getPath();
                    // import to database
                    getNewBook(filePath);
                
                    // getNewBook's success callback may refresh the list as well; this call
                    // refreshes it again either way.
                    updateBooksView();
                }else{
                	Toast.makeText(mActivity.getApplicationContext(), "File is not selected!", Toast.LENGTH_SHORT).show();
                }
            }else if(resultCode == Activity.RESULT_CANCELED){
                Toast.makeText(mActivity.getApplicationContext(), "File is not selected!", Toast.LENGTH_SHORT).show();
            }
		}
			break;
		}
	}
	
	/**
	 * Re-imports an entry from its folder. A bookPath of "books/a/" becomes "books/a/book.xml", so
	 * bookPath is expected to end with a separator.
	 */
	public OnRefreshListener mRefreshListener = new OnRefreshListener() {
		
		@Override
		public void onRefresh(Item item) {
			LibraryEntryItem entry = (LibraryEntryItem)item;
			if(item == null) 															return;
			getNewBook(entry.bookPath+"book.xml");
			updateBooksView();
		}
	};
	
	/**
	 * Reads the book metadata into a map. Insert is tried first, then update if the insert returns
	 * false, and if both return false the book is reported as already present. A null map means
	 * the file could not be read. The listener's onSuccess reloads the list and onError shows the
	 * read-error toast.
	 */
	public void getNewBook(String path) {
		BookPicker bookPicker = new BookPicker(path);
    	bookPicker.setOnBookPickerListener(new BookPickerListener() {
			@Override
			public void onSuccess() {
				updateBooksView();
			}
			@Override
			public void onError(int code) {
				String error_str = mActivity.getString(R.string.error_read_bookfile);
            	Toast.makeText(mActivity.getApplicationContext(), error_str, Toast.LENGTH_SHORT).show();
			}
		});
        
        HashMap<String, String> map = bookPicker.getBook();
        if(map != null){
        	if(mDBManager.insertHashmap(map)){
        		String message = String.format("%s %s", bookPicker.getBookTitle(), mActivity.getString(R.string.success_book_added));
        		Toast.makeText(mActivity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        	}else if(mDBManager.updateHashmap(map)){
        		String message = String.format("%s %s", bookPicker.getBookTitle(), mActivity.getString(R.string.success_book_updated));
        		Toast.makeText(mActivity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        	}else{
        		Toast.makeText(mActivity.getApplicationContext(), mActivity.getString(R.string.error_already_have_book), Toast.LENGTH_SHORT).show();
        	}
        }else{
        	Toast.makeText(mActivity.getApplicationContext(), mActivity.getString(R.string.error_read_bookfile), Toast.LENGTH_SHORT).show();
        }
	}
	
	@Override
	public void onClick(View v) {
		// Tapping the button that is already selected does nothing. Otherwise the tapped button is
		// selected, the other is deselected, the flag is set and the list reloads.
		if(!v.isSelected()) {
			v.setSelected(!v.isSelected());
			
			// The tag comes back as a boxed Integer because setTag received an int in
			// onActivityCreated.
			if(((Integer)v.getTag()).intValue() == TAG_MY_BOOKS_BTN) {
				Button refBooksBtn = (Button)mActivity.findViewById(R.id.btn_go_to_refer_books);
				// v was selected just above, so this always deselects the reference button. For
				// example, tapping "my books" while reference books are shown sets
				// bReferenceFragment to false and lists the user's books.
				refBooksBtn.setSelected(v.isSelected()?false:true);
				
				bReferenceFragment = false;
				updateBooksView();
			} else {
				Button myBooksBtn = (Button)mActivity.findViewById(R.id.btn_go_to_my_books);
				myBooksBtn.setSelected(v.isSelected()?false:true);
				
				bReferenceFragment = true;
				updateBooksView();
			}
		}
	}
}
