/*
 * Shows the information screen from the activity_setting layout, under an action bar titled
 * 'Information' whose home icon acts as an up button.
 */
package net.jalsavo.bookjamstorybook;

import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import net.jalsavo.list.Item;

public class SettingActivity extends SherlockActivity {
		
	private ActionBar actionBar;
        ArrayList<Item> items = new ArrayList<Item>();
	private static final String VEWERX_VERSION = "2.3.05";
                 
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_setting);
            
            actionBar = getSupportActionBar();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setHomeButtonEnabled(true); 
            actionBar.setDisplayHomeAsUpEnabled(true); 
	    actionBar.setTitle("Information");
        }
	@Override
	public boolean onOptionsItemSelected (MenuItem item){
	    
		switch (item.getItemId()) 
		{
			// The home/up item finishes this activity rather than starting a parent, so whichever
			// screen opened it shows again.
			case android.R.id.home:
			{
				Log.d("SettingActivity","Back");
				this.finish();
				return true;
				}
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
