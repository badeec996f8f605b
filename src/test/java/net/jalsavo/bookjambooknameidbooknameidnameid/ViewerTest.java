/*
 * Robolectric tests for how books reach FlyingCatViewerX. They cover FlyingCatLauncher's routing
 * of intent extras, the book path, the loading dialog from the library, the corner icon and its
 * menu, orientation and screen calls, and the engine's utility calls. The helpers chain: launch
 * runs the launcher and returns the intent it started, open feeds that intent to the viewer, and
 * tapMenu taps the icon (id 20) to open the menu inside the frame (id 119933). Viewers kept in the
 * controller field are torn down by the After method, and each test starts with the static restart
 * flag cleared.
 */
package net.jalsavo.bookjambooknameidbooknameidnameid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.jalsavo.bookjamstorybook.MainActivity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The launcher, the viewer opening, its system menu. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ActivityController<FlyingCatViewerX> controller;

    @Before
    public void freshProcess() throws Exception {
        // Cleared with reflection because the flag is static, and a value left by an earlier
        // test's viewer would otherwise reach this one.
        Field restart = FlyingCatViewerX.class.getDeclaredField("mNeedToRestart");
        restart.setAccessible(true);
        restart.setBoolean(null, false);
    }

    @After
    public void tearDown() {
        // Some tests destroy the viewer themselves, and the isDestroyed check keeps it from being
        // destroyed twice.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What FlyingCatLauncher starts for this intent. */
    public static Intent launch(Intent intent) {
        // The launcher is expected to finish during create. The intent it started is what the
        // caller gets back.
        ActivityController<FlyingCatLauncher> launcher = Robolectric.buildActivity(FlyingCatLauncher.class, intent).create();
        assertTrue(launcher.get().isFinishing());
        return shadowOf(launcher.get()).getNextStartedActivity();
    }

    /** The viewer, opened from the library with this book folder. */
    static ActivityController<FlyingCatViewerX> open(String bookPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlyingCatLauncher.class);
        intent.putExtra("mgl__book_root_path", bookPath);
        // setup runs create, start and resume and makes the viewer visible. The looper is drained
        // afterwards so that startup work posted to it has run.
        ActivityController<FlyingCatViewerX> viewer = Robolectric.buildActivity(FlyingCatViewerX.class, launch(intent)).setup();
        idle();
        return viewer;
    }

    /** The viewer as a launch from outside the app opens it (the MGB route's intent). */
    ActivityController<FlyingCatViewerX> openFromOutside() {
        // Addresses the viewer directly, without the launcher, flagged as launched from outside
        // with a LOCAL book at /books/mgb/book/.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlyingCatViewerX.class);
        intent.putExtra("mgl__is_launched_from_outside", true);
        intent.putExtra("mgl__resource_type", Constants.RESOURCE_TYPE_LOCAL);
        intent.putExtra("mgl__book_root_path", "/books/mgb/book/");
        controller = Robolectric.buildActivity(FlyingCatViewerX.class, intent).setup();
        idle();
        return controller;
    }

    @Test
    public void launcherRoutesLocalBooksToTheViewer() {
        // With a path, the launcher passes it on unchanged, sets the type to LOCAL and marks the
        // launch as coming from outside.
        Intent withPath = launch(new Intent(RuntimeEnvironment.getApplication(), FlyingCatLauncher.class)
                .putExtra("mgl__book_root_path", "/books/a/"));
        assertEquals(FlyingCatViewerX.class.getName(), withPath.getComponent().getClassName());
        assertEquals("/books/a/", withPath.getStringExtra("mgl__book_root_path"));
        assertEquals("LOCAL", withPath.getStringExtra("mgl__resource_type"));
        assertTrue(withPath.getBooleanExtra("mgl__is_launched_from_outside", false));

        // Without a path, the viewer gets the default book/ with the outside flag false, and the
        // manager's type is left as LOCAL.
        Intent without = launch(new Intent(RuntimeEnvironment.getApplication(), FlyingCatLauncher.class));
        assertEquals("book/", without.getStringExtra("mgl__book_root_path"));
        assertFalse(without.getBooleanExtra("mgl__is_launched_from_outside", true));
        assertEquals("LOCAL", net.jalsavo.helper.FlyingCatExpansionFileManager.getInstance().getResourceType());
    }

    @Test
    public void viewerGivesTheEngineTheBookPath() {
        controller = open("/books/a/");
        assertEquals("/books/a/", FlyingCatViewerX.getBookPath());
        controller.pause().stop().destroy();

        // An empty book path extra falls back to book/, the same default the launcher uses.
        controller = Robolectric.buildActivity(FlyingCatViewerX.class, new Intent(RuntimeEnvironment.getApplication(),
                FlyingCatViewerX.class).putExtra("mgl__resource_type", "LOCAL").putExtra("mgl__book_root_path", "")).setup();
        idle();
        assertEquals("book/", FlyingCatViewerX.getBookPath());
    }

    @Test
    public void libraryBookShowsLoadingThenTheMenuWhoseExitWorks() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Tab 1 lists books. Clicking row 1 makes MainActivity start the launcher, and launch
        // returns the intent the launcher then starts.
        main.get().getSupportActionBar().getTabAt(1).select();
        idle();
        ListView list = (ListView) main.get().findViewById(net.jalsavo.bookjamstorybook.R.id.books_listview);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Intent intent = launch(shadowOf(main.get()).getNextStartedActivity());
        main.pause().stop().destroy();
        List<Runnable> background = new ArrayList<Runnable>();
        // Async tasks are held in a list instead of being run, so the loading dialog can be seen
        // while the book is still launching.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        controller = Robolectric.buildActivity(FlyingCatViewerX.class, intent).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertNotNull(loading.findViewById(android.R.id.content));
        // The engine's finishedBookLaunching hides the dialog. Only then are the held tasks run
        // and the looper drained, after which the icon exists and the book path is tip1firebook/.
        FlyingCatViewerX.finishedBookLaunching();
        assertFalse(loading.isShowing());
        for (Runnable r : background) {
            r.run();
        }
        idle();
        ImageView icon = (ImageView) controller.get().findViewById(20);
        assertNotNull(icon);
        assertEquals("tip1firebook/", FlyingCatViewerX.getBookPath());
        tapMenu().findViewById(R.id.system_exit_book).performClick();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. x and y are relative to the view that receives
        // the event.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    RelativeLayout tapMenu() {
        View icon = controller.get().findViewById(20);
        // A down and an up at the same spot with no delay count as a tap. The menu, id 10, is then
        // the frame's last child.
        touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        touch(icon, MotionEvent.ACTION_UP, 10, 10);
        RelativeLayout frame = (RelativeLayout) controller.get().findViewById(119933);
        RelativeLayout menu = (RelativeLayout) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(10, menu.getId());
        return menu;
    }

    @Test
    public void quickTapOpensTheSystemMenuWhoseButtonsWork() {
        openFromOutside();
        RelativeLayout menu = tapMenu();
        Button resume = (Button) menu.findViewById(R.id.system_resume_book);
        assertEquals("Resume", resume.getText().toString());
        assertEquals("Home", ((Button) menu.findViewById(R.id.system_home_book)).getText().toString());
        assertEquals("Exit", ((Button) menu.findViewById(R.id.system_exit_book)).getText().toString());
        resume.performClick();
        // Resume empties the menu rather than removing it, so its child count falls to 0.
        assertEquals(0, menu.getChildCount());

        // Home is observed through the game.goFirstPage system property, a counter that one press
        // raises by exactly 1.
        int home = Integer.parseInt(System.getProperty("game.goFirstPage", "0"));
        menu = tapMenu();
        menu.findViewById(R.id.system_home_book).performClick();
        assertEquals(0, menu.getChildCount());
        assertEquals(home + 1, Integer.parseInt(System.getProperty("game.goFirstPage")));

        menu = tapMenu();
        menu.findViewById(R.id.system_exit_book).performClick();
        assertEquals(0, menu.getChildCount());
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void resumesKeepOneIconAndOneReceiverAndTheExitBroadcastClosesAnOpenMenu() {
        openFromOutside();
        // A pause and resume must not add a second icon (id 20) to the frame or a second
        // EXIT_VIEWERX receiver.
        controller.pause().resume();
        idle();
        RelativeLayout frame = (RelativeLayout) controller.get().findViewById(119933);
        int icons = 0;
        for (int i = 0; i < frame.getChildCount(); i++) {
            icons += frame.getChildAt(i).getId() == 20 ? 1 : 0;
        }
        assertEquals(1, icons);
        int receivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            receivers += w.getIntentFilter().hasAction("EXIT_VIEWERX") ? 1 : 0;
        }
        assertEquals(1, receivers);

        tapMenu();
        // With the menu open, the EXIT_VIEWERX broadcast finishes the viewer with RESULT_CANCELED,
        // unlike the menu's Exit, which gives RESULT_OK.
        controller.get().sendBroadcast(new Intent("EXIT_VIEWERX"));
        idle();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void dragSnapsTheIconToTheNearestCorner() throws InterruptedException {
        openFromOutside();
        View icon = controller.get().findViewById(20);
        int width = controller.get().getResources().getDisplayMetrics().widthPixels;
        int height = controller.get().getResources().getDisplayMetrics().heightPixels;
        touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        // Unlike a tap, this press is held 120 ms and moved, and afterwards no menu (id 10)
        // exists.
        Thread.sleep(120);
        touch(icon, MotionEvent.ACTION_MOVE, width - 20, height - 30);
        touch(icon, MotionEvent.ACTION_UP, width - 20, height - 30);
        assertNull(controller.get().findViewById(10));
        Animation snap = icon.getAnimation();
        // The snap animation is forced to its end by sampling it at 0 and at 10000 ms, after which
        // the margins hold the final corner.
        snap.getTransformation(0, new Transformation());
        snap.getTransformation(10000, new Transformation());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        // The drop point (width - 20, height - 30) is nearest the bottom-right corner, so both
        // margins end 44 px short of the screen edges.
        assertEquals(width - 44, params.leftMargin);
        assertEquals(height - 44, params.topMargin);

        // A short drag that ends at (5, 5) snaps to the top-left corner, with margins 0 and 0.
        touch(icon, MotionEvent.ACTION_DOWN, 0, 0);
        Thread.sleep(120);
        touch(icon, MotionEvent.ACTION_UP, 5, 5);
        snap = icon.getAnimation();
        snap.getTransformation(0, new Transformation());
        snap.getTransformation(10000, new Transformation());
        params = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        assertEquals(0, params.leftMargin);
        assertEquals(0, params.topMargin);
    }

    @Test
    public void orientationAndScreen() {
        controller = open("/books/a/");
        FlyingCatViewerX viewer = controller.get();
        // true requests sensor landscape and false requests sensor portrait.
        FlyingCatViewerX.setScreenOrientation(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, viewer.getRequestedOrientation());
        FlyingCatViewerX.setScreenOrientation(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, viewer.getRequestedOrientation());

        // At ROTATION_0 the viewer reports 1 and locks to PORTRAIT. Turned to ROTATION_90, it
        // reports 3 and locks to LANDSCAPE. Unlocking returns to SENSOR_PORTRAIT, the last
        // orientation requested above.
        assertEquals(1, FlyingCatViewerX.getScreenOrientation());
        FlyingCatViewerX.setScreenOrientationLock(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.getRequestedOrientation());
        shadowOf(((WindowManager) viewer.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(3, FlyingCatViewerX.getScreenOrientation());
        FlyingCatViewerX.setScreenOrientationLock(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
        FlyingCatViewerX.setScreenOrientationLock(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, viewer.getRequestedOrientation());

        // 119934 is the GL view. The resolution string is its width and height joined by a comma,
        // and a laid-out view gives a width above 0.
        View glView = viewer.findViewById(119934);
        assertTrue(glView.getWidth() > 0);
        assertEquals(glView.getWidth() + "," + glView.getHeight(), FlyingCatViewerX.getScreenResolution());
    }

    @Test
    public void urlGalleryFilesAndMetadata() throws Exception {
        controller = open("/books/a/");
        // openURL starts an ACTION_VIEW intent that carries the URL as its data.
        FlyingCatViewerX.openURL("http://example.org/more");
        Intent web = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.org/more", web.getDataString());

        // Gallery is registered under the media store authority, so saveToGallery's insert lands
        // in it. The test then checks the external images URI, the title given, image/png and the
        // file path as DATA.
        Gallery gallery = Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY).get();
        FlyingCatViewerX.saveToGallery("/pictures/page1.png", "Page 1");
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.uri);
        assertEquals("Page 1", gallery.values.getAsString(MediaStore.Images.Media.TITLE));
        assertEquals("image/png", gallery.values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("/pictures/page1.png", gallery.values.getAsString(MediaStore.Images.ImageColumns.DATA));

        File saves = new File(tmp.getRoot(), "saves");
        // Counting a folder that does not exist creates it and returns 0. Two files then count as
        // 2.
        assertEquals(0, FlyingCatViewerX.numberOfFilesInDirectory(saves.getPath()));
        assertTrue(saves.isDirectory());
        new File(saves, "1.sav").createNewFile();
        new File(saves, "2.sav").createNewFile();
        assertEquals(2, FlyingCatViewerX.numberOfFilesInDirectory(saves.getPath()));

        File meta = tmp.newFile("metadata.json");
        java.nio.file.Files.write(meta.toPath(), "{\n \"Title\": \"Alpha\"\n}".getBytes("UTF-8"));
        // getMetaData parses a JSON file. A missing file and malformed JSON both give null.
        JSONObject json = FlyingCatViewerX.getMetaData(meta.getPath());
        assertEquals("Alpha", json.getString("Title"));
        assertNull(FlyingCatViewerX.getMetaData(new File(tmp.getRoot(), "none.json").getPath()));
        java.nio.file.Files.write(meta.toPath(), "{broken".getBytes("UTF-8"));
        assertNull(FlyingCatViewerX.getMetaData(meta.getPath()));

        // Only a zip build's book is deleted; this build's books stay.
        FlyingCatViewerX.deleteRecursive(saves.getPath());
        assertTrue(new File(saves, "1.sav").exists());
    }

    /** The host's media store, as it takes a file path from an app of this target SDK. */
    public static class Gallery extends ContentProvider {
        /**
         * The last insert's URI and values, kept for the test to inspect. Each insert overwrites
         * them.
         */
        Uri uri;
        ContentValues values;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            this.uri = uri;
            this.values = values;
            // Returns a row URI with id 1 so the caller sees a successful insert.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public boolean onCreate() {
            // Reports a successful load. The methods below are inert, since the tests only use
            // insert.
            return true;
        }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri u) {
            return null;
        }

        @Override
        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
