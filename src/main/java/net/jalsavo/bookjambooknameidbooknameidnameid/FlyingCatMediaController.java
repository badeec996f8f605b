/*
 * Shows a playback bar (seek bar, elapsed time, play/pause icon) in its own panel window over an
 * anchor view, driven by a player. setMediaPlayer and setAnchorView must run before show. show
 * adds the window, arms a delayed fade-out and starts a progress refresh that repeats about once a
 * second. Timing runs through one Handler: its FADE_OUT, SHOW_PROGRESS and FADE_IN messages call
 * hide, setProgress and show on the Handler's thread, so hideControls and showControls only post
 * messages. The fields mShowing and mDragging are shared by these paths and decide both window
 * changes and whether progress refresh is rescheduled.
 */
package net.jalsavo.bookjambooknameidbooknameidnameid;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class FlyingCatMediaController  extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "FlyingCatMediaController";
	
	
	/**
	 * Milliseconds until show() hides the bar; since each show call replaces the pending FADE_OUT,
	 * the bar hides 4000 ms after the most recent call.
	 */
	private static final int sDefaultTimeout = 4000;
	/**
	 * Message codes for mHandler; each must be distinct because removeMessages clears queued
	 * messages by code.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;
	static final int FADE_IN = 3;
	
	private WindowManager mWindowManager; 	// 툴바 windowManager
	private View mRoot;
	private Context mContext;
	
	private ViewGroup mAnchor;
	private SeekBar mSeekBar;
	private TextView mTimeTextView;
	
	/**
	 * True while the user holds the seek bar thumb; setProgress then leaves the bar alone and
	 * returns 0, and the SHOW_PROGRESS loop stops rescheduling.
	 */
	private boolean mDragging;
	

	
	private FlyingCatMediaPlayer mPlayer; 
	
	private Handler mHandler = new MessageHandler(this);
	
	private boolean mShowing = false;
	/**
	 * Lets showControls do its rewind-and-pause for a non-playing start only once per controller
	 * instance.
	 */
	private boolean mFirstTime = true;
	/**
	 * Holds the controller through a WeakReference so delayed messages in the queue do not keep it
	 * reachable; messages are dropped once it is collected or while no player is set.
	 */
	private static class MessageHandler extends Handler {
        private final WeakReference<FlyingCatMediaController> mView; 
        MessageHandler(FlyingCatMediaController view) { 
        	mView = new WeakReference<FlyingCatMediaController>(view); 
        }
        @Override public void handleMessage(Message msg) { 
        	FlyingCatMediaController view = mView.get(); 
        	if (view == null || view.mPlayer == null)	{
        	} else {
                        	
	            switch (msg.what) {
	            case FADE_OUT:
	                view.hide();
	                view.mShowing = false;
	                break;
	            case SHOW_PROGRESS:
	                int pos = view.setProgress();
	                if (!view.mDragging && view.mShowing && view.mPlayer.isPlaying()) {
	                	// Aims the next tick at the next whole second of playback: at pos 3250 the
	                	// delay is 1000 - 250 = 750 ms. The loop ends once dragging, hidden or
	                	// paused, until show() posts SHOW_PROGRESS again.
	                	sendMessageDelayed(obtainMessage(SHOW_PROGRESS), 1000 - (pos % 1000));
	                }
	                break;
	            // FADE_IN falls through into default, which only breaks.
	            case FADE_IN:
	                view.show();
	            	view.mShowing = true;
	            default:
	            	break;
	            }
        	}
        } 
	}	
	
    /**
     * The context must be an Activity, because its WindowManager hosts the panel; autoPlay is not
     * stored.
     */
    public FlyingCatMediaController(Context context, boolean autoPlay) {
    	super(context);
    	mContext = context;
        mWindowManager = ((Activity) mContext).getWindowManager();
    }
    
    
	public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("MMC", "onWindowFocusChanged" );
        
        // updateViewLayout needs the view already added, so this only acts while showing. Here the
        // bottom edge lines up with the anchor's bottom. The window keeps the panel type that
        // show() added it with: a window's type cannot change once it is added.
        if (mShowing) {
            android.view.WindowManager.LayoutParams p = new android.view.WindowManager.LayoutParams();
            p.gravity = Gravity.TOP | Gravity.LEFT;
            p.width = mAnchor.getWidth();
            p.height = LayoutParams.WRAP_CONTENT;
            p.x = mAnchor.getLeft();
            p.y = mAnchor.getTop() + mAnchor.getHeight() - getMeasuredHeight();
            p.format = PixelFormat.TRANSLUCENT;
            p.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            p.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            p.token = null;
            p.windowAnimations = 0; 
            mWindowManager.updateViewLayout(this, p);
	    }	
    }
    
   public void setMediaPlayer(FlyingCatMediaPlayer player) {
        mPlayer = player;
    }
     
    
    /**
     * Must run before show(), which adds no window while mAnchor is null, and before the button
     * methods and setProgress, which read mRoot. Each call inflates and adds another controller
     * view.
     */
    public void setAnchorView(ViewGroup view) {
        mAnchor = view; 
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        View v = makeControllerView();
        addView(v,frameParams);
        
       
    }
    
	protected View makeControllerView() {
        LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflate.inflate(R.layout.media_controller, null);

        // Both press and release call showControls, re-posting FADE_IN and refreshing the
        // play/pause icon; mPlayer must be set by then. Returning false leaves the event
        // unconsumed.
        mRoot.setOnTouchListener(new OnTouchListener() {
        	 @Override
			public boolean onTouch(View v, MotionEvent event) {
 				Log.d(TAG, "onTouch");
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showControls(mPlayer.isPlaying());
				} 
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showControls(mPlayer.isPlaying());
				} 
      		  
		        return false;
        	 }

        });

        
        mSeekBar = (SeekBar) mRoot.findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(this);
        mTimeTextView = (TextView)mRoot.findViewById(R.id.timeTextView);
  
        return mRoot;
    }
	
	public void showPauseButton() {
		Log.d("MMC", "showPauseButton" );
		// Looks the button up by id on each call and does nothing if the inflated layout lacks it.
		ImageButton iButton = (ImageButton) mRoot.findViewById(R.id.playBtn);
    	if(iButton!=null)
    		iButton.setBackgroundResource(R.drawable.pauseicon);
	}	
	
	public void showPlayButton() {
		Log.d("MMC", "showPauseButton" );
		// Same lookup as showPauseButton, setting the play icon instead.
		ImageButton iButton = (ImageButton) mRoot.findViewById(R.id.playBtn);
    	if(iButton!=null)
    		iButton.setBackgroundResource(R.drawable.playicon);
	}
	
	public void show() {
		show(sDefaultTimeout);
	}
	
	/**
	 * A timeout of 0 turns off the auto-hide for this call, but a FADE_OUT posted by an earlier
	 * call stays queued.
	 */
	public void show(int timeout) {
		
		// The !mShowing guard keeps addView from running twice for the same view, which
		// WindowManager rejects.
		if (!mShowing && mAnchor != null) {
            android.view.WindowManager.LayoutParams p = new android.view.WindowManager.LayoutParams();
            p.gravity = Gravity.TOP | Gravity.LEFT;
            p.width = mAnchor.getWidth();
            p.height = LayoutParams.WRAP_CONTENT;
            p.x = mAnchor.getLeft();
            // Puts the panel's top edge at the anchor's bottom edge, just below it;
            // onWindowFocusChanged later raises it by its own measured height.
            p.y = mAnchor.getTop() + mAnchor.getHeight();
            p.format = PixelFormat.TRANSLUCENT;
            p.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            p.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            p.token = null;
            p.windowAnimations = 0; 
            mWindowManager.addView(this, p);
            mShowing = true;
        }
        
        Message msg = mHandler.obtainMessage(FADE_OUT);
        if (timeout != 0 ) {
            // Removing the old FADE_OUT first restarts the countdown, so repeated calls keep the
            // bar visible.
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
        Message msg1 = mHandler.obtainMessage(SHOW_PROGRESS);
        // Posted with no delay to start the progress loop; the handler reschedules it only while
        // showing, playing and not dragging.
        mHandler.sendMessage(msg1);
	}

	
	public void showControls(boolean isPlaying) {
		Log.d("MMC", "showControls" );
		// Posts FADE_IN instead of calling show() directly, so the window work runs on the
		// Handler's thread; any earlier pending FADE_IN is dropped so only one stays queued.
		Message msg = mHandler.obtainMessage(FADE_IN);
		mHandler.removeMessages(FADE_IN);
        mHandler.sendMessage(msg);
		
        if(isPlaying)
        	showPauseButton();
        else {
        	showPlayButton();
        
        	if(mFirstTime) {
        		mFirstTime = false;
        		
        		// wait until playback has advanced, then rewind and pause
        		while(mPlayer.isPlaying()) {
        			
        			// Polls on the calling thread with no sleep; it exits as soon as playback
        			// stops, or after the position passes 0, seeking back to 0 and pausing.
        			if(mPlayer.getCurrentPosition() > 0) {
        				
        				mPlayer.seekTo(0);
        				mPlayer.pause();
        		        break;
        			}
        			if(mPlayer.getCurrentPosition() != 0)
        				break;
        		}
        	}
        }
	}
	
	public void hideControls() {
		Log.d("MMC", "hideControls" );
		// Goes through the handler like showControls, replacing any pending FADE_OUT so the bar
		// hides right away rather than at the old deadline.
		Message msg = mHandler.obtainMessage(FADE_OUT);
		mHandler.removeMessages(FADE_OUT);
        mHandler.sendMessage(msg);
	}	
	
	
	public boolean isShowing() {
		return mShowing;
	}
	
	public void hide() {
        // Without an anchor show() never added the window, so there is nothing to remove.
        if (mAnchor == null)
            return;

        try {
            // removeView throws IllegalArgumentException when the view is not attached, such as on
            // a second hide; then the queued messages stay, but mShowing is cleared either way.
            mWindowManager.removeView(this);
            mHandler.removeMessages(FADE_OUT);
            mHandler.removeMessages(SHOW_PROGRESS);
            
            mHandler.removeMessages(FADE_IN);
            
        } catch (IllegalArgumentException ex) { 
        	Log.w("FlyingCatMediaController", "already removed");
        }
        mShowing = false;
	}
	
	/**
	 * Copies the player's position and duration in ms into the seek bar, shows the position as
	 * h:mm:ss or m:ss, and returns it so the progress loop can align its next tick.
	 */
	private int setProgress() { 
		
        int position =0;
        if (mPlayer == null || mDragging) { 
    		Log.w(TAG, "is Dragging");
            return position;
        }
                
        mSeekBar = (SeekBar) mRoot.findViewById(R.id.seekBar);
        position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        mSeekBar.setMax(duration);
        if (mSeekBar != null) {
            
            mSeekBar.setProgress(position);
        }
        
        //방어코드
        mSeekBar.setProgress(position);
        
		Log.w(TAG, "position : " + position);
        	
        // Example: 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds,
        // shown as 1:02:05; 65,000 ms has 0 hours and shows as 1:05.
        if(TimeUnit.MILLISECONDS.toHours(position)>0)
        	mTimeTextView.setText(String.format("%d:%02d:%02d",
        		TimeUnit.MILLISECONDS.toHours(position),
        		TimeUnit.MILLISECONDS.toMinutes(position)-TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(position)),
        		TimeUnit.MILLISECONDS.toSeconds(position)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position)))
        	);
        else {
        	mTimeTextView.setText(String.format("%d:%02d",
            		TimeUnit.MILLISECONDS.toMinutes(position),
            		TimeUnit.MILLISECONDS.toSeconds(position)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position)))
            	);
        	
        }
					
        return position;
    }
	
	
	
	/**
	 * Progress changes during a drag are not acted on; the seek happens only when the touch ends.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops setProgress from overwriting the thumb while the user moves it.
		mDragging = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		  // The bar's max is the duration in ms, so its progress is a ms position passed straight
		  // to seekTo; the label uses the same format as setProgress.
		  mPlayer.seekTo(seekBar.getProgress());
  	      if(TimeUnit.MILLISECONDS.toHours(seekBar.getProgress())>0)
          	mTimeTextView.setText(String.format("%d:%02d:%02d",
          		TimeUnit.MILLISECONDS.toHours(seekBar.getProgress()),
          		TimeUnit.MILLISECONDS.toMinutes(seekBar.getProgress())-TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(seekBar.getProgress())),
          		TimeUnit.MILLISECONDS.toSeconds(seekBar.getProgress())-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(seekBar.getProgress())))
          	);
          else {
          	mTimeTextView.setText(String.format("%d:%02d",
          		TimeUnit.MILLISECONDS.toMinutes(seekBar.getProgress()),
              		TimeUnit.MILLISECONDS.toSeconds(seekBar.getProgress())-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(seekBar.getProgress())))
          	);
          }
	      	      

		  // Cleared after seeking; the progress loop, stopped while dragging, runs again only when
		  // show() posts SHOW_PROGRESS.
		  mDragging = false;
	}
		
}
