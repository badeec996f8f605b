/*
 * Shows one book's details taken from the launching Intent's extras: thumbnail, title, author,
 * date, the saving user with build version and platform, and description. The thumbnail path is
 * tried first as a file on disk, then as an asset path, and the default drawable is used if
 * neither opens. The action bar's home button closes the screen.
 */
package net.jalsavo.bookjamstorybook;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BookInfoActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_info);
		
		ActionBar actionBar = getSupportActionBar();
	        
	        // Home is shown as up and handled in onOptionsItemSelected by finishing.
	        actionBar.setDisplayOptions(
	        		ActionBar.DISPLAY_SHOW_HOME | 
	        		ActionBar.DISPLAY_SHOW_TITLE);
	        actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	        actionBar.setTitle("Book Information");
	        
	        // The extras bundle and its thumbnail entry are required, since setBookInformation
	        // reads them directly.
	        Bundle b = getIntent().getExtras();
	        setBookInformation(b);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()){
		case android.R.id.home:
		    finish();
		    return true;
		default:
		    break;
		    }
		    return super.onOptionsItemSelected(item);
	}
	
	private void setBookInformation(Bundle b) {
		String thumbnailPath = b.getString("thumbnail");
		String title = b.getString("title");
		// A missing key comes back null from getString and is shown as text, for example "by
		// null".
		String author = "by " + b.getString("author");
		String date = b.getString("date");
		String saveFrom = "Saved by " + b.getString("userid") + "\n" + 
				"Created on FlyingCat " + b.getString("builderVersion") + " for " + b.getString("platform");
		String description = b.getString("description");
		
		// 썸네일 이미지 표시.
		ImageView thumbnailView = (ImageView)findViewById(R.id.book_thumbnail_info);
		
		File imgFile = new  File(thumbnailPath);
		if(imgFile.exists()){
			Bitmap thumbnail = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			thumbnailView.setImageBitmap(thumbnail);
		} else {
			AssetManager assetManager = this.getAssets();
			
			InputStream is;  
			try {  
			    is = assetManager.open(thumbnailPath);  
			    Drawable drawable = Drawable.createFromStream(is, null);
			    is.close();
			    thumbnailView.setImageDrawable(drawable);  
			} catch (IOException e) {  
				 e.printStackTrace();
				 // When the path is neither an existing file nor an asset, the default thumbnail
				 // is shown.
				 thumbnailView.setImageResource(R.drawable.thumbnail_l_default);
			} 
		}
			
		
		// 책 제목 표시
		TextView titleView = (TextView)findViewById(R.id.book_title_info);
		titleView.setText(title);
		
		// 책 저자 표시
		TextView authorView = (TextView)findViewById(R.id.book_author_info);
		authorView.setText(author);
		
		// 책 저장일 표시
		TextView dateView = (TextView)findViewById(R.id.book_save_date_info);
		dateView.setText(date);
		
		// 책 저장한 유저 아이디/책 생성한 플랫폼 표시
		TextView saveFromView = (TextView)findViewById(R.id.book_save_info);
		saveFromView.setText(saveFrom);
		
		// 책 설명 표시		
		TextView descriptionView = (TextView)findViewById(R.id.book_description_info);
		descriptionView.setText(description);
	}

}
