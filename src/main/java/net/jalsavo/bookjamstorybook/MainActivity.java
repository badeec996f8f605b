/*
 * Main screen: shows an action bar with Network and Library tabs over two fragments, and owns the
 * DatabaseHelper that other code reaches through getDB. It imports a book by letting the user pick
 * an XML file and passing that file's path to the books fragment. The picker can only be started
 * from the options menu once the books fragment reports ready, and the result is applied in
 * onActivityResult under the same check. The database is closed in onDestroy, and Back must be
 * pressed twice within two seconds to leave.
 */
package net.jalsavo.bookjamstorybook;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class MainActivity extends SherlockFragmentActivity {

    private final static String TAG = "MainActivity";
    private ActionBar mActionBar = null;
    private BooksFragment mBooksFragment = null;
    private NetworkFragment mNetFragment = null;
    /**
     * Public and also returned by getDB. It is null until onCreate creates it, and it is closed in
     * onDestroy.
     */
    public DatabaseHelper DBHelper = null;
    private static final String ACTIVE_TAB = "ActiveTab";
    /**
     * Passed to the helper as the schema version. Changing it makes the helper run onUpgrade,
     * which drops and recreates both tables.
     */
    private static final int DATABASE_VERSION = 100;
    /**
     * Request code that links onActivityResult to the picker; each of the three picker attempts
     * uses it.
     */
    private static final int PICKFILE_RESULT_CODE = 200;
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DBHelper = new DatabaseHelper(this, getString(R.string.database_name), null, DATABASE_VERSION);
        mActionBar = getSupportActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mBooksFragment = new BooksFragment();
        mNetFragment = new NetworkFragment();
        ActionBar.Tab libraryTab = mActionBar.newTab()
                                    .setText("Library")
                                    .setTabListener(new TabListener<BooksFragment>(mBooksFragment));
        ActionBar.Tab networkTab = mActionBar.newTab()
                                    .setText("Network")
                                    .setTabListener(new TabListener<NetworkFragment>(mNetFragment));
        // Network is added first and selected, so it is index 0 and the default tab; Library is
        // index 1.
        mActionBar.addTab(networkTab, true);
        mActionBar.addTab(libraryTab);
        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState, replacing the default selection of
            // the Network tab.
            getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt(ACTIVE_TAB));
        }
    }
    public DatabaseHelper getDB() {
        
        return DBHelper;
    }
    public void onClickWebPage(View v){
        
        Intent intent = new Intent(Intent.ACTION_VIEW, 
                        Uri.parse("http://authoring-tool.example"));
        startActivity(intent);
    }
    @Override 
    protected void onSaveInstanceState(Bundle outState) { 
      outState.putInt(ACTIVE_TAB, getSupportActionBar().getSelectedNavigationIndex()); 
      super.onSaveInstanceState(outState); 
    } 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        getSupportMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) 
        {
            case R.id.menu_button:
            {
                    Log.d(TAG,"Select Information");
                    // Importing needs the books fragment to be set up, which the toast below tells
                    // the user to do by opening the Library tab.
                    if(mBooksFragment.isReady()){
                        
                        try{
                            Intent intent_upload = new Intent(Intent.ACTION_GET_CONTENT); 
                            intent_upload.setType("text/xml"); 
                            startActivityForResult(intent_upload,PICKFILE_RESULT_CODE); 
                        }catch (ActivityNotFoundException ex2){
                            
                            try{
                                ex2.printStackTrace();
                                Log.d(TAG,"Cannot open xml file");
                                
                                // Fallback to the Samsung file picker
                                Intent intentForSamsung = new Intent();
                                intentForSamsung.setAction("com.sec.android.app.myfiles.PICK_DATA");
                                intentForSamsung.putExtra("CONTENT_TYPE", "*/*");
                                startActivityForResult(intentForSamsung, PICKFILE_RESULT_CODE);

                                
                            }catch (ActivityNotFoundException ex3){
                                try{
                                    ex3.printStackTrace();
                                    Intent intent_upload = new Intent(Intent.ACTION_GET_CONTENT); 
                                    intent_upload.setType("file/*");
                                    startActivityForResult(intent_upload,PICKFILE_RESULT_CODE); 
                                }catch (ActivityNotFoundException ex4){
                                    ex4.printStackTrace();
                                    Toast.makeText(getApplicationContext(), "Cannot find proper application!", 1000).show();
                                }
                            }
                        }
                    }else{
                        
                        Toast.makeText(getApplicationContext(), "Please click the \"Library\" tab, first!", 1000).show();
                    }
                // The item is reported as handled even when no picker was started.
                return true;
            }
            default:
                    return super.onOptionsItemSelected(item);
        }

    }
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {   
        super.onActivityResult(reqCode, resultCode, data);   
           
            switch (reqCode){   
                case PICKFILE_RESULT_CODE:    
                    if (resultCode==RESULT_OK){       
                       if(data!=null){
                           
                                String filePath;
                                // A file URI's path is the file. A content URI's path is not: its
                                // file is the data column, where the picker's provider gives one.
                                filePath = data.getData().getPath();
                                if("content".equals(data.getData().getScheme())){
                                    // If the query gives no cursor, no row or a null value,
                                    // filePath keeps the URI's own path.
                                    Cursor cursor = getContentResolver().query(data.getData(), new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
                                    if(cursor != null){
                                        if(cursor.moveToFirst() && cursor.getString(0) != null){
                                            filePath = cursor.getString(0);
                                        }
                                        cursor.close();
                                    }
                                }
                                // If the fragment is not ready at this point, the chosen file is
                                // dropped without any message.
                                if(mBooksFragment.isReady()){

                                    mBooksFragment.getNewBook(filePath);
                                    // Runs after getNewBook, so the refreshed view can include the
                                    // book just imported.
                                    mBooksFragment.updateBooksView();
                                }
                       }else{
                           
                                Toast.makeText(getApplicationContext(), "File is not selected!", Toast.LENGTH_SHORT).show();
                           
                       }
                    }   
                    else if(resultCode==RESULT_CANCELED){      
                        
                        Toast.makeText(getApplicationContext(), "File is not selected!", Toast.LENGTH_SHORT).show();
                    }  
                    break;   
            }   
    }   
    @Override
    protected void onDestroy() {
            super.onDestroy();
            // Closes the helper's cached handle as well as the helper itself.
            DBHelper.close();
    }
    @Override
    public void onBackPressed() {
        // A second press within the two-second window runs the normal Back behaviour, which
        // finishes this activity.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // Reset the exit flag after two seconds
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;                       
            }
        }, 2000);
    }
    /**
     * Puts a new NetworkFragment into fragment_container and keeps it as mNetFragment. commit only
     * schedules the transaction, so the swap takes effect when the fragment manager runs it.
     */
    public void restartNetworkFragment(){
        
        mNetFragment = new NetworkFragment();
        getSupportFragmentManager().beginTransaction()
        .replace(R.id.fragment_container, mNetFragment).commit();
    }
}
