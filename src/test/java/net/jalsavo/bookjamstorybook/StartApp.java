/*
 * Launches MainActivity under Robolectric from the app's launcher intent and prints what two of
 * its tabs show. NetworkTest.wifi(true) runs before the activity is built. The test then reads the
 * action bar's tab labels and collects the visible text under the first tab's fragment container.
 * After selecting the second tab, it collects the text of the library buttons and of every row of
 * the book list. The main looper is idled after setup and after the tab switch, so that queued
 * work finishes before any views are read.
 */
package net.jalsavo.bookjamstorybook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: MainActivity from the manifest's launcher entry, under Robolectric, printing what its
 * screen shows. Not one of the tests: run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // This runs before setup(), so the wifi state is already set when the activity is created.
        NetworkTest.wifi(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder("\n== " + launch.getComponent().getClassName() + " ==\n");
        out.append("Tabs:");
        for (int i = 0; i < activity.getSupportActionBar().getTabCount(); i++) {
            // The selected tab is bracketed; for example, three tabs with index 0 selected print
            // "Tabs: [A] B C".
            out.append(i == activity.getSupportActionBar().getSelectedNavigationIndex() ? " [" : " ")
                    .append(activity.getSupportActionBar().getTabAt(i).getText())
                    .append(i == activity.getSupportActionBar().getSelectedNavigationIndex() ? "]" : "");
        }
        out.append("\nNetwork tab shows:\n");
        texts(activity.findViewById(R.id.fragment_container), out);
        // Index 1 assumes the action bar has at least two tabs; otherwise getTabAt returns null
        // and select() throws.
        activity.getSupportActionBar().getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        out.append("Library tab shows:\n");
        texts(activity.findViewById(R.id.btn_go_to_refer_books), out);
        texts(activity.findViewById(R.id.btn_go_to_my_books), out);
        ListView list = (ListView) activity.findViewById(R.id.books_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append("  row ").append(i + 1).append(":");
            // Passing null as convertView makes the adapter build a new row view for each index,
            // so no rows are recycled.
            texts(list.getAdapter().getView(i, null, list), out);
        }
        System.out.println(out);
        controller.pause().stop().destroy();
    }

    /**
     * Walks the view tree depth-first and appends one line per visible TextView, Button subclasses
     * included. A null view matches neither branch and adds nothing. Only TextViews are checked
     * for visibility, so a visible TextView inside a hidden group is still printed.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append("  ").append(((TextView) view).getText()).append("\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
