/*
 * Plays one video, from an asset file descriptor or a path, into a SurfaceView wrapped in a
 * RelativeLayout that callers get from getMediaPlayerView. Settings come from the Bundle of the
 * Message given to the constructor. On each surfaceCreated, clean releases the old player, then a
 * new one is built and prepared synchronously. A FlyingCatMediaController and tap-to-toggle are
 * wired in when controls are on, then playback starts. The controller calls back through the
 * MediaPlayerControl methods, which return 0 or false while there is no player.
 */
package net.jalsavo.bookjambooknameidbooknameidnameid;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.io.IOException;

/**
 * Owns one MediaPlayer that draws into a SurfaceView inside a RelativeLayout. A new player and
 * controller are built each time the surface is created, after the previous ones are released.
 */
public class FlyingCatMediaPlayer implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, MediaController.MediaPlayerControl {

	private static final String TAG = "FlyingCatMediaPlayer";
	private RelativeLayout mLayout;
	
	private MediaPlayer  mMediaPlayer;
	/**
	 * When set, it is used as the data source instead of mVideoPath.
	 */
	private AssetFileDescriptor mAfd; 
	private FlyingCatMediaController mMediaController;
	
	private Handler mHandler = new Handler();
	private boolean mPrepared = false;
	
	private Context mContext;
	private String mVideoPath;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mVideoPosX;
	private int mVideoPosY;
	private boolean mIsAutoPlay;
	private boolean mShowControls;
	
	private SurfaceView mSurfaceView;
	private FlyingCatMediaPlayer mFlyingCatMediaPlayer;
	
	/**
	 * Kept apart from the player's own state: pause and resume update it, start does not.
	 */
	private boolean mIsPlaying;
	
	private int pausedPosition;
	
	public FlyingCatMediaPlayer(Context context, Message msg, AssetFileDescriptor assetFileDescriptor) {
		
		mContext = context;
		mAfd = assetFileDescriptor;
		
		mFlyingCatMediaPlayer = this; 
		
		// mIsPlaying and mIsAutoPlay both come from the "autoplay" key, so the tap toggle assumes
		// playback is running exactly when autoplay is on.
		mIsPlaying = msg.getData().getBoolean("autoplay");
		mVideoPath = msg.getData().getString("path");
		mVideoWidth = msg.getData().getInt("width");
		mVideoHeight = msg.getData().getInt("height");
		mVideoPosX = msg.getData().getInt("x");
		mVideoPosY = msg.getData().getInt("y");
		mIsAutoPlay = msg.getData().getBoolean("autoplay");
		mShowControls = msg.getData().getBoolean("showControls");
		
		mSurfaceView = initSurfaceView();	
		
		//기존뷰를 객체 null 시킨다.
		if(mLayout != null) {
			mLayout.removeAllViews();
			mLayout = null;
		}
		
		mLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.width = mVideoWidth;
		params.height = mVideoHeight;
		// Margins center the video on (x, y): width 400 at x 300 gives leftMargin 300 - 200 = 100.
		params.leftMargin = mVideoPosX - mVideoWidth/2;
		params.topMargin = mVideoPosY - mVideoHeight/2;

		mLayout.setBackgroundColor(Color.TRANSPARENT);
		mLayout.setLayoutParams(params);
		mLayout.addView(mSurfaceView);
	}
	
	private SurfaceView initSurfaceView() {
		SurfaceView videoSurface = new SurfaceView(mContext);
		SurfaceHolder videoHolder = videoSurface.getHolder();
		// Registering this object makes surfaceCreated fire, which is where the player is built;
		// nothing plays before the surface exists.
		videoHolder.addCallback(this);
		videoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Puts this surface in the media-overlay layer, above other media surfaces in the window.
		videoSurface.setZOrderMediaOverlay(true);
		return videoSurface;
	}
	
