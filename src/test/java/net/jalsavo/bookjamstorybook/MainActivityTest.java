/*
 * Tests MainActivity's start-up through the package's launch intent: two tabs with Network
 * selected, four seeded reference books in order, the options menu's import item, and the selected
 * tab surviving a recreate. A second test covers exiting only after BACK is pressed twice in quick
 * succession. Each test assigns controller itself, and tearDown destroys it afterwards.
 */
package net.jalsavo.bookjamstorybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every test must assign this before it can fail, or tearDown will throw on null.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void startsWithNetworkAndLibraryTabsAndSeededBooks() {
        // Fetching the launch intent from the package manager shows that MainActivity is the entry
        // the launcher starts.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.jalsavo.bookjamstorybook");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        NetworkTest.wifi(true);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        // Runs the work posted during setup so the tabs and the Network view are in place before
        // they are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, activity.getSupportActionBar().getTabCount());
        assertEquals("Network", activity.getSupportActionBar().getSelectedTab().getText());
        assertEquals("Library", activity.getSupportActionBar().getTabAt(1).getText());
        // With Wi-Fi reported as connected, the Network tab shows the notice view.
        assertNotNull(activity.findViewById(R.id.preview_notify_root_view));

        // The reference books are already in the database before the Library tab is ever opened.
        assertEquals(4, activity.getDB().getBookList(true).size());
        activity.getSupportActionBar().getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.books_listview);
        assertEquals(4, list.getAdapter().getCount());
        String[] titles = {"Sample Book", "Tips and Tricks 1 : Fire", "Tips and Tricks 2 : Night and day",
                "Tips and Tricks 3 : Bottle"};
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.library_large_item_title);
            assertEquals(titles[i], title.getText().toString());
        }

        RoboMenu menu = new RoboMenu(activity);
        // Asks the activity to fill a RoboMenu, since no real options menu is shown under
        // Robolectric.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNotNull(menu.findItem(R.id.menu_button));

        // recreate saves and restores instance state, so index 1 must survive it after the Library
        // tab was selected.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The first BACK only shows a toast.
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 2100 ms is longer than the two-second window, so the next BACK counts as a first press
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(2100, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The third BACK comes right after the second, inside the window, so the activity
        // finishes.
        assertTrue(activity.isFinishing());
    }
}
