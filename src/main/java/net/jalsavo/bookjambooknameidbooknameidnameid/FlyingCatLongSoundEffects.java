/*
 * Keeps MediaPlayer instances for sound effects longer than five seconds, keyed by the path they
 * were loaded from. getSoundFileDuration must run first for each path. It opens the file from the
 * expansion archive, a plain zip, the file system or the app assets, measures it, and keeps the
 * player only if the sound is long. The play, loop, stop, pause and resume methods then act only
 * on kept players, and unloadAllLongSoundEffects releases them all.
 */
package net.jalsavo.bookjambooknameidbooknameidnameid;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.util.HashMap;
import java.util.Set;

import net.jalsavo.helper.FlyingCatExpansionFileManager;

public class FlyingCatLongSoundEffects{
	private static final String TAG = "FlyingCatLongSoundEffects";
	/**
	 * Compared against the duration in seconds, so the threshold is five seconds.
	 */
	private final long LIMIT_SOUND_DURATION = 5;
	private Context mContext;
	private HashMap<String, MediaPlayer> mPathMediaPlayerMap;
	/**
	 * Holds only the players that pauseAllLongSoundEffects actually paused, so resume restarts
	 * those and leaves sounds that were already stopped silent.
	 */
	private HashMap<String, MediaPlayer> mCurrentPathMediaPlayerMap;
	
	public FlyingCatLongSoundEffects(Message msg, Context context){
		mContext = context;
		mPathMediaPlayerMap = new HashMap<String, MediaPlayer>();
		mCurrentPathMediaPlayerMap = new HashMap<String, MediaPlayer>();
		
	}
	
