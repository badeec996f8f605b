/*
 * Tests the Network tab against BuilderStandIn, which takes part over loopback UDP. Requests
 * arrive as datagrams at the app's UDPListener, the app shows a "Preview Request" dialog or
 * answers at once, and replies and received datagrams are read back from ShadowLog tags. The
 * listener and downloads run on real threads while Robolectric's main looper runs only when told
 * to. So helpers poll: await runs the looper and rechecks a condition, deliver resends until the
 * listener logs a datagram, and reply and taken count log lines. setUp writes a small book folder
 * and creates the builder. tearDown stops the listener before destroying the activity, then closes
 * the builder.
 */
package net.jalsavo.bookjamstorybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import builder.BuilderStandIn;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import net.jalsavo.bookjambooknameidbooknameidnameid.FlyingCatLauncher;
import net.jalsavo.bookjambooknameidbooknameidnameid.FlyingCatViewerX;
import net.jalsavo.bookjambooknameidbooknameidnameid.ViewerTest;
import net.jalsavo.list.Item;
import net.jalsavo.list.LibraryEntryItem;
import net.jalsavo.list.PreviewEntryItem;
import net.jalsavo.list.SectionItem;
import net.jalsavo.network.UDPListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The Network tab, with the builder stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Request types passed to builder.request; they select preview or save handling in the app.
     */
    static final String PREVIEW = "RequestPreview";
    static final String SAVE = "RequestSaveBook";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stays null in tests that never call start, which tearDown checks for.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    BuilderStandIn builder;
    File book;

    /** Wi-Fi on or off, as the app reads it. */
    static void wifi(boolean connected) {
        // Replaces the shadow ConnectivityManager's Wi-Fi NetworkInfo. Both the detailed state and
        // the state follow the flag, while availability is always reported as true.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Before
    public void setUp() throws IOException {
        wifi(true);
        // A book with a nested pages folder, so downloads must handle subdirectories.
        book = tmp.newFolder("desk-book");
        LibraryTest.write(new File(book, "book.xml"), "<book/>");
        LibraryTest.write(new File(book, "thumb.png"), "thumb");
        new File(book, "pages").mkdir();
        LibraryTest.write(new File(book, "pages/p1.txt"), "page one");
        // The "b1" given here shows up later as the saved title "Book b1".
        builder = new BuilderStandIn(book, "b1");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The listener runs on its own thread, so it is stopped explicitly before the activity
            // is destroyed.
            if (fragment() instanceof NetworkFragment) {
                ((NetworkFragment) fragment()).stopToListen();
            }
            controller.pause().stop().destroy();
        }
        // Runs in every test, since setUp always creates the builder.
        builder.close();
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the tab's pending work so the Network fragment and its listener are set up before a
        // request is sent.
        idle();
    }

    Object fragment() {
        // Returns whichever fragment fills the container: the Network fragment or the no-Wi-Fi
        // view's. Callers test its type.
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the listener and downloads work. */
    static <T> T await(Callable<T> condition) {
        // Waits at most 10 s of wall-clock time. Each pass runs the looper first, then checks the
        // condition. Both null and Boolean.FALSE mean not yet, and any other value, such as a
        // dialog, an intent, a string or TRUE, is returned.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                T value = condition.call();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                // The short sleep gives the listener and download threads time to progress between
                // passes.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
        // Unreachable, because fail throws, but required for the method to compile.
        return null;
    }

    AlertDialog awaitDialog(final String title) {
        return await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Matches only a dialog that is showing and has this exact title. An older dialog with
            // the same title would also match, which is why callers reset ShadowAlertDialog before
            // expecting a new one.
            return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString()) ? d : null;
        });
    }

    AlertDialog request(String type, String token, String id, String max) throws IOException {
        // Clears the previous dialog so awaitDialog cannot return the one left from an earlier
        // request.
        ShadowAlertDialog.reset();
        deliver(builder.request(type, token, id, max));
        // Preview and save requests both open a dialog titled "Preview Request".
        return awaitDialog("Preview Request");
    }

    static void choose(AlertDialog dialog, int entry) {
        ListView entries = (ListView) dialog.findViewById(R.id.dialog_list);
        // Clicks a freshly built entry view. Entry 0 is "Yes, always", entry 1 downloads only this
        // time, entry 2 rejects this time and entry 3 blocks for good.
        entries.performItemClick(entries.getAdapter().getView(entry, null, entries), entry, 0);
    }

    /** The Result of the next reply the app sends to the builder. */
    static String reply(final int index) {
        return await(() -> {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("***** SendPreviewResponse");
            if (logs.size() <= index) {
                return null;
            }
            String message = logs.get(index).msg;
            assertTrue(message, message.matches(".*, /127\\.0\\.0\\.[12]$"));
            // lastIndexOf cuts at the final ", " so commas inside the JSON are left intact.
            return new JSONObject(message.substring(0, message.lastIndexOf(", "))).getString("Result");
        });
    }

    /**
     * Sends a request datagram until the app's listener takes it: between two datagrams the
     * listener opens a new socket, and a datagram sent before that is lost, as on a device.
     */
    static void deliver(String message) throws IOException {
        // Makes at most 10 sends, each followed by up to 1 s of waiting for the listener's count
        // to rise. After 10 misses it returns without failing, and the caller's next await then
        // times out.
        final int before = received();
        for (int attempt = 0; attempt < 10 && received() == before; attempt++) {
            BuilderStandIn.send(message);
            long end = System.currentTimeMillis() + 1000;
            while (received() == before && System.currentTimeMillis() < end) {
                // Yields instead of idling the looper, so only the listener thread's own logging
                // can end the wait.
                Thread.yield();
            }
        }
    }

    /** How many datagrams holding this text the app's listener has taken (it logs each one twice). */
    static int taken(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("***** UDP didReceiveData ")) {
            // Counts log items containing the text, regardless of request type or sender.
            count += item.msg.contains(text) ? 1 : 0;
        }
        // Halved because each taken datagram is logged twice. Five matching items give 2, so a
        // datagram logged only once is not counted yet.
        return count / 2;
    }

    static int received() {
        // The "Type":"Request prefix matches both RequestPreview and RequestSaveBook, but no
        // reply.
        return taken("\"Type\":\"Request");
    }

    /**
     * Waits until the app's listener has taken back its own n-th reply: on one machine the replies
     * to port 6346 reach the app, and one taken while a request waits for the main looper would
     * stand in for that request.
     */
    static void ownReplyTaken(final int n) {
        // Tests call this after each rejection, with n the number of replies so far, before
        // delivering the next request.
        await(() -> taken("Response\"") >= n);
    }

    IntentForResult awaitLauncher() {
        // Returns the first activity started for result, and removes it from the shadow's queue.
        return await(() -> shadowOf(activity).getNextStartedActivityForResult());
    }

    List<String> builders() {
        List<String> rows = new ArrayList<String>();
        ListView list = (ListView) activity.findViewById(R.id.builder_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Item item = (Item) list.getAdapter().getItem(i);
            // Flattens the list into section titles and device names in adapter order. With one
            // authorized builder named Desk it gives [Authorized, Desk, Blocked]: both section
            // titles appear even when a section is empty.
            rows.add(item.isSection() ? ((SectionItem) item).getTitle() : ((PreviewEntryItem) item).deviceName);
        }
        return rows;
    }

    @Test
    public void noBuildersShowsTheNoticeThatOpensTheWebPage() {
        start();
        ViewGroup notice = (ViewGroup) activity.findViewById(R.id.preview_notify_root_view);
        // The notice's second child is the view that opens the web page.
        notice.getChildAt(1).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://authoring-tool.example", web.getDataString());
    }

    @Test
    public void announceGetsNotifyViewerOnPort6346() throws Exception {
        // Binds port 6346 on loopback to catch the answer, with a 5 s timeout so a missing reply
        // fails instead of hanging.
        DatagramSocket builderPort = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 6346));
        builderPort.setSoTimeout(5000);
        DatagramSocket viewerSocket = new DatagramSocket();
        UDPListener listener = new UDPListener(RuntimeEnvironment.getApplication());
        String announce = "{\"Type\":\"AnnounceBuilder\",\"Token\":\"t9\",\"Id\":\"ann@example.org\"}";
        // The packet claims to come from loopback port 50000. The reply still arrives on port 6346
        // at that address, not on port 50000.
        listener.didReceiveData(viewerSocket, new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), 50000), announce);
        byte[] buffer = new byte[2000];
        DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
        builderPort.receive(reply);
        builderPort.close();
        JSONObject json = new JSONObject(new String(buffer, 0, reply.getLength(), "UTF-8"));
        assertEquals("NotifyViewer", json.getString("Type"));
        assertEquals("viewer_android", json.getString("Platform"));
        assertEquals("t9", json.getString("Token"));
        assertEquals("ann@example.org", json.getString("Id"));
        // The listener closes the socket it was given after answering.
        assertTrue(viewerSocket.isClosed());
        listener.stopToListen();
    }

    @Test
    public void yesAlwaysStoresTheBuilderAndDownloadsWithProgress() throws Exception {
        start();
        AlertDialog dialog = request(PREVIEW, "t1", "ann@example.org", "10");
        ListView entries = (ListView) dialog.findViewById(R.id.dialog_list);
        // The dialog offers four choices, with "Yes, always" first.
        assertEquals(4, entries.getAdapter().getCount());
        assertEquals("Yes, always", entries.getAdapter().getItem(0));
        choose(dialog, 0);

        int maxProgress = 0;
        String fileName = "";
        IntentForResult launched = null;
        long end = System.currentTimeMillis() + 10000;
        // Runs one main-looper task at a time instead of idling, so intermediate progress and file
        // names can be observed before the progress view is removed.
        while (launched == null && System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.sleep(10);
            }
            ProgressBar bar = (ProgressBar) activity.findViewById(R.id.download_progress_bar);
            if (bar != null) {
                // Keeps the highest progress seen, which must reach 100 before the launcher
                // starts.
                maxProgress = Math.max(maxProgress, bar.getProgress());
                String name = ((TextView) activity.findViewById(R.id.file_name_text)).getText().toString();
                fileName = name.isEmpty() ? fileName : name;
            }
            launched = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(100, maxProgress);
        assertFalse(fileName.isEmpty());
        idle();
        // After the viewer starts, the progress layout is gone.
        assertNull(activity.findViewById(R.id.layout_download_progress));
        assertEquals(FlyingCatLauncher.class.getName(), launched.intent.getComponent().getClassName());
        String path = launched.intent.getStringExtra("mgl__book_root_path");
        // Previews go to a fixed preview folder, which the second request reuses.
        assertTrue(path.endsWith("/.Jalsavo/JalsavoPreview/"));
        assertEquals("page one", new String(java.nio.file.Files.readAllBytes(new File(path, "pages/p1.txt").toPath())));

        List<Item> stored = activity.getDB().getBuilderList();
        assertEquals(1, stored.size());
        assertTrue(((PreviewEntryItem) stored.get(0)).authorized);
        // The builder is listed under Authorized, and the Blocked section title still appears.
        assertEquals(List.of("Authorized", "Desk", "Blocked"), builders());

        // The viewer returns; a request from the authorized builder downloads at once, fetching only
        // the files whose SHA-1 changed.
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, null);
        // Clears the record of served files so only files fetched for the second request are
        // checked.
        builder.served.clear();
        LibraryTest.write(new File(book, "pages/p1.txt"), "page one, revised");
        deliver(builder.request(PREVIEW, "t1", "ann@example.org", "10"));
        launched = awaitLauncher();
        // The authorized builder's second request launches at once, with no dialog and the same
        // root path.
        assertEquals(path, launched.intent.getStringExtra("mgl__book_root_path"));
        assertEquals("page one, revised", new String(java.nio.file.Files.readAllBytes(new File(path, "pages/p1.txt").toPath())));
        assertFalse(builder.served.contains("book.xml"));
        assertTrue(builder.served.contains("pages/p1.txt"));
    }

    @Test
    public void authorizedRequestWhileABookRunsClosesTheViewer() throws Exception {
        start();
        choose(request(PREVIEW, "t1", "ann@example.org", "10"), 0);
        IntentForResult launched = awaitLauncher();
        ActivityController<FlyingCatViewerX> viewer = Robolectric.buildActivity(FlyingCatViewerX.class,
                ViewerTest.launch(launched.intent)).setup();
        idle();
        controller.pause();
        deliver(builder.request(PREVIEW, "t1", "ann@example.org", "10"));
        // A request from the authorized builder while the viewer runs makes the viewer finish with
        // RESULT_CANCELED.
        await(() -> viewer.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer.get()).getResultCode());
        viewer.pause().stop().destroy();
        controller.resume();
        idle();
        // Drains every started-for-result intent; none may be the launcher, so the closed viewer
        // is not relaunched by that request.
        for (IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertFalse(started.intent.getComponent().getClassName().equals(FlyingCatLauncher.class.getName()));
        }

        // Returning the launcher's result frees the app, so the next request launches the viewer
        // again.
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_CANCELED, null);
        deliver(builder.request(PREVIEW, "t1", "ann@example.org", "10"));
        assertNotNull(awaitLauncher());
    }

    @Test
    public void onlyThisTimeDownloadsWithoutStoring() throws Exception {
        // An empty file is served without a Content-Length.
        LibraryTest.write(new File(book, "pages/blank.txt"), "");
        start();
        choose(request(PREVIEW, "t1", "ann@example.org", "10"), 1);
        // Entry 1 downloads, including the empty file, and launches the viewer.
        assertTrue(new File(awaitLauncher().intent.getStringExtra("mgl__book_root_path"), "pages/blank.txt").isFile());
        // Nothing is stored, so the builder list stays empty and the notice view remains.
        assertTrue(activity.getDB().getBuilderList().isEmpty());
        assertNotNull(activity.findViewById(R.id.preview_notify_root_view));
    }

    @Test
    public void notThisTimeAndNeverAreRejected() throws Exception {
        start();
        // Entry 2 rejects without storing the builder.
        choose(request(PREVIEW, "t1", "ann@example.org", "10"), 2);
        assertEquals("PreviewRejected", reply(0));
        ownReplyTaken(1);
        assertTrue(activity.getDB().getBuilderList().isEmpty());

        choose(request(PREVIEW, "t1", "ann@example.org", "10"), 3);
        assertEquals("PreviewRejected", reply(1));
        // Entry 3 rejects and stores the builder as blocked.
        assertTrue(((PreviewEntryItem) activity.getDB().getBuilderList().get(0)).blocked);
        ownReplyTaken(2);
        // The empty Authorized section title comes first, then Blocked with Desk under it.
        assertEquals(List.of("Authorized", "Blocked", "Desk"), builders());

        // A blocked builder's later request gets no dialog: it is rejected at once and no file is
        // served.
        deliver(builder.request(PREVIEW, "t1", "ann@example.org", "10"));
        assertEquals("PreviewRejected", reply(2));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(builder.served.isEmpty());
    }

    @Test
    public void dialogsClosedWithBackHoldNoLaterRequestBack() throws Exception {
        start();
        // Closing the request dialog with BACK counts as a rejection.
        request(PREVIEW, "t1", "ann@example.org", "10").onBackPressed();
        assertEquals("PreviewRejected", reply(0));
        ownReplyTaken(1);
        choose(request(PREVIEW, "t1", "ann@example.org", "10"), 3);
        assertEquals("PreviewRejected", reply(1));
        ownReplyTaken(2);

        ListView list = (ListView) activity.findViewById(R.id.builder_list);
        // Row 2 is Desk under the Blocked section. BACK on the Delete Builder dialog keeps it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        awaitDialog("Delete Builder").onBackPressed();
        idle();
        deliver(builder.request(PREVIEW, "t1", "ann@example.org", "10"));
        // After both dialogs were closed with BACK, a new request is still rejected as blocked,
        // not answered with PreviewRequestDropped, the reply used while a request waits.
        assertEquals("PreviewRejected", reply(2));
    }

    @Test
    public void requestWhileBusyIsDropped() throws Exception {
        start();
        AlertDialog dialog = request(PREVIEW, "t1", "ann@example.org", "10");
        // A second request arrives while the first dialog is still open and is dropped.
        deliver(builder.request(PREVIEW, "t1", "ann@example.org", "10"));
        assertEquals("PreviewRequestDropped", reply(0));

        // hold keeps the download from finishing, so the next request arrives while the app is
        // busy downloading.
        builder.hold();
        choose(dialog, 1);
        deliver(builder.request(PREVIEW, "t1", "ann@example.org", "10"));
        idle();
        // Once released, the download completes and launches the viewer.
        builder.release();
        assertNotNull(awaitLauncher());
        // Replies and downloads share AsyncTask's one serial thread, so this one follows the download.
        assertEquals("PreviewRequestDropped", reply(1));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        start();
        // Holding the builder keeps the download open, so the cancel button stays on screen long
        // enough to be clicked.
        builder.hold();
        choose(request(PREVIEW, "t1", "ann@example.org", "10"), 1);
        View cancel = await(() -> activity.findViewById(R.id.cancel_button));
        cancel.performClick();
        idle();
        // Cancelling removes the progress layout at once, before the builder is released.
        assertNull(activity.findViewById(R.id.layout_download_progress));
        builder.release();
        // After release the app must neither launch the viewer nor fetch p1.txt; the half-second
        // gives it time to do so if it were going to.
        Thread.sleep(500);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(builder.served.contains("pages/p1.txt"));
    }

    @Test
    public void aFileThatDoesNotArriveFailsTheDownload() throws Exception {
        File page = new File(book, "pages/p2.txt");
        // The content differs on every run.
        LibraryTest.write(page, "page two, " + System.nanoTime());
        start();
        builder.hold();
        choose(request(PREVIEW, "t1", "ann@example.org", "10"), 1);
        // Both readings of resources.list pass; the first file waits, and pages/p2.txt is then gone.
        java.lang.reflect.Field gate = BuilderStandIn.class.getDeclaredField("gate");
        gate.setAccessible(true);
        ((java.util.concurrent.Semaphore) gate.get(builder)).release(2);
        // More than two served files means the transfer has moved past resources.list into the
        // book's files.
        await(() -> builder.served.size() > 2);
        page.delete();
        builder.release();
        // The download ends once p2.txt has been asked for and could not be served, without
        // launching the viewer.
        await(() -> builder.served.contains("pages/p2.txt") && activity.findViewById(R.id.layout_download_progress) == null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void saveBookIsStoredInMyBooksAndAnswered() throws Exception {
        start();
        // Entry 1 of a save request saves this time.
        choose(request(SAVE, "tokA", "ann@example.org", "5"), 1);
        String result = await(() -> ShadowLog.getLogsForTag("***** SendPreviewResponse").isEmpty() ? null
                : ShadowLog.getLogsForTag("***** SendPreviewResponse").get(0).msg);
        assertTrue(result, result.contains("\"Type\":\"ResponseSaveBook\""));
        assertTrue(result, result.contains("\"Result\":\"SaveBookSucceeded\""));
        ArrayList<Item> mine = activity.getDB().getBookList(false);
        assertEquals(1, mine.size());
        LibraryEntryItem saved = (LibraryEntryItem) mine.get(0);
        assertTrue(saved.isSaveOnDevice);
        // Saved books go into a folder named after the request's token, here tokA.
        assertTrue(saved.bookPath.endsWith("/.Jalsavo/JalsavoBooks/tokA/"));
        // The title is built from the builder's name, and the description is a fixed default.
        assertEquals("Book b1", saved.bookTitle);
        assertEquals("there is no description in this book", saved.description);
        assertTrue(new File(saved.bookPath, "pages/p1.txt").exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your book has been successfully saved."));
        // Saving does not start the viewer.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.getSupportActionBar().getTabAt(1).select();
        idle();
        activity.findViewById(R.id.btn_go_to_my_books).performClick();
        ListView list = (ListView) activity.findViewById(R.id.books_listview);
        // The saved book also shows up in the Library tab's My books view.
        assertEquals(1, list.getAdapter().getCount());
    }

    private void storeMyBook(String userId) throws IOException {
        // A real book folder is created so the entry is not dropped as missing when My books
        // loads.
        File dir = LibraryTest.book(tmp.getRoot(), "mine-" + userId, "Mine");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Token", "m-" + userId);
        map.put("Id", userId);
        map.put("Title", "Mine");
        map.put("bookPath", dir.getPath() + "/");
        // Inserts a My books entry for the given account directly, with token "m-" plus the
        // account.
        activity.getDB().insertHashmap(map);
    }

    @Test
    public void saveBookAtMaxBookCountShowsNotEnoughSpace() throws Exception {
        start();
        storeMyBook("ann@example.org");
        deliver(builder.request(SAVE, "tokA", "ann@example.org", "1"));
        // The request's last argument is the per-device limit. With one book already stored and a
        // limit of 1, the app refuses with this dialog.
        AlertDialog dialog = awaitDialog("Not enough space");
        assertTrue(shadowOf(dialog).getMessage().toString().contains("save 1 book per device"));
        assertEquals("NotEnoughSpace", reply(0));
        // Nothing is downloaded when space runs out.
        assertTrue(builder.served.isEmpty());
    }

    /** How many books My books holds, or -1 when one of them was saved with another account. */
    int myBooks(String userId) {
        // An empty list gives 0. The first entry from another account returns -1 at once.
        ArrayList<Item> books = activity.getDB().getBookList(false);
        for (Item item : books) {
            if (!userId.equals(((LibraryEntryItem) item).userID)) {
                return -1;
            }
        }
        return books.size();
    }

    @Test
    public void saveBookFromAnotherAccountWarnsThenErasesTheOldAccountsBooks() throws Exception {
        start();
        // The first save from an account is accepted with entry 0.
        choose(request(SAVE, "tokA", "mira@example.org", "5"), 0);
        await(() -> myBooks("mira@example.org") == 1 && taken("ResponseSaveBook") == 1);
        // A second save from the same account is stored with no dialog; nothing is chosen.
        deliver(builder.request(SAVE, "tokB", "mira@example.org", "5"));
        await(() -> myBooks("mira@example.org") == 2 && taken("ResponseSaveBook") == 2);
        ShadowAlertDialog.reset();
        deliver(builder.request(SAVE, "tokC", "leo@example.org", "5"));
        // A save from a different account while My books holds the first account's books shows a
        // warning naming the old account.
        AlertDialog warning = awaitDialog("Warning");
        assertTrue(shadowOf(warning).getMessage().toString().contains("(mira@example.org)"));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, only the new account's book remains; if any old book were left,
        // myBooks would return -1.
        await(() -> myBooks("leo@example.org") == 1 && taken("ResponseSaveBook") == 3);

        ShadowAlertDialog.reset();
        deliver(builder.request(SAVE, "tokD", "leo@example.org", "5"));
        await(() -> myBooks("leo@example.org") == 2);
        // Further saves from the new account go through with no warning.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void buildersAreListedBySectionAndDeleted() throws Exception {
        start();
        ShadowAlertDialog.reset();
        // A second builder on this machine, at 127.0.0.2.
        DatagramSocket laptop = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
        // Renaming the device in the request makes it a different builder.
        byte[] data = builder.request(PREVIEW, "t2", "ann@example.org", "10").replace("Desk", "Laptop").getBytes("UTF-8");
        // Sent once, directly to port 6346, instead of through deliver.
        laptop.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 6346));
        laptop.close();
        choose(awaitDialog("Preview Request"), 3);
        assertEquals("PreviewRejected", reply(0));
        ownReplyTaken(1);
        choose(request(PREVIEW, "t1", "ann@example.org", "10"), 0);
        awaitLauncher();
        // Laptop is listed under Blocked, after the Desk row in the Authorized section.
        assertEquals(List.of("Authorized", "Desk", "Blocked", "Laptop"), builders());
        ListView list = (ListView) activity.findViewById(R.id.builder_list);
        View laptopRow = list.getAdapter().getView(3, null, list);
        assertTrue(((TextView) laptopRow.findViewById(R.id.preview_item_preview_date)).getText().toString().startsWith("Blocked on "));
        // The row shows the date it was blocked and the sender's address.
        assertEquals("127.0.0.2", ((TextView) laptopRow.findViewById(R.id.preview_item_ip_address)).getText().toString());

        // Row 3 (Laptop) is deleted first so Desk stays at row 1. Deleting row 1 first would move
        // Laptop up to row 2.
        for (int row : new int[] {3, 1}) {
            ShadowAlertDialog.reset();
            // The list is looked up again on each pass, since the tab rebuilds its views after a
            // deletion; after the last one the list is gone.
            list = (ListView) activity.findViewById(R.id.builder_list);
            list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
            awaitDialog("Delete Builder").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            if (row == 3) {
                assertEquals(List.of("Authorized", "Desk", "Blocked"), builders());
            }
        }
        assertTrue(activity.getDB().getBuilderList().isEmpty());
        ViewGroup notice = (ViewGroup) activity.findViewById(R.id.preview_notify_root_view);
        // With no builders left, the list is replaced by the notice view again.
        assertNull(activity.findViewById(R.id.builder_list));
        notice.getChildAt(1).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void listenerWaitsWhileItsPortIsTaken() throws Exception {
        // Holds port 6346 so the listener cannot bind it.
        DatagramSocket taken = new DatagramSocket(6346);
        UDPListener listener = new UDPListener(RuntimeEnvironment.getApplication());
        listener.startToListen();
        // The listener's thread is read by reflection to measure its CPU time.
        java.lang.reflect.Field field = UDPListener.class.getDeclaredField("mThread");
        field.setAccessible(true);
        long id = ((Thread) field.get(listener)).getId();
        java.lang.management.ThreadMXBean cpu = java.lang.management.ManagementFactory.getThreadMXBean();
        // After 200 ms to settle, the thread may use at most 200 ms of CPU over the next second,
        // so a listener that retries binding in a busy loop fails.
        Thread.sleep(200);
        long before = cpu.getThreadCpuTime(id);
        Thread.sleep(1000);
        long used = cpu.getThreadCpuTime(id) - before;
        listener.stopToListen();
        taken.close();
        assertTrue("listener used " + used / 1000000 + " ms of CPU in 1 s", used < 200000000L);
    }

    @Test
    public void noWifiShowsRetryWhichRestartsTheTab() {
        wifi(false);
        start();
        // Without Wi-Fi the notice is not shown; a retry button takes its place.
        assertNull(activity.findViewById(R.id.preview_notify_root_view));
        View retry = activity.findViewById(R.id.no_wifi_retry_button);
        Object before = fragment();
        retry.performClick();
        idle();
        // Retrying while Wi-Fi is still off keeps the same fragment instance.
        assertTrue(before == fragment());

        wifi(true);
        // The same button is clicked again, since the first retry left the fragment in place.
        retry.performClick();
        idle();
        assertTrue(fragment() instanceof NetworkFragment);
        // Once Wi-Fi is on, retry installs a new NetworkFragment that shows the notice.
        assertFalse(before == fragment());
        assertNotNull(activity.findViewById(R.id.preview_notify_root_view));
    }

    @Test
    public void networkTabStillListensAfterVisitingTheLibrary() throws Exception {
        start();
        activity.getSupportActionBar().getTabAt(1).select();
        idle();
        activity.getSupportActionBar().getTabAt(0).select();
        idle();
        // After the tab is left and selected again, its listener still receives requests and shows
        // the dialog.
        assertNotNull(request(PREVIEW, "t1", "ann@example.org", "10"));
    }
}