	private MediaPlayer initMediaPlayer(SurfaceHolder surfaceHolder) {
		
		Log.d(TAG, "initMediaPlayer");
		
		MediaPlayer mp = new MediaPlayer();
		
		mp.setDisplay(surfaceHolder);
		if (mFlyingCatMediaPlayer != null) {
			mp.setOnPreparedListener(mFlyingCatMediaPlayer);
			mp.setOnVideoSizeChangedListener(mFlyingCatMediaPlayer);
			mp.setOnCompletionListener(mFlyingCatMediaPlayer);
		}
		try {
			// Offset and length limit playback to the descriptor's own range, so a video stored
			// inside a larger file plays only its bytes.
			if(mAfd != null) {
				mp.setDataSource(mAfd.getFileDescriptor(), mAfd.getStartOffset(), mAfd.getLength());
			} else {
				mp.setDataSource(mVideoPath);
			}
			// prepare() blocks until ready; on any caught exception the stack trace is printed and
			// the unprepared player is still returned and used.
			mp.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
        return mp;
	}
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {	
		// A recreated surface gets a new player: the previous one and its controller are released.
		clean();
		// new media player  
    	mMediaPlayer = initMediaPlayer(holder);
    	
    	// init mediacontroller
    	mMediaController = new FlyingCatMediaController(mContext, mIsAutoPlay);
    	
    	if(mShowControls) {
    		
    		Log.d(TAG, "mShowControls");
    		mMediaController.setMediaPlayer(this);
    		mMediaController.setAnchorView(mLayout);
    		
    		// A press toggles play and pause only while the controller is hidden; returning false
    		// keeps the event unconsumed.
    		mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
    			
    			@Override
    		    public boolean onTouch(View view, MotionEvent event) {
    				if (event.getAction() == MotionEvent.ACTION_DOWN) {
    					

    					if(!mMediaController.isShowing()) {
    						if(mIsPlaying) { 
    							pause();
    							mIsPlaying = false;
    						} else {
    							start();
    							mIsPlaying = true;
    						}
    					}
    				}
    		 
    		    	return false;
    			}
    		});
    		
    	
    		mSurfaceView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    			
    			@Override
    			public void onFocusChange(View view, boolean hasFocus) {
					Log.d("mSurfaceView", "onFocusChange");
					// Only marks the surface focusable when focus changes; it does not request
					// focus.
					mSurfaceView.setFocusable(true);		
    		    }
    		});
    		
    	} 
    	
    	// Playback starts here with autoplay. With controls and no autoplay it starts too, and the
    	// controller rewinds and pauses it on its first frame; otherwise it waits for a resume.
    	if(mIsAutoPlay || mShowControls) {
    		start();
    	}
    	if(mShowControls) {
    		// Passes the flag rather than the player's state; with autoplay off it is false, which
    		// leads showControls into its one-time rewind-and-pause.
    		mMediaController.showControls(mIsPlaying);
    	}
 	}

	public int getPausedPosition() {
		return pausedPosition;
	}

	public void setPausedPosition(int value) {
		pausedPosition = value;
	}

	/**
	 * Nothing is released here; the player lives until the next surfaceCreated or an explicit
	 * clean call.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	public ViewGroup getMediaPlayerView() {
		return mLayout;
	}

	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}
	
	public void clean() {
		
		// Assumes the controller exists whenever the player does, since surfaceCreated creates
		// both; afterwards the control methods below see no player and return defaults.
		if(mMediaPlayer  != null) {
			
			// Made invisible as well as removed, because hide() removes the window only when an
			// anchor was set, which happens only with controls on.
			mMediaController.setVisibility(View.INVISIBLE);
			
			mMediaController.hide();
		
			mMediaPlayer.stop();
			mMediaPlayer.release();
	    	// Nulling the field makes the null checks elsewhere treat the player as gone.
	    	mMediaPlayer = null;
		}
	}
	
	public boolean isAutoPlay() {
		return mIsAutoPlay;
	}

	@Override
	public void pause() {
		if(mMediaPlayer  != null) {
			mMediaPlayer.pause();
			mIsPlaying = false;
		}
	}

	public void resume() {
		if(mMediaPlayer  != null) {
			mMediaPlayer.start();
			mIsPlaying = true;
		}
	}

	public void stop() {
		if(mMediaPlayer  != null) {
			// Unlike clean, keeps the player allocated; a stopped MediaPlayer must be prepared
			// again before it can start.
			mMediaPlayer.stop();
		}
	}
	
	@Override
	public void seekTo(int msec) {
		if(mMediaPlayer  != null) {
			mMediaPlayer.seekTo(msec);
		}
	}
	/**
	 * Fixed answers: pausing and seeking both ways are always allowed, and no buffering is
	 * reported.
	 */
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getAudioSessionId() {
		return mMediaPlayer!= null?mMediaPlayer.getAudioSessionId():0;
	}

 

	@Override
	public int getCurrentPosition() {
		return mMediaPlayer!= null?mMediaPlayer.getCurrentPosition():0;
	}

	@Override
	public int getDuration() {
		return mMediaPlayer!= null?mMediaPlayer.getDuration():0;
	}

	@Override
	public boolean isPlaying() {
		return mMediaPlayer!= null?mMediaPlayer.isPlaying():false;
	}

	@Override
	public void start() {
		// Does not update mIsPlaying, unlike resume; the surface touch handler sets it itself
		// after calling start.
		Log.d(TAG, "onStart");
		if(mMediaPlayer  != null) {
			mMediaPlayer.start();
		}
	}

	
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "onPrepared");
		// Only records readiness; starting is driven from surfaceCreated.
		mPrepared = true; 
	}

 
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The end of playback is only logged; mIsPlaying keeps its last value.
		Log.d(TAG, "onCompletion");
	}

}
