/*
 * Hosts a book viewer as an Android activity built on the Cocos2d-x activity base. Each resume
 * starts an AsyncTask whose background step posts the setup back to the UI thread. The setup reads
 * the launch extras, builds a draggable menu icon, resolves the book path and creates two message
 * handlers. The static methods reach the live activity through the static me field set in
 * onResume, so they depend on a resume having run. Video requests become messages to a main-looper
 * handler that keeps the page's players in mVideoList and hands them to a second handler for
 * delayed cleanup, while blow detection polls microphone amplitude on a Timer under the class lock
 * that cleanAudio also takes.
 */
package net.jalsavo.bookjambooknameidbooknameidnameid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.jalsavo.helper.FlyingCatExpansionFileManager;
import net.jalsavo.helper.FlyingCatViewerHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class FlyingCatViewerX extends Cocos2dxActivity {

    static {
        System.loadLibrary("game");
    }

    private static final String TAG = "FlyingCatViewerX";

    /**
     * Written by setScreenOrientation and read by setScreenOrientationLock when unlocking and by
     * getScreenResolution when deciding whether the GL view size can be trusted.
     */
    private static boolean mIsLandscape = false;
    /**
     * Created once, on the first setup pass, and kept across resumes; every static sound method
     * below dereferences it, so those methods need that setup to have run.
     */
    private static FlyingCatLongSoundEffects mLongSoundEffectPlayer;
    /**
     * The book root chosen by setBookPath; getBookPath returns it and exit passes it to
     * deleteRecursive.
     */
    private static String mPathString;

    /**
     * The task started by the latest onResume; finishedBookLaunching reaches its progress dialog
     * through this field.
     */
    private static performBackgroundTask loadBookTask = null;
    /**
     * The activity set at the start of onResume; the static methods use it whenever they need a
     * Context, a window or an activity result.
     */
    private static Activity me = null;

    private static boolean mIsLaunchedToWaitingPage = false;
    /**
     * The root container found by id during setup; the menu icon, the opened menu and every video
     * view are added to it.
     */
    private static RelativeLayout mRelativeLayout;

    public static boolean isLaunchedToWaitingPage() {
        return mIsLaunchedToWaitingPage;
    }

    /**
     * Message codes. The UI handler acts on all five; the clean handler acts only on
     * MSG_CLEAN_VIDEO.
     */
    private static final int MSG_PLAY_VIDEO = 991;
    private static final int MSG_ADD_VIDEO = 992;
    private static final int MSG_CLEAN_VIDEO = 993;
    private static final int MSG_PAUSE_VIDEO = 994;
    private static final int MSG_RESUME_VIDEO = 995;
    private static Handler mHandler = null;
    private static Handler mVideoHandler = null;
    /**
     * Post-incremented by each readyForPlayVideo call, so each play message carries its own id:
     * the first gets 9999, the next 10000.
     */
    private static int VIDEO_VIEW_ID = 9999;

    /**
     * onResume sets this to true before the task runs; the setup Runnable then overwrites it with
     * the intent extra.
     */
    private static boolean isLaunchedFromOutside = false;
    /**
     * Set only by the EXIT_VIEWERX receiver; exit() reads it to choose the result code.
     */
    private static boolean mNeedToRestart = false;

    /**
     * Null until setDefaultValues first runs; the touch handler and MenuAnimationListener read the
     * pixel sizes from it.
     */
    private DisplayMetrics mDisplayMetrics;
    private long mTouchStartTime;
    private boolean systemMenuAppear;
    private boolean isSystemMenuAnimating;
    /**
     * Offset in pixels used to place the menu icon. Setup sets it from screen density: 240 dpi
     * gives 66, 320 or 480 dpi gives 88, and any other density gives 44.
     */
    private int menuiconSize = 44;

    private BroadcastReceiver mReceiver = null;

    /**
     * doInBackground does no work off the UI thread; it posts the whole setup to the UI thread
     * with runOnUiThread and returns. The progress dialog can then be closed by onPostExecute or
     * by finishedBookLaunching, and both check isShowing first.
     */
    public class performBackgroundTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created with the activity as context when onResume builds the task, and shown only for
         * launches flagged as coming from outside.
         */
        public ProgressDialog Dialog = new ProgressDialog(FlyingCatViewerX.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "onPreExecute");
            if (getIntent().getBooleanExtra("mgl__is_launched_from_outside", false) == true) {
                Log.d(TAG, "onPreExecute from outside");
                isLaunchedFromOutside = true;
                // show() comes before setContentView because the progress dialog builds its own
                // content when it is first shown; setting the layout afterwards replaces that
                // content with the loading_progressbar layout.
                Dialog.show();

                Dialog.setContentView(R.layout.loading_progressbar);
            }
        }
        @Override
        protected void onPostExecute(Void v) {
            Log.d(TAG, "onPostExecute");
            super.onPostExecute(v);
            dismissDialogView();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Activity act = FlyingCatViewerX.this;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Cleared at each setup so that a menu animation cut off by a pause cannot
                    // leave the icon ignoring touches.
                    isSystemMenuAnimating = false;

                    // Recomputed on every resume; setScreenOrientationLock uses the result to map
                    // the current rotation to a fixed orientation.
                    PageOrientation po = new PageOrientation();
                    naturalOrientationIsLandscape = po.getNaturalOrientationIsLandscape();

                    // The container is found by a fixed id, and getScreenResolution finds the GL
                    // view inside it by a neighbouring id. Clipping starts off here and is turned
                    // on when generateSystemMenu adds the icon.
                    mRelativeLayout = (RelativeLayout)findViewById(119933);
                    mRelativeLayout.setClipChildren(false);

                    Intent intent = getIntent();
                    String resourceType = intent.getStringExtra("mgl__resource_type");
                    String bookPath = intent.getStringExtra("mgl__book_root_path");
                    // Replaces the true that onResume set before the task with the real launch
                    // extra; a missing extra reads as false.
                    isLaunchedFromOutside = intent.getBooleanExtra("mgl__is_launched_from_outside", false);

                    //System Menu Generate
                    if (isLaunchedFromOutside) {
                        // setDefaultValues must run before densityDpi is read, because
                        // mDisplayMetrics is null until its first call.
                        setDefaultValues();
                        if (mDisplayMetrics.densityDpi == 240) {
                            menuiconSize = 66;
                        } else if (mDisplayMetrics.densityDpi == 320 || mDisplayMetrics.densityDpi == 480) {
                            menuiconSize = 88;
                        } else {
                            menuiconSize = 44;
                        }

                        // The icon, and the menu if it is open, stay from an earlier resume.
                        if (findViewById(20) == null) {
                            systemMenuAppear = false;
                            generateSystemMenu();
                        }
                    }
                    // The intent must carry mgl__resource_type, since equalsIgnoreCase is called
                    // on it. For ZIP the zip path is put in front of the book path with no
                    // separator added, so a zip path of "/data/x/" and a book path of "book" give
                    // "/data/x/book".
                    if(resourceType.equalsIgnoreCase("ZIP"))
                    {
                        Log.d("bookPath1 : ", bookPath);
                        String zpath = intent.getStringExtra("mgl__book_zip_path");
                        bookPath = zpath+  bookPath;
                        Log.d("bookPath2 : ", bookPath);
                    }

                    setBookPath(bookPath);
                    // Built only once; me is already this activity, because onResume sets it
                    // before it executes the task.
                    if( mLongSoundEffectPlayer == null ) {
                        mLongSoundEffectPlayer = new FlyingCatLongSoundEffects(null, me);
                    }
                    // Both handlers are made again on every resume, and the static video methods
                    // send to the newest ones.
                    mHandler = generateUIHandler();
                    mVideoHandler = videoCleanHandler();
                }
            });
            return null;
        }

        //For force dismiss dialog
        public void dismissDialogView() {
            try {
                if (Dialog.isShowing())
                {
                    Dialog.dismiss();
                }
            } catch (Exception e) {

            }
        }
    }

    //Make system menu
    public void setDefaultValues() {
        mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        Log.d("DefaultValue : ", mDisplayMetrics.densityDpi +", "+mDisplayMetrics.widthPixels+", "+mDisplayMetrics.heightPixels);

    }

    /**
     * Adds the menu icon (id 20) to the root container and handles touches on it. Moving the
     * finger at least 100 ms after touching down drags the icon. A release within 100 ms of the
     * down opens the full-screen menu (id 10). Any later release snaps the icon to the nearest
     * screen corner with a 500 ms animation.
     */
    protected void generateSystemMenu() {
        final ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.btn_s_callmenu_normal);
        imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Setup checks for this id so that it never adds a second icon, and the ADD_VIDEO handling
        // raises views with this id above videos.
        imageView.setId(20);
        imageView.bringToFront();
        setDefaultValues();
        mRelativeLayout.addView(imageView);
        mRelativeLayout.setClipChildren(true);
        mRelativeLayout.setClipToPadding(true);
        mRelativeLayout.setClickable(false);
        imageView.setScaleType(ScaleType.MATRIX);
        imageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the menu is open or an animation is running, every event is ignored but
                // still consumed, because the listener returns true either way.
                if (systemMenuAppear == false && isSystemMenuAnimating == false) {
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:

                            // Only the time is used; the coordinates are logged and nothing more.
                            mTouchStartTime = Calendar.getInstance().getTimeInMillis();
                            Log.d("Touched","Touch Down " + mTouchStartTime);
                            int x_cord = (int)event.getRawX();
                            int y_cord = (int)event.getRawY();
                            Log.d("Touched","Touch down x = "+x_cord+"y = "+y_cord);

                            break;

                        case MotionEvent.ACTION_MOVE:

                            long cur_time = Calendar.getInstance().getTimeInMillis();

                            // Moves in the first 100 ms after the down are ignored. After that the
                            // icon's top-left follows the finger, offset by menuiconSize: a finger
                            // at raw (300, 500) with menuiconSize 88 gives margins (212, 412).
                            if ((cur_time - mTouchStartTime) >= 100) {
                                int x_cord_move = (int)event.getRawX();
                                int y_cord_move = (int)event.getRawY();
                                RelativeLayout.LayoutParams margin = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
                                margin.setMargins(x_cord_move - menuiconSize, y_cord_move - menuiconSize, 0, 0);
                                imageView.setLayoutParams(margin);
                                Log.d("Touched","Touch move x = "+x_cord_move+"y = "+y_cord_move);
                            }

                            break;

                        case MotionEvent.ACTION_UP:

                            setDefaultValues();
                            long cur_time_for_up = Calendar.getInstance().getTimeInMillis();
                            Log.d("Touched", "Touch Up "+cur_time_for_up);

                            int x_cord_final = (int)event.getRawX();
                            int y_cord_final = (int)event.getRawY();
                            Log.d("Touched", "Touch Up x = "+x_cord_final+"y = "+y_cord_final);

                            // The time is measured from the down, so a long press without any
                            // movement still counts as a drag and snaps to a corner. The break
                            // inside this branch leaves the switch before the snapping code runs.
                            if((cur_time_for_up - mTouchStartTime) < 100) {
                                RelativeLayout systemmenu = (RelativeLayout) LayoutInflater.from(FlyingCatViewerX.this).inflate(R.layout.system_menu, null);
                                RelativeLayout.LayoutParams layout_description = new RelativeLayout.LayoutParams(mDisplayMetrics.widthPixels,mDisplayMetrics.heightPixels);
                                systemmenu.setLayoutParams(layout_description);
                                // Id 10 marks the open menu; the ADD_VIDEO handling raises it
                                // above videos, just as it raises the icon.
                                systemmenu.setId(10);
                                mRelativeLayout.addView(systemmenu);
                                systemMenuAppear = true;
                                break;
                            }
                            imageView.bringToFront();
                            // The layout is reset to zero margins, so the icon sits at the
                            // top-left. The animation below therefore starts from the drop point,
                            // relative to that top-left spot, and moves toward the chosen corner.
                            imageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
                            RelativeLayout.LayoutParams margin = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
                            margin.setMargins(0, 0, 0, 0);
                            imageView.setLayoutParams(margin);

                            /********* 1:left-top 2:right-top  3:left-bottom  4:right-bottom ********/
                            if (x_cord_final <= (mDisplayMetrics.widthPixels/2) && y_cord_final <= (mDisplayMetrics.heightPixels/2)) {
                                Log.d("Touch up", "1");
                                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, (float)(x_cord_final - menuiconSize)/screenWidth,Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, (float)(y_cord_final - menuiconSize)/screenHeight,Animation.RELATIVE_TO_PARENT,0.0f);
                                translateAnimation.setDuration(500);
                                translateAnimation.setInterpolator(new DecelerateInterpolator());
                                translateAnimation.setAnimationListener(new MenuAnimationListener(imageView, 1));
                                imageView.startAnimation(translateAnimation);
                            }
                            else if (x_cord_final > (mDisplayMetrics.widthPixels/2) && y_cord_final <= (mDisplayMetrics.heightPixels/2)) {
                                Log.d("Touch up", "2");
                                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, (float)(x_cord_final - menuiconSize)/screenWidth,Animation.RELATIVE_TO_PARENT, (float)(screenWidth - menuiconSize)/screenWidth, Animation.RELATIVE_TO_PARENT, (float)(y_cord_final - menuiconSize)/screenHeight,Animation.RELATIVE_TO_PARENT,0.0f);
                                translateAnimation.setDuration(500);
                                translateAnimation.setInterpolator(new DecelerateInterpolator());
                                translateAnimation.setAnimationListener(new MenuAnimationListener(imageView, 2));
                                imageView.startAnimation(translateAnimation);
                            }
                            else if (x_cord_final <= (mDisplayMetrics.widthPixels/2) && y_cord_final > (mDisplayMetrics.heightPixels/2)) {
                                Log.d("Touch up", "3");
                                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, (float)(x_cord_final - menuiconSize)/screenWidth,Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, (float)(y_cord_final - menuiconSize)/screenHeight,Animation.RELATIVE_TO_PARENT,(float)(screenHeight - menuiconSize)/screenHeight);
                                translateAnimation.setDuration(500);
                                translateAnimation.setInterpolator(new DecelerateInterpolator());
                                translateAnimation.setAnimationListener(new MenuAnimationListener(imageView, 3));
                                imageView.startAnimation(translateAnimation);
                            }
                            else {
                                Log.d("Touch up", "4 " + ", " + mDisplayMetrics.widthPixels +", "+screenHeight+", "+y_cord_final/mDisplayMetrics.heightPixels+", "+((mDisplayMetrics.heightPixels - y_cord_final)/mDisplayMetrics.heightPixels));
                                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, (float)(x_cord_final - menuiconSize)/screenWidth,Animation.RELATIVE_TO_PARENT, (float)(screenWidth - menuiconSize)/screenWidth, Animation.RELATIVE_TO_PARENT, (float)(y_cord_final - menuiconSize)/screenHeight,Animation.RELATIVE_TO_PARENT, (float)(screenHeight - menuiconSize)/screenHeight);
                                translateAnimation.setDuration(500);
                                translateAnimation.setInterpolator(new DecelerateInterpolator());
                                translateAnimation.setAnimationListener(new MenuAnimationListener(imageView, 4));
                                imageView.startAnimation(translateAnimation);
                            }

                            break;


                    }
                }
                return true;
            }
        });
    }

    /**
     * A TranslateAnimation moves only the drawing, not the layout. This listener blocks touches
     * while the animation runs and, when it ends, gives the icon real margins for the corner the
     * touch handler chose (1 to 4).
     */
    private class MenuAnimationListener implements Animation.AnimationListener {

        int position;
        ImageView imageView;
        MenuAnimationListener(ImageView imageView, int position) {
            this.imageView = imageView;
            this.position = position;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            isSystemMenuAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The finished animation transform is cleared first, so it is not added on top of the
            // new margins.
            imageView.clearAnimation();
            imageView.setPadding(0,0,0,0);
            imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            switch (position) {
                case 1:
                    //left top
                    RelativeLayout.LayoutParams margin_1 = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
                    margin_1.setMargins(0, 0, 0, 0);
                    imageView.setLayoutParams(margin_1);
                    break;
                case 2:
                    //right top
                    RelativeLayout.LayoutParams margin_2 = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
                    // The right-hand corners use widthPixels less menuiconSize, so a
                    // 1080-pixel-wide display with an icon size of 88 gives a left margin of 992.
                    margin_2.setMargins(mDisplayMetrics.widthPixels - menuiconSize, 0, 0, 0);
                    imageView.setLayoutParams(margin_2);
                    break;
                case 3:
                    //left bottom
                    RelativeLayout.LayoutParams margin_3 = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
                    margin_3.setMargins(0, mDisplayMetrics.heightPixels - menuiconSize, 0, 0);
                    imageView.setLayoutParams(margin_3);
                    break;
                case 4:
                    //right bottom
                    RelativeLayout.LayoutParams margin_4 = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
                    margin_4.setMargins((mDisplayMetrics.widthPixels - menuiconSize), mDisplayMetrics.heightPixels - menuiconSize, 0, 0);
                    imageView.setLayoutParams(margin_4);
                    break;
            }
            isSystemMenuAnimating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }



    /**
     * view is only used when the menu is shown. The EXIT_VIEWERX receiver passes null, and the
     * viewer then exits with the menu left as it is.
     */
    public void exitBook(View view) {
        // removeAllViews empties the menu layout two levels above the pressed button; the emptied
        // layout itself stays in the container.
        if (systemMenuAppear && view != null) {
            ((RelativeLayout)((LinearLayout)view.getParent()).getParent()).removeAllViews();
            FlyingCatViewerHelper.exitBook();
            systemMenuAppear = false;
        } else {
            FlyingCatViewerHelper.exitBook();
        }
    }

    /**
     * Acts only while the menu is open: it empties the menu the same way exitBook does, then asks
     * the helper to go to the first page.
     */
    public void homeBook(View view) {
        if (systemMenuAppear) {
            ((RelativeLayout)((LinearLayout)view.getParent()).getParent()).removeAllViews();
            FlyingCatViewerHelper.goFirstPage();
            systemMenuAppear = false;
        }

    }

    /**
     * Only closes the open menu; the book keeps its current page.
     */
    public void resumeBook(View view) {
        if (systemMenuAppear) {
            ((RelativeLayout)((LinearLayout)view.getParent()).getParent()).removeAllViews();
            systemMenuAppear = false;
        }
    }

    /**
     * Does nothing unless the static useZipFile field is true; this reads the field, not the
     * useZipFile() method of the same name. A directory has its children deleted first and is then
     * deleted itself, since File.delete does not remove a directory that still has entries.
     */
    public static void deleteRecursive(String filename) {
        if(useZipFile == false) {
            return;
        }
        String path = filename;
        Log.d("Delete File Name : ", path);

        File fileOrDirectory = new File(path);
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                String[] files = fileOrDirectory.list();
                for (int i = 0; i < files.length; i++) {
                    deleteRecursive(path + "/" + files[i]);
                }
                fileOrDirectory.delete();
            } else {
                fileOrDirectory.delete();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
	protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

	@Override
	protected void onResume() {
        Log.d(TAG, "onResume");
		super.onResume();
        // Set before the task is executed, because the setup Runnable and the static methods it
        // enables use me.
        me = this;

        isLaunchedFromOutside = true;
        // A new task is made on every resume because an AsyncTask instance can be executed only
        // once.
        loadBookTask = new performBackgroundTask();
        loadBookTask.execute(new Void[]{});


        // Registered once, on the first resume; onDestroy unregisters it.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // The flag is set before exitBook so that exit(), when it runs, reports
                    // RESULT_CANCELED rather than RESULT_OK.
                    mNeedToRestart = true;
                    exitBook(null);
                }
            };
            registerReceiver(mReceiver, new IntentFilter("EXIT_VIEWERX"));
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the one-time registration in onResume.
        unregisterReceiver(mReceiver);
	}

	/**
	 * Logs under the class TAG in the form "[ tag ] message".
	 */
	public static void printDebugLog(String tag, String message) {
		Log.d(TAG, "[ " + tag + " ] " + message);
	}

    /**
     * Can be called from any thread: it only packs the arguments into a Bundle and sends
     * MSG_PLAY_VIDEO. The player and its view are created when the main-looper handler gets the
     * message. mHandler must already have been created by setup.
     */
    public static void readyForPlayVideo( final String path, final int x, final int y, final int width, final int height, final boolean autoPlay, final boolean showControls ) {
        Log.d(TAG, "readyForPlayVideo : "+path+" ("+Integer.toString(x)+","+Integer.toString(y)+") ("+Integer.toString(width)+","+Integer.toString(height)+")");
        if( autoPlay ) {
            Log.d(TAG, "readyForPlayVideo : autoPlay");
        }
        if( showControls ) {
            Log.d(TAG, "readyForPlayVideo : showControls");
        }

        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("path", path);
        b.putInt( "x", x );
        b.putInt( "y", y );
        b.putInt( "width", width );
        b.putInt( "height", height );
        b.putInt( "viewid", VIDEO_VIEW_ID++ );
        b.putBoolean( "autoplay", autoPlay );
        b.putBoolean( "showControls", showControls );
        msg.setData(b);
        msg.what = MSG_PLAY_VIDEO;
        mHandler.sendMessage(msg);


    }

    /**
     * The players on the current page. The PLAY handling creates it on first use and the CLEAN
     * handling swaps in a fresh list; the handler and the button callbacks below all use it on the
     * UI thread.
     */
    private ArrayList<FlyingCatMediaPlayer> mVideoList;

    /**
     * Asks the UI handler to raise an already-added video view and then the menu above it.
     */
    public static void addVideoView() {
        Log.d(TAG, "add video view");

        Message msg = new Message();
        msg.what = MSG_ADD_VIDEO;
        mHandler.sendMessage(msg);
    }

    /**
     * The UI handler passes the current players to the clean handler one second later; see
     * MSG_CLEAN_VIDEO below.
     */
    public static void cleanVideoView() {
        Log.d(TAG, "clean video view");
        Message msg = new Message();
        msg.what = MSG_CLEAN_VIDEO;
        mHandler.sendMessage(msg);
    }

    /**
     * The pause and resume messages work as a pair: pause stores each player's position, and
     * resume seeks back to it.
     */
    public static void pauseVideoView() {
        Log.d(TAG, "pause video view");
        Message msg = new Message();
        msg.what = MSG_PAUSE_VIDEO;
        mHandler.sendMessage(msg);
    }

    public static void resumeVideoView() {
        Log.d(TAG, "resume video view");
        Message msg = new Message();
        msg.what = MSG_RESUME_VIDEO;
        mHandler.sendMessage(msg);
    }

    /**
     * Uses the no-argument Handler constructor, so it is bound to the looper of the thread that
     * calls this; setup calls it from the UI thread. The message carries a list that the UI
     * handler has already detached. Each player in it is cleaned and its view removed from the
     * container, and the list is then emptied.
     */
    private Handler videoCleanHandler() {
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CLEAN_VIDEO:

                        Log.d("YLHAN", "remove video");
                        ArrayList<FlyingCatMediaPlayer> players = (ArrayList<FlyingCatMediaPlayer>) msg.obj;
                        for (FlyingCatMediaPlayer mmp : players) {
                            mmp.clean();
                            mRelativeLayout.removeView(mmp.getMediaPlayerView());
                        }
                        players.removeAll(players);

                        break;
                    default :
                        break;
                }
            }
        };
        return handler;
    }

    /**
     * Stay at -1 until getScreenResolution runs; the menu snap animation divides by them.
     */
    private static int screenWidth = -1;
    private static int screenHeight = -1;

    private static boolean naturalOrientationIsLandscape = false;
    
    private static boolean useZipFile = false;

    /**
     * The constants are the values getScreenOrientation returns. getNaturalOrientationIsLandscape
     * undoes the current rotation to find the device's natural shape. A display at ROTATION_90
     * that reports 1920x1080 is swapped to 1080x1920, so its natural orientation is portrait.
     * Equal width and height count as portrait.
     */
    public class PageOrientation {
        static final int PageOrientationUnknown = 0;
        static final int PageOrientationPortrait = 1;
        static final int PageOrientationPortraitUpsideDown = 2;
        static final int PageOrientationLandscapeLeft = 3;
        static final int PageOrientationLandscapeRight = 4;
        public boolean getNaturalOrientationIsLandscape() {
            Display display = getWindow().getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            int width = 0;
            int height = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    Log.i(TAG, "Rotation is: 0 or 180" );
                    width = display.getWidth();
                    height = display.getHeight();
                    break;
                case Surface.ROTATION_90:

                case Surface.ROTATION_270:
                    Log.i(TAG, "Rotation is: 90 or 270" );
                    width = display.getHeight();
                    height = display.getWidth();
                    break;
            }

            if (width > height) {
                Log.i(TAG, "Natural Orientation is landscape" );
                return true;
            }
            else {
                Log.i(TAG, "Natural Orientation is portrait" );
                return false;
            }
        }
    }

    /**
     * Bound to the main looper explicitly, so messages sent from any thread are handled on the UI
     * thread, where views may be added and moved.
     */
    private Handler generateUIHandler() {

        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_PLAY_VIDEO:

                        Log.d(TAG, "PLAY VIDEO");
                        // The descriptor comes from the expansion file manager for the given path.
                        // The player gets the whole message, whose bundle carries position, size,
                        // view id and flags.
                        String path = msg.getData().getString("path");
                        FlyingCatExpansionFileManager manager = FlyingCatExpansionFileManager.getInstance();
                        AssetFileDescriptor afd = manager.getAssetFileDescriptor(me, path);
                        FlyingCatMediaPlayer mmp = new FlyingCatMediaPlayer(me, msg, afd);

                        if (mVideoList == null) {
                            mVideoList = new ArrayList<FlyingCatMediaPlayer>();
                        }

                        mVideoList.add(mmp);
                        mRelativeLayout.addView(mmp.getMediaPlayerView());


                        break;

                    // Only the first player whose view is already in the container is raised, and
                    // the return then leaves handleMessage; the inner break only ends the search
                    // for a menu view. A player whose view is not found yet still causes a menu
                    // view to be raised before the next player is checked. For children [gl, icon,
                    // video], the video is raised first, then the icon, giving [gl, video, icon].
                    case MSG_ADD_VIDEO:
                        Log.d(TAG, "ADD VIDEO ");

                        if( mVideoList != null ) {
                            for (FlyingCatMediaPlayer mPlayer : mVideoList) {
                                for (int i = 0; i < mRelativeLayout.getChildCount(); i++) {
                                    View view = mRelativeLayout.getChildAt(i);
                                    if ( view == mPlayer.getMediaPlayerView() ) {
                                        mPlayer.getMediaPlayerView().bringToFront();

                                        int k;
                                        for (k = 0; k < mRelativeLayout.getChildCount(); k++) {
                                            // Stops at the first child with id 10 or 20, so when
                                            // both the icon and the menu are present only the one
                                            // that comes first in child order is raised.
                                            if (mRelativeLayout.getChildAt(k).getId() == 10 || mRelativeLayout.getChildAt(k).getId() == 20) {
                                                mRelativeLayout.getChildAt(k).bringToFront();
                                                break;
                                            }
                                        }
                                        return;
                                    }
                                }
                                int t;
                                for (t = 0; t < mRelativeLayout.getChildCount(); t++) {
                                    if (mRelativeLayout.getChildAt(t).getId() == 10 || mRelativeLayout.getChildAt(t).getId() == 20) {
                                        mRelativeLayout.getChildAt(t).bringToFront();
                                        break;
                                    }
                                }
                            }
                        }
                        break;

                    case MSG_CLEAN_VIDEO:

                        // Null when this activity instance has not played any video, in which case
                        // nothing is scheduled.
                        if( mVideoList != null ) {
                            Log.d(TAG, "number of video view : "+Integer.toString(mVideoList.size()));
                            Message m = new Message();
                            m.what = MSG_CLEAN_VIDEO;
                            // Cleaning is deferred by 1000 ms to the clean handler. It takes the
                            // players on the page now; a PLAY sent in between goes into a new list.
                            m.obj = mVideoList;
                            mVideoList = new ArrayList<FlyingCatMediaPlayer>();
                            mVideoHandler.sendMessageDelayed(m,1000);

                        } else {
                            Log.d("YLHAN","mVideoList is null");
                        }

                        break;

                    case MSG_PAUSE_VIDEO:

                        if( mVideoList != null ) {
                            Log.d(TAG, "pause number of video view : " + Integer.toString(mVideoList.size()));
                            for (FlyingCatMediaPlayer mPlayer : mVideoList) {
                                // The position is stored before pausing, and MSG_RESUME_VIDEO
                                // seeks back to it.
                                mPlayer.setPausedPosition(mPlayer.getCurrentPosition());
                                mPlayer.pause();
                            }
                        }
                        break;
                    case MSG_RESUME_VIDEO:

                        if( mVideoList != null ) {
                            Log.d(TAG, "resume number of video view : " + Integer.toString(mVideoList.size()));
                            for (FlyingCatMediaPlayer mPlayer : mVideoList) {
                                mPlayer.seekTo(mPlayer.getPausedPosition());
                                mPlayer.resume();
                            }
                        }
                        break;
                }
            }
        };
        return handler;
    }

    /**
     * Toggles every player separately, so the button's background ends up showing the state of the
     * last player in the list. mVideoList must already exist.
     */
    public void playVideo(View view) {
        Log.d("ViewerX","play and pause buttonClicked");
        for (FlyingCatMediaPlayer mPlayer : mVideoList) {
            if (mPlayer.isPlaying()) {
                Log.d("ViewerX","pauseVideo");
                mPlayer.pause();
                view.setBackgroundResource(R.drawable.playicon);
            } else {
                Log.d("ViewerX","playVideo");
                mPlayer.resume();
                view.setBackgroundResource(R.drawable.pauseicon);
            }
        }
    }

    /**
     * Rewinds every player on the page to the start and plays it, whatever its current state.
     */
    public void goBackVideo(View view) {
        Log.d("ViewerX","go back buttonClicked");
        for (FlyingCatMediaPlayer mPlayer : mVideoList) {
            Log.d("ViewerX","go back to start");
            mPlayer.seekTo(0);
            mPlayer.start();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("ViewerX", "onWindowFocusChanged");
        if( !hasFocus ) {
            Log.d("ViewerX", "Don't have Focus");
        }
    }

    /**
     * This and the sound methods below pass straight through to the long-sound player created
     * during setup.
     */
    public static float getSoundFileDuration(String path) {
        Log.d("getSoundFileDuration", path );
        return mLongSoundEffectPlayer.getSoundFileDuration(path);
    }

    public static boolean isLongSoundEffect( String filePath ) {
        return mLongSoundEffectPlayer.isLongSoundEffect( filePath );
    }

    public static void playLongSoundEffect( String filePath ) {
        mLongSoundEffectPlayer.playLongSoundEffect( filePath );
    }

    public static void playLongSoundEffectLoop( String filePath ) {
        mLongSoundEffectPlayer.playLongSoundEffectLoop( filePath );
    }

    public static void unloadAllLongSoundEffects() {
        mLongSoundEffectPlayer.unloadAllLongSoundEffects();
    }

    public static void pauseAllLongSoundEffects() {
        mLongSoundEffectPlayer.pauseAllLongSoundEffects();
    }

    public static void resumeAllLongSoundEffects() {
        mLongSoundEffectPlayer.resumeAllLongSoundEffects();
    }

    public static void stopLongSoundEffect(String filePath) {
        mLongSoundEffectPlayer.stopLongSoundEffect(filePath);
    }

    /**
     * Closes the dialog of the task started by the latest onResume; loadBookTask must already be
     * set.
     */
    public static void finishedBookLaunching() {
        // if dialog showing
        if (loadBookTask.Dialog.isShowing()) {
            loadBookTask.Dialog.dismiss();
        }
    }

    /**
     * The sensor variants still allow a 180-degree turn within the chosen family. The flag is
     * stored so that unlocking can restore the same family.
     */
    public static void setScreenOrientation(boolean orientation) {
        mIsLandscape = orientation;

        if( orientation == true ) {
            me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            Log.d(TAG, "setScreenOrientation : Landscape mode");
        } else {
            me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            Log.d(TAG, "setScreenOrientation : Portrait mode");
        }
    }

    /**
     * Locking fixes the current rotation. Rotation is counted from the natural orientation, so the
     * same value maps differently: ROTATION_90 becomes LANDSCAPE on a natural-portrait device and
     * REVERSE_PORTRAIT on a natural-landscape one. Unlocking returns to the sensor mode chosen by
     * the last setScreenOrientation call.
     */
    public static void setScreenOrientationLock(boolean isLocked) {
        if( isLocked == true ) {

            Display display = ((WindowManager) me.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = display.getRotation();

            Log.d(TAG,"lock current rotation : "+rotation);

            if( naturalOrientationIsLandscape == true ) {
                switch (rotation) {
                    case Surface.ROTATION_0:
                        me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_90:
                        me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_180:
                        me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    case Surface.ROTATION_270:
                        me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                }
            } else {
                switch (rotation) {
                    case Surface.ROTATION_0:
                        me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case Surface.ROTATION_90:
                        me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_180:
                        me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_270:
                        me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                }
            }
        } else {
            if( mIsLandscape ) {
                me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    /**
     * Maps the display rotation to the PageOrientation codes, taking ROTATION_0 as portrait
     * whatever the device's natural shape; any other value leaves PageOrientationUnknown (0).
     */
    public static int getScreenOrientation() {
        Log.d(TAG, "getScreenOrientation");
        int orientation = PageOrientation.PageOrientationUnknown;
        Display display = me.getWindowManager().getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                orientation = PageOrientation.PageOrientationPortrait;
                break;
            case Surface.ROTATION_90:
                orientation = PageOrientation.PageOrientationLandscapeLeft;
                break;
            case Surface.ROTATION_180:
                orientation = PageOrientation.PageOrientationPortraitUpsideDown;
                break;
            case Surface.ROTATION_270:
                orientation = PageOrientation.PageOrientationLandscapeRight;
                break;
        }
        return orientation;
    }

    /**
     * Uses the GL view's size unless its shape disagrees with the requested orientation, and in
     * that case falls back to the display size. With landscape requested and a 1080x1920 GL view,
     * width < height, so the display is used. The result is stored in screenWidth and screenHeight
     * and returned as "width,height", for example "1920,1080".
     */
    public static String getScreenResolution() {
        Cocos2dxGLSurfaceView glView = (Cocos2dxGLSurfaceView)mRelativeLayout.findViewById(119934);
        Display display = me.getWindowManager().getDefaultDisplay();

        if( mIsLandscape ) {
            if( glView.getWidth() < glView.getHeight() ) {
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            } else {
                screenWidth = glView.getWidth();
                screenHeight = glView.getHeight();
            }
        } else {
            if( glView.getWidth() > glView.getHeight() ) {
                screenWidth  = display.getWidth();
                screenHeight  = display.getHeight();
            } else {
                screenWidth = glView.getWidth();
                screenHeight  = glView.getHeight();
            }
        }
        String screenResolution = Integer.toString(screenWidth)+","+Integer.toString(screenHeight);
        Log.d(TAG, "getScreenResolution : " + screenResolution);
        return screenResolution;
    }

    /**
     * Starts an ACTION_VIEW intent for the parsed URI from the current activity.
     */
    public static void openURL(String URL){
        Intent i = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(URL));

        Log.d(TAG, "openURL ::" + URL);
        me.startActivity(i);
    }

    /**
     * Inserts a MediaStore row whose DATA column points at imagePath, with imageName as the title
     * and a PNG MIME type; no image bytes are written here.
     */
    public static void saveToGallery(String imagePath, String imageName) {
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.Images.Media.TITLE, imageName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put( MediaStore.Images.ImageColumns.DATA, imagePath );
        me.getBaseContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static boolean hasDownloadedExpansionFile() {
        FlyingCatExpansionFileManager manager = FlyingCatExpansionFileManager.getInstance();
        Log.d(TAG, "hasDownloaedExpansionFiles() : " + manager.getHasExpansionFile());
        return manager.getHasExpansionFile();
    }

    /**
     * Compares the expansion manager's resource type with "ZIP", ignoring case.
     */
    public static boolean useZipFile() {
        FlyingCatExpansionFileManager manager = FlyingCatExpansionFileManager.getInstance();
        return manager.getResourceType().equalsIgnoreCase("ZIP");
    }

    /**
     * A null or empty path falls back to the path_name string resource.
     */
    private void setBookPath(String path) {
        if( path != null && path.length() != 0 ) {
            mPathString = path;
        } else {
            mPathString = me.getString(R.string.path_name);
        }
    }

    public static String getBookPath() {
        Log.d(TAG, "getBookPath() : " + mPathString);
        return mPathString;
    }

    public static String getExternalStoragePath() {
        Log.d(TAG, "getExternalStoragePath() : "+ Environment.getExternalStorageDirectory().toString());
        String externalPath = Environment.getExternalStorageDirectory().toString();
        return externalPath;
    }

    /**
     * A missing directory is created first, so the method returns -1 only when the directory is
     * missing and mkdirs fails, and 0 for a directory it has just created. Subdirectories count as
     * entries.
     */
    public static int numberOfFilesInDirectory( String path ) {
        File storagePath = new File(path);
        if (!storagePath.exists() && !storagePath.mkdirs()) {
            return -1;
        } else {
            String[] listFiles = storagePath.list();
            return listFiles.length;
        }
    }

    /**
     * Runs in this order: optionally delete the book copy, set the result, finish the activity,
     * end the engine, then end the process.
     */
    public static void exit() {
        Log.d(TAG, "called exit()");
        if( useZipFile ) {
            deleteRecursive(mPathString);
        }
        // RESULT_CANCELED only after an EXIT_VIEWERX broadcast; a normal exit gives RESULT_OK. Both
        // are handed on before the engine ends the process.
        if(mNeedToRestart) {
            me.setResult(RESULT_CANCELED);
        } else {
            me.setResult(RESULT_OK);
        }

        me.finish();

        Cocos2dxHelper.end();

        Cocos2dxHelper.terminateProcess();
    }

    /**
     * Shared between startBlowListening, the timer ticks and cleanAudio; the ticks and cleanAudio
     * read and clear them under the class lock.
     */
    private static MediaRecorder recorder = null;
    private static Timer timer = null;

    /**
     * On the two model names checked here nothing is created, so recorder and timer stay null and
     * cleanAudio has nothing to stop. Otherwise the RecorderTask constructor sets up and starts
     * the recorder on this thread, and the timer then ticks every 500 ms starting at once.
     */
    public static void startBlowListening() {
        Log.d(TAG, "start blow listening "+Build.DEVICE + " " +Build.PRODUCT+ " " +Build.MODEL + " " +Build.MANUFACTURER);
        if( Build.MODEL.equals("Kindle Fire") || Build.MODEL.equals("KFOT") ) {
        } else {
            recorder = new MediaRecorder();
            timer = new Timer();
            timer.scheduleAtFixedRate(new RecorderTask(), 0, 500);
        }
    }

    public static synchronized void cleanAudio() {
        Log.d(TAG, "clean audio");
        // The timer is cancelled before the recorder is released, and a tick already running holds
        // the same lock, so no tick reads amplitude from a released recorder.
        if ( timer != null ) {
            timer.cancel();
            timer = null;
        }

        // The recorder is stopped before it is released, and the field is cleared so that later
        // ticks and calls see no recorder.
        if ( recorder != null ) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    private static class RecorderTask extends TimerTask {

        /**
         * The recorder is set up and started on the thread that calls startBlowListening(), before
         * the first tick. If prepare() or start() fails, the failure is logged and the recorder is
         * released, so the ticks find none and detect nothing.
         */
        public RecorderTask() {
            recorder.setAudioSource( MediaRecorder.AudioSource.MIC );
            recorder.setOutputFormat( MediaRecorder.OutputFormat.THREE_GPP );
            recorder.setAudioEncoder( MediaRecorder.AudioEncoder.AMR_NB );
            // Output goes to /dev/null, so no audio is kept; the recorder is only read for its
            // amplitude.
            recorder.setOutputFile( "/dev/null" );
            try {
                recorder.prepare();
                recorder.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                recorder.release();
                recorder = null;
            } catch (IOException e) {
                e.printStackTrace();
                recorder.release();
                recorder = null;
            }
        }
        @Override 
        public void run() {
            synchronized (FlyingCatViewerX.class) {
                // getMaxAmplitude reports the peak since its previous call, so each tick looks at
                // roughly the last 500 ms, and a blow is reported for any peak above 16000.
                if ( recorder != null && recorder.getMaxAmplitude() > 16000 ) { // you can change this number to adapt the sensitivity.
                    FlyingCatViewerHelper.detectedBlow();
                }
            }
        }
    }

    /**
     * Reads the whole file as text and parses it as one JSON object. Returns null when the file
     * cannot be opened or the text is not valid JSON.
     */
    public static JSONObject getMetaData(String metaDataPath)
    {
        File contentfile = new File(metaDataPath);

        FileInputStream fis;
        try
        {
            fis = new FileInputStream(contentfile);
            InputStreamReader isr = new InputStreamReader(fis);

            try
            {
                return new JSONObject(getStringFromInputStream(isr));
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Joins all lines with their line breaks dropped. Closing the BufferedReader also closes the
     * reader and stream beneath it. A read error is logged and whatever was read before it is
     * returned.
     */
    private static String getStringFromInputStream(InputStreamReader is) {

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {

            br = new BufferedReader(is);
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Logs the whole file content under the TEST tag before returning it.
        Log.d("TEST", sb.toString());
        return sb.toString();

    }
}
