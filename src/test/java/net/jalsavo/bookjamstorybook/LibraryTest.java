/*
 * Robolectric tests for MainActivity's Library tab. They build book folders in a temporary
 * directory, import them through the menu's file picker, and check list rows, stored database
 * entries, toasts, dialogs and the book info screen. setUp builds a fresh activity for each test,
 * and tearDown runs it down again. The helpers build on one another: book writes the files,
 * importBook returns a picked file to the activity, openLibrary and myBooks choose what the shared
 * ListView shows, and title reads one row back through its adapter. The nested Files provider lets
 * a content Uri resolve to a real book file.
 */
package net.jalsavo.bookjamstorybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.bookjamstorybook.NetworkTest.choose;
import static net.jalsavo.bookjamstorybook.NetworkTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.jalsavo.bookjambooknameidbooknameidnameid.FlyingCatLauncher;
import net.jalsavo.bookjambooknameidbooknameidnameid.ViewerTest;
import net.jalsavo.list.Item;
import net.jalsavo.list.LibraryEntryItem;
import net.jalsavo.list.LibraryGridEntryAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Library tab. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Holds every book folder a test creates, so each test starts from an empty root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Wi-Fi is reported as connected before the activity is built, so its Network tab comes up
        // in the connected state.
        NetworkTest.wifi(true);
        // setup() takes the activity through create, start and resume, so its tabs and views exist
        // when the test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Ends the activity's lifecycle so one test's activity does not stay running into the
        // next.
        controller.pause().stop().destroy();
    }

    /** A book folder with book.xml, a thumbnail and a bookinfo.json of string values. */
    static File book(File root, String name, String title) throws IOException {
        // The folder name becomes the Token as "tok-" plus the name, so two folders with the same
        // name would carry the same token.
        File dir = new File(root, name);
        dir.mkdirs();
        write(new File(dir, "book.xml"), "<book/>");
        // The thumbnail file holds plain text, not image data.
        write(new File(dir, "thumb.png"), "not really a png");
        info(dir, title);
        return dir;
    }

    /**
     * Writes bookinfo.json with a fixed author, account, version and platform. The title is
     * spliced in as raw text, so a title containing a double quote would yield invalid JSON. For
     * folder "a" and title "Alpha" it writes Token "tok-a" and Description "About Alpha", which
     * the info screen test reads back.
     */
    static void info(File dir, String title) throws IOException {
        write(new File(dir, "bookinfo.json"), "{\"Title\":\"" + title + "\",\"Author\":\"Ann\",\"Token\":\"tok-"
                + dir.getName() + "\",\"Id\":\"ann@example.org\",\"Ver\":\"2.7\",\"Platform\":\"Mac\","
                + "\"Thumbnail\":\"thumb.png\",\"Description\":\"About " + title + "\"}");
    }

    /**
     * Replaces any existing content of the file, which refreshRereadsBookInfo and the bad-JSON
     * import case depend on.
     */
    static void write(File f, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Tab index 1 is the Library tab. The looper must run first so the tab's fragment exists
     * before its ListView is looked up.
     */
    private ListView openLibrary() {
        activity.getSupportActionBar().getTabAt(1).select();
        idle();
        // The same ListView stays in place when the reference and My books buttons are clicked, so
        // tests can keep using this reference after switching.
        return (ListView) activity.findViewById(R.id.books_listview);
    }

    /**
     * Works only after openLibrary: outside the Library tab the menu item shows a toast and starts
     * no picker.
     */
    private void importBook(File dir) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.menu_button);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // Checks that the picker asks for any XML content before the result is returned to it.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("text/xml", picker.getType());
        // Only the Uri of book.xml is returned, and the app finds bookinfo.json and thumb.png
        // beside it in the same folder.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(dir, "book.xml"))));
        // Running the looper lets the import finish and its toast appear before the caller
        // asserts.
        idle();
    }

    /**
     * Passing a null convertView makes the adapter build a new row, so the title reflects the
     * adapter's current data.
     */
    private static String title(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.library_large_item_title))
                .getText().toString();
    }

    private ListView myBooks() {
        // Clicking switches the shared list to My books; clicking again keeps it selected instead
        // of toggling back.
        activity.findViewById(R.id.btn_go_to_my_books).performClick();
        return (ListView) activity.findViewById(R.id.books_listview);
    }

    @Test
    public void togglesBetweenReferenceAndMyBooks() throws IOException {
        // Before anything is imported, the Library tab opens on the reference view.
        ListView list = openLibrary();
        importBook(book(tmp.getRoot(), "a", "Alpha"));
        ContentValues saved = new ContentValues();
        saved.put("bookTitle", "Saved");
        saved.put("bookPath", book(tmp.getRoot(), "s", "Saved").getPath() + "/");
        saved.put("bookThumbnailPath", "");
        // The string "SaveOnDevice" in the isReference column marks a saved book, which My books
        // lists alongside imported ones.
        saved.put("isReference", "SaveOnDevice");
        // Inserted straight into the database without any import, unlike Alpha.
        activity.getDB().insertToDatabase(activity.getString(R.string.database_book_table), null, saved);
        View ref = activity.findViewById(R.id.btn_go_to_refer_books);
        View mine = activity.findViewById(R.id.btn_go_to_my_books);
        // The reference view still shows only the four seeded books; neither the imported nor the
        // saved book appears there.
        assertEquals(4, list.getAdapter().getCount());
        // One expected pixel colour per seeded row, in list order, so both the row order and each
        // row's thumbnail are checked.
        int[] colours = {0xffd83a8c, 0xfff07810, 0xff283090, 0xff209a50};
        for (int row = 0; row < 4; row++) {
            ImageView thumbnail = (ImageView) list.getAdapter().getView(row, null, list)
                    .findViewById(R.id.library_large_item_thumnail);
            assertEquals(colours[row], ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(24, 24));
        }

        mine.performClick();
        assertTrue(mine.isSelected());
        assertFalse(ref.isSelected());
        // My books lists the imported book first, then the saved one.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alpha", title(list, 0));
        assertEquals("Saved", title(list, 1));

        // A second click on the already selected button must not deselect it.
        mine.performClick();
        assertTrue(mine.isSelected());
        ref.performClick();
        assertTrue(ref.isSelected());
        assertFalse(mine.isSelected());
        // Returning to the reference view shows the seeded books again, starting with the first
        // one.
        assertEquals("Sample Book", title(list, 0));
    }

    @Test
    public void importAddsThenUpdatesAndReportsErrors() throws IOException {
        // Before the Library tab is chosen, the import item only shows a toast and starts no
        // picker.
        shadowOf(activity).clickMenuItem(R.id.menu_button);
        assertEquals("Please click the \"Library\" tab, first!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        openLibrary();
        File dir = book(tmp.getRoot(), "a", "Alpha");
        importBook(dir);
        // The toast is the book's title, a space, and then the added or updated message.
        assertEquals("Alpha " + activity.getString(R.string.success_book_added), ShadowToast.getTextOfLatestToast());
        ListView list = myBooks();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Alpha", ((TextView) row.findViewById(R.id.library_large_item_title)).getText().toString());
        assertEquals("Ann", ((TextView) row.findViewById(R.id.library_large_item_author)).getText().toString());
        // The row's date has the form yyyy-MM-dd.
        assertTrue(((TextView) row.findViewById(R.id.library_large_item_date)).getText().toString()
                .matches("\\d{4}-\\d{2}-\\d{2}"));
        // getBookList(false) returns the My books entries; getBookList(true) returns the reference
        // books.
        LibraryEntryItem stored = (LibraryEntryItem) activity.getDB().getBookList(false).get(0);
        // The stored path is the folder of the picked book.xml with a trailing slash. The
        // thumbnail path appends bookinfo.json's Thumbnail value to it.
        assertEquals(dir.getPath() + "/", stored.bookPath);
        assertEquals(dir.getPath() + "/thumb.png", stored.bookThumbnailPath);

        // Importing the same folder again updates the existing entry instead of adding a second
        // row.
        importBook(dir);
        assertEquals("Alpha " + activity.getString(R.string.success_book_updated), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());

        // Both unparsable and missing bookinfo.json give the same read error and store nothing, so
        // My books still holds one book afterwards.
        File bad = book(tmp.getRoot(), "bad", "Bad");
        write(new File(bad, "bookinfo.json"), "{not json");
        importBook(bad);
        assertEquals(activity.getString(R.string.error_read_bookfile), ShadowToast.getTextOfLatestToast());
        File none = book(tmp.getRoot(), "none", "None");
        new File(none, "bookinfo.json").delete();
        importBook(none);
        assertEquals(activity.getString(R.string.error_read_bookfile), ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.getDB().getBookList(false).size());
        File counted = book(tmp.getRoot(), "n", "Numbered");
        // A bookinfo.json with no Author, Id, Ver or Platform, plus an extra numeric field, still
        // imports.
        write(new File(counted, "bookinfo.json"), "{\"Title\":\"Numbered\",\"Token\":\"tok-n\",\"Pages\":12,\"Thumbnail\":\"thumb.png\"}");
        importBook(counted);
        assertEquals("Numbered " + activity.getString(R.string.success_book_added), ShadowToast.getTextOfLatestToast());

        ShadowActivity shadow = shadowOf(activity);
        // Registers the Files provider under the authority used in the content Uri below, so the
        // app's query reaches it.
        Robolectric.buildContentProvider(Files.class).create("files.example");
        // Files.path is static and must be set before the picker result is delivered, because the
        // provider answers every query with it.
        Files.path = new File(book(tmp.getRoot(), "c", "Gamma"), "book.xml").getPath();
        shadow.clickMenuItem(R.id.menu_button);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://files.example/document/7")));
        assertEquals("Gamma " + activity.getString(R.string.success_book_added), ShadowToast.getTextOfLatestToast());

        shadow.clickMenuItem(R.id.menu_button);
        // A cancelled picker and an OK result with no data both lead to the same toast.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("File is not selected!", ShadowToast.getTextOfLatestToast());
        // The toast is reset between the two cases, so the second assertion cannot pass on the
        // toast from the first.
        ShadowToast.reset();
        shadow.clickMenuItem(R.id.menu_button);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("File is not selected!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshRereadsBookInfo() throws IOException {
        openLibrary();
        File dir = book(tmp.getRoot(), "a", "Alpha");
        importBook(dir);
        ListView list = myBooks();
        // Changes the title on disk after import; the list must pick it up only after the refresh
        // button is pressed.
        info(dir, "Alpha, second edition");
        // The refresh button is clicked on a newly built row view; the row that title then reads
        // is built again from the adapter.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_refresh).performClick();
        assertEquals("Alpha, second edition", title(list, 0));
    }

    @Test
    public void tapOpensTheBookInTheLauncher() throws IOException {
        ContentValues empty = new ContentValues();
        empty.put("bookTitle", "No path");
        empty.put("bookPath", "");
        empty.put("bookThumbnailPath", "");
        empty.put("isReference", "true");
        // Added before the tab opens so the reference list includes it. It lands at row 4, after
        // the four seeded books.
        activity.getDB().insertToDatabase(activity.getString(R.string.database_book_table), null, empty);
        ListView list = openLibrary();
        // Row 1 is the second seeded book. Its root path is relative, with a trailing slash.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlyingCatLauncher.class.getName(), started.getComponent().getClassName());
        assertEquals("tip1firebook/", started.getStringExtra("mgl__book_root_path"));

        // A reference entry with an empty path starts nothing when tapped.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private AlertDialog longPress(ListView list, int row) {
        // Calls the long-click listener directly with a new row view. The looper then runs so the
        // resulting dialog is showing before it is fetched.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, 0);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void longPressShowsInfoOrDeletes() throws IOException {
        openLibrary();
        File a = book(tmp.getRoot(), "a", "Alpha");
        importBook(a);
        importBook(book(tmp.getRoot(), "b", "Beta"));
        ListView list = myBooks();

        AlertDialog dialog = longPress(list, 0);
        ListView entries = (ListView) dialog.findViewById(R.id.dialog_list);
        // The dialog's own list holds Info at entry 0 and Delete at entry 1, the indices passed to
        // choose below.
        assertEquals("Info", entries.getAdapter().getItem(0));
        assertEquals("Delete", entries.getAdapter().getItem(1));
        choose(dialog, 0);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookInfoActivity.class.getName(), info.getComponent().getClassName());
        // Robolectric does not start the activity from the captured intent, so BookInfoActivity is
        // built from that intent here.
        ActivityController<BookInfoActivity> infoController = Robolectric.buildActivity(BookInfoActivity.class, info).setup();
        BookInfoActivity infoActivity = infoController.get();
        assertEquals("Alpha", ((TextView) infoActivity.findViewById(R.id.book_title_info)).getText().toString());
        assertEquals("by Ann", ((TextView) infoActivity.findViewById(R.id.book_author_info)).getText().toString());
        // The save line combines bookinfo.json's Id, Ver and Platform: "Saved by " plus Id, a
        // newline, then "Created on FlyingCat " plus Ver, " for " and Platform.
        assertEquals("Saved by ann@example.org\nCreated on FlyingCat 2.7 for Mac",
                ((TextView) infoActivity.findViewById(R.id.book_save_info)).getText().toString());
        assertEquals("About Alpha", ((TextView) infoActivity.findViewById(R.id.book_description_info)).getText().toString());
        // Ten characters matches a yyyy-MM-dd date.
        assertEquals(10, ((TextView) infoActivity.findViewById(R.id.book_save_date_info)).getText().length());
        assertTrue(((ImageView) infoActivity.findViewById(R.id.book_thumbnail_info)).getDrawable() instanceof BitmapDrawable);
        shadowOf(infoActivity).clickMenuItem(android.R.id.home);
        assertTrue(infoActivity.isFinishing());
        infoController.pause().stop().destroy();

        // Deleting the first row removes it from both the list and the database, leaving the
        // second book at row 0.
        choose(longPress(list, 0), 1);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Beta", title(list, 0));
        assertEquals(1, activity.getDB().getBookList(false).size());
    }

    @Test
    public void bookInfoFallsBackToTheDefaultThumbnail() {
        // Only thumbnail and author extras are given, and the thumbnail path points at no existing
        // file.
        Intent info = new Intent(activity, BookInfoActivity.class).putExtra("thumbnail", "gone/thumb.png")
                .putExtra("author", "Bo");
        ActivityController<BookInfoActivity> infoController = Robolectric.buildActivity(BookInfoActivity.class, info).setup();
        ImageView thumbnail = (ImageView) infoController.get().findViewById(R.id.book_thumbnail_info);
        // When the thumbnail cannot be loaded, the default drawable is shown.
        assertEquals(R.drawable.thumbnail_l_default, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
        infoController.pause().stop().destroy();
    }

    @Test
    public void vanishedBooksAreDroppedOnTheNextLoad() throws IOException {
        openLibrary();
        File a = book(tmp.getRoot(), "a", "Alpha");
        File b = book(tmp.getRoot(), "b", "Beta");
        File c = book(tmp.getRoot(), "c", "Gamma");
        importBook(a);
        importBook(b);
        importBook(c);
        // Alpha keeps its folder but loses book.xml.
        new File(a, "book.xml").delete();
        new File(b, "book.xml").delete();
        b.delete();
        // Beta loses book.xml and its folder is renamed away, so its stored path no longer exists.
        b.renameTo(new File(tmp.getRoot(), "moved"));
        ListView list = myBooks();
        // Loading My books drops both vanished entries from the list and from the database, and
        // keeps only Gamma.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Gamma", title(list, 0));
        assertEquals(1, activity.getDB().getBookList(false).size());
        // The seeded reference books are untouched by the cleanup.
        assertEquals(4, activity.getDB().getBookList(true).size());
    }

    @Test
    public void settingScreenIsInformationAndHomeCloses() {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        // The settings screen's action bar title is "Information", and Home finishes the activity.
        assertEquals("Information", settings.get().getSupportActionBar().getTitle());
        shadowOf(settings.get()).clickMenuItem(android.R.id.home);
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
    }

    @Test
    public void gridAdapterHidesRefreshForReferenceAndSavedBooks() throws IOException {
        File own = book(tmp.getRoot(), "own", "Own");
        ArrayList<Item> items = new ArrayList<Item>();
        // The last two flags differ per row: (true, false) for the reference row, (false, true)
        // for the saved row, and (false, false) for the row the test treats as the user's own.
        items.add(new LibraryEntryItem("Mac", "n", "os", "1", "t1", "u", "Ref", "A", "ref/", "ref/x.png", "d", "b1", "", true, false));
        items.add(new LibraryEntryItem("Mac", "n", "os", "1", "t2", "u", "Saved", "A", "s/", "s/x.png", "d", "b2", "", false, true));
        // Only this row points at a real folder, made by book, so it is the only one whose files
        // exist.
        items.add(new LibraryEntryItem("Mac", "n", "os", "1", "t3", "u", "Own", "A", own.getPath() + "/",
                own.getPath() + "/thumb.png", "d", "b3", "", false, false));
        final ArrayList<Item> refreshed = new ArrayList<Item>();
        // The listener records each item passed to onRefresh, so the test can check which item a
        // click reports.
        LibraryGridEntryAdapter adapter = new LibraryGridEntryAdapter(activity, items, new OnRefreshListener() {
            @Override
            public void onRefresh(Item item) {
                refreshed.add(item);
            }
        });
        assertEquals(3, adapter.getCount());
        for (int i = 0; i < 3; i++) {
            View row = adapter.getView(i, null, null);
            // Every row gets a thumbnail drawable, even where the thumbnail file does not exist.
            assertNotNull(((ImageView) row.findViewById(R.id.library_large_item_thumnail)).getDrawable());
            Button refresh = (Button) row.findViewById(R.id.button_refresh);
            // Refresh is visible only on row 2, and only that row's button is clicked.
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, refresh.getVisibility());
            if (i == 2) {
                refresh.performClick();
            }
        }
        assertEquals(1, refreshed.size());
        // The listener receives the very item object from the list, not a copy.
        assertTrue(refreshed.get(0) == items.get(2));
    }

    /** A picker's provider that gives each document's file in its data column, as file managers do. */
    public static class Files extends ViewerTest.Gallery {
        /**
         * Static, so the test sets it before the picker result arrives. Nothing resets it between
         * tests.
         */
        static String path;

        @Override
        public Cursor query(Uri u, String[] projection, String s, String[] a, String o) {
            // Ignores the Uri, selection and sort order. The projection must name exactly one
            // column, because addRow needs one value per column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {path});
            return cursor;
        }
    }
}