	public float getSoundFileDuration(String filePath){
		Log.d("getSoundFileDuration", filePath);
		
		MediaPlayer mp = new MediaPlayer();
		
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				
			}
		});
		
		mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				
			}
		});
		
		  try {
		          // Absolute paths are routed by where the book lives; relative paths are treated
		          // as names in the app's assets.
		          if(filePath.startsWith("/")){
		        	  FlyingCatExpansionFileManager instance = FlyingCatExpansionFileManager.getInstance();
		        	  
		        	  if(instance.getHasExpansionFile()){
		        		  Log.d("getSoundFileDuration", "Use Expansion File");
		        		  
		        		  AssetFileDescriptor afd = instance.getAssetFileDescriptor(mContext, filePath);
		        		  mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		        		  afd.close();
		        	  }else if(instance.getResourceType().equalsIgnoreCase(Constants.RESOURCE_TYPE_ZIP)){
		        		  Log.d("getSoundFileDuration", "Use Zip File");
		        		  
		        		  // The path is cut at the archive name. For example,
		        		  // /sdcard/a/book.zip/snd/x.mp3 gives the archive /sdcard/a/book.zip and
		        		  // the entry snd/x.mp3.
		        		  String[] splitPath = filePath.split(".zip/");
		        		  String zipFilePath = splitPath[0] + ".zip";
		        		  String filePathFromZip = splitPath[1];
		        		  ZipResourceFile expansionFile = new ZipResourceFile(zipFilePath);
		        		  AssetFileDescriptor afd = expansionFile.getAssetFileDescriptor(filePathFromZip);
		        		  mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		        		  afd.close();
		        	  }else{
		        		  mp.setDataSource(filePath);
		        	  }
		          }else{
		        	  AssetFileDescriptor afd = mContext.getAssets().openFd(filePath);
		        	  mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		        	  afd.close();
		          }
		          
		          // Preparing synchronously makes the duration available at once and leaves a kept
		          // player ready to start without another prepare.
		          mp.prepare();                               
                  
                  mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						Log.d(TAG, mp + "onCompletion");
					}
				});
                  
                  mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						Log.d(TAG, mp + "onError : " + what + ", extra : " + extra);
						return false;
					}
				});
                  
           //Catch Exceptions (NullPointer, Illegal Argument)
           } 
           catch (Exception e)
           {
                   mp.release();
                   Log.e(TAG, "error: " + e.getMessage(), e);
                   // A sound that cannot be read has no duration, and its released player is not kept.
                   return 0;
           }
		
		// getDuration is in milliseconds: 7300 ms becomes 7.3 seconds and the player is kept,
		// while 3000 ms becomes 3.0 and the player is released.
		float duration = mp.getDuration() * 0.001f;
		Log.d(TAG, "soundeffect duration : " + Float.toString(duration));
		if(duration > LIMIT_SOUND_DURATION){
			insertMediaPlayerWithFilePath(mp, filePath);
		}else{
			// Short sounds are played by the engine: this player was only for measuring.
			mp.release();
		}
		
		return duration;
	}
	
	public void insertMediaPlayerWithFilePath(MediaPlayer mp, String filePath){
		if(mPathMediaPlayerMap != null){
			mPathMediaPlayerMap.put(filePath, mp);
		}
	}
	
	public boolean isLongSoundEffect(String fileName){
		Log.d(TAG, "called isLongSoundEffect " + fileName);
		boolean bReturnValue = false;
		
		if(mPathMediaPlayerMap != null){
			MediaPlayer mp = mPathMediaPlayerMap.get(fileName);
			
			if(mp != null){
				Log.d(TAG, fileName + "long sound effect true");
				bReturnValue = true;
			}
		}
		
		return bReturnValue;
	}
	
	public void playLongSoundEffect(String fileName){
		if(!mPathMediaPlayerMap.isEmpty()){
			MediaPlayer mp = mPathMediaPlayerMap.get(fileName);
			
            // A sound that is already playing is rewound, so each call plays it from the start.
            if(mp != null && mp.isPlaying()){
           	 mp.pause();
           	 mp.seekTo(0);
            }
            
			if(mp != null){
				mp.setLooping(false);
				Log.d(TAG, "called playLongSoundEffect" + fileName);
				mp.start();
			}
		}
	}
	
	public void playLongSoundEffectLoop(String fileName){
		if(!mPathMediaPlayerMap.isEmpty()){
			MediaPlayer mp = mPathMediaPlayerMap.get(fileName);
			
			if(mp != null){
				mp.setLooping(true);
				mp.start();
			}
		}
	}
	
	public void unloadAllLongSoundEffects(){
		Log.d(TAG, "called unloadAllLongSoundEffects");
		Set<String> keySet = mPathMediaPlayerMap.keySet();
		
		for(String filePath : keySet){
			MediaPlayer mp = mPathMediaPlayerMap.get(filePath);
			// Every kept player is stopped and released, and the map is then cleared so
			// isLongSoundEffect reports false for every path afterwards.
			mp.stop();
			mp.release();
		}
		
		mPathMediaPlayerMap.clear();
		
	}
	
	public void pauseAllLongSoundEffects(){
		Set<String> keySet = mPathMediaPlayerMap.keySet();
		
		for(String filePath : keySet){
			MediaPlayer mp = mPathMediaPlayerMap.get(filePath);
			
			if(mp.isPlaying()){
				mCurrentPathMediaPlayerMap.put(filePath, mp);
				mp.pause();
			}
		}
	}
	
	public void resumeAllLongSoundEffects(){
		Set<String> keySet = mCurrentPathMediaPlayerMap.keySet();
		
		for(String filePath : keySet){
			MediaPlayer mp = mCurrentPathMediaPlayerMap.get(filePath);
			mp.start();
		}
		
		mCurrentPathMediaPlayerMap.clear();
	}
	
	public void stopLongSoundEffect(String fileName){
		Log.d(TAG, "stopLongSoundEffect " + fileName);
		if (!mPathMediaPlayerMap.isEmpty()) {
			MediaPlayer mp = mPathMediaPlayerMap.get(fileName);
			if(mp!=null){
			// Pausing and rewinding instead of calling stop keeps the player prepared, so a later
			// play can start it without preparing again.
			if(mp.isPlaying()){
				mp.pause();
				mp.seekTo(0);
			}
			}
		}
	}
}
