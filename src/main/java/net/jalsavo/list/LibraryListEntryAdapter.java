/*
 * Binds library books to list rows built from the listitem_list layout. It loads the thumbnail in
 * the same file, then asset, then default order as the grid adapter, and also fills in title,
 * author and download date. The refresh button appears only for entries that are neither reference
 * nor saved on the device. A click on it sends the row's LibraryEntryItem to the OnRefreshListener
 * given at construction.
 */
package net.jalsavo.list;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.jalsavo.bookjamstorybook.OnRefreshListener;
import net.jalsavo.bookjamstorybook.R;

public class LibraryListEntryAdapter extends BaseAdapter {
    private ArrayList<Item> items;
    private Context mContext;
    private Activity mActivity;

    private OnRefreshListener mListener = null;

    public LibraryListEntryAdapter(Activity activity, ArrayList<Item> items, OnRefreshListener listener) {
        this.mActivity = activity;
        this.items = items;
        this.mContext = activity.getApplicationContext();
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Every element must be a LibraryEntryItem; a section item here would throw
        // ClassCastException.
        LibraryEntryItem i = (LibraryEntryItem)items.get(position);
        // The row is reused when convertView is not null, so the image, text fields and button are
        // all set again below.
        LinearLayout llView = (LinearLayout)convertView;

        if (llView == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            llView = (LinearLayout)inflater.inflate(R.layout.listitem_list, null); 
        }

        
        ImageView imageView = (ImageView)llView.findViewById(R.id.library_large_item_thumnail);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setPadding(0, 0, 0, 0);
        
        File imgFile = new  File(i.bookThumbnailPath);
        if (imgFile.exists()) {
            
            Bitmap thumbnail = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            imageView.setImageBitmap(thumbnail);
        }
        else {
        	// 	썸네일 파일이 없으면 에셋에서 읽고, 실패하면 디폴트 이미지 사용
            AssetManager assetManager = mContext.getAssets();
            try {
                // A missing file means the path is read as an asset path instead.
                InputStream is = assetManager.open(i.bookThumbnailPath);
                Drawable drawable = Drawable.createFromStream(is, null);
                is.close();
                
                imageView.setImageDrawable(drawable);
                
            } catch (IOException e) {
                e.printStackTrace();
                // Any IOException from opening or closing the asset falls back to the default
                // thumbnail.
                imageView.setImageResource(R.drawable.thumbnail_l_default);
            }
        }
        
        
        // Title
        TextView titleView = (TextView)llView.findViewById(R.id.library_large_item_title);
        titleView.setText(i.bookTitle);
        
        // Author
        TextView authorView = (TextView)llView.findViewById(R.id.library_large_item_author);
        authorView.setText(i.bookAuthor);
        
        // Download date
        TextView dateView = (TextView)llView.findViewById(R.id.library_large_item_date);
        dateView.setText(i.downloadDate);

        // 참조 항목이나 기기에 저장된 항목은 새로고침 버튼을 숨김
        Button button = (Button)llView.findViewById(R.id.button_refresh);
        // Both branches set visibility, because a recycled row may carry the other state.
        if (i.isReference || i.isSaveOnDevice) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            // The tag lets the handler fetch the row's current book when the button is clicked.
            button.setTag(i);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LibraryEntryItem i = (LibraryEntryItem)v.getTag();
                    mListener.onRefresh(i);
                }
            });
        }

        return llView;
    }
}
