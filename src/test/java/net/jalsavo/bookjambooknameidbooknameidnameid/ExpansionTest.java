/*
 * Robolectric tests for the expansion-file path. They build stored zips on disk, drive the
 * download activity with and without a public key, bind the downloader service, and read asset
 * descriptors from expansion files, plain zips and assets. All tests share the
 * FlyingCatExpansionFileManager singleton, so the After method puts its expansion flag, zip path
 * and resource type back to a local-book default. The zip helper writes stored entries so that
 * each entry's bytes sit uncompressed in the file, which the offset-based descriptor reads depend
 * on.
 */
package net.jalsavo.bookjambooknameidbooknameidnameid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.jalsavo.helper.FlyingCatExpansionFileManager;
import net.jalsavo.helper.FlyingCatUnZip;
import net.jalsavo.util.FlyingCatUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Expansion files and zips. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One singleton for the process, so whatever a test sets on it stays visible to later tests
     * unless it is reset.
     */
    final FlyingCatExpansionFileManager manager = FlyingCatExpansionFileManager.getInstance();

    @After
    public void resetManager() {
        manager.setHasExpansionFile(false);
        manager.setZipFilePath(null);
        manager.setResourceType(Constants.RESOURCE_TYPE_LOCAL);
    }

    /** A zip of stored entries (as expansion files are made), given as name, content pairs. */
    static File zip(File file, String... entries) throws IOException {
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        // Arguments alternate name and content, so ("a.txt", "x", "b/c.txt", "y") makes two
        // entries. An odd count would index past the end of the array.
        for (int i = 0; i < entries.length; i += 2) {
            byte[] data = entries[i + 1].getBytes("UTF-8");
            ZipEntry entry = new ZipEntry(entries[i]);
            // A STORED entry must carry its size and CRC before putNextEntry, or ZipOutputStream
            // rejects it, so both are computed from the bytes first.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(data);
            out.closeEntry();
        }
        out.close();
        return file;
    }

    static String read(AssetFileDescriptor afd) throws IOException {
        FileInputStream in = new FileInputStream(afd.getFileDescriptor());
        // The descriptor can point into a larger file, so exactly getLength bytes are read
        // starting at getStartOffset. For a stored entry those bytes are the raw content.
        ByteBuffer buffer = ByteBuffer.allocate((int) afd.getLength());
        in.getChannel().read(buffer, afd.getStartOffset());
        in.close();
        return new String(buffer.array(), "UTF-8");
    }

    static File obb(int version) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Builds the standard obb location under external storage. For example, version 7 gives
        // Android/obb/<pkg>/main.7.<pkg>.obb, the file the delivered-file test creates.
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main." + version + "." + pkg + ".obb");
    }

    /** The download activity as a build with a public key and an expansion version gives it. */
    public static class Keyed extends FlyingCatExpansionFileDownloadActivity {
        private Resources keyed;

        @Override
        public Resources getResources() {
            // Built on the first call and then reused, so every lookup goes through the same
            // overriding Resources.
            if (keyed == null) {
                Resources base = super.getResources();
                keyed = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only the key and version code strings are overridden. Every other id
                        // falls through to the real resources.
                        return id == R.string.base64_publickey ? "KEY64" : id == R.string.expansion_version_code ? "7"
                                : super.getString(id);
                    }
                };
            }
            return keyed;
        }
    }

    @Test
    public void withoutAKeyTheLauncherStarts() {
        // With no key in the build, the test expects the activity to be finishing after create and
        // its next started activity to be FlyingCatLauncher.
        ActivityController<FlyingCatExpansionFileDownloadActivity> c =
                Robolectric.buildActivity(FlyingCatExpansionFileDownloadActivity.class).create();
        assertTrue(c.get().isFinishing());
        assertEquals(FlyingCatLauncher.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deliveredExpansionFileOpensInTheViewer() throws IOException {
        // The version 7 obb exists before create, so the activity is expected to open the viewer
        // with the book folder inside the zip path, <obb>/book/, and the expansion resource type.
        File obb = zip(obb(7), "book/book.xml", "<book/>");
        ActivityController<Keyed> c = Robolectric.buildActivity(Keyed.class).create();
        Intent viewer = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(FlyingCatViewerX.class.getName(), viewer.getComponent().getClassName());
        assertEquals(obb.getPath() + "/book/", viewer.getStringExtra("mgl__book_root_path"));
        assertEquals(Constants.RESOURCE_TYPE_GOOGLE_EXPANSION, viewer.getStringExtra("mgl__resource_type"));
        // Create also leaves the manager holding the flag, the zip path, version 7 and the key
        // read from resources.
        assertTrue(manager.getHasExpansionFile());
        assertEquals(obb.getPath(), manager.getZipFilePath());
        assertEquals(7, manager.getVersionNumber());
        assertEquals("KEY64", manager.getBase64KeyString());
    }

    @Test
    public void missingExpansionFileIsRefusedByTheLicenceCheck() {
        // The service is set up directly and registered as the binder for its own intent, so the
        // activity's bind reaches this instance.
        ExpansionFileDownloaderService service = Robolectric.setupService(ExpansionFileDownloaderService.class);
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), ExpansionFileDownloaderService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(RuntimeEnvironment.getApplication(), ExpansionFileDownloaderService.class),
                service.onBind(bind));
        ActivityController<Keyed> c = Robolectric.buildActivity(Keyed.class).create();
        Keyed activity = c.get();
        // The idle and fetching-URL states are fed in by hand. After them the retry button is
        // expected to be disabled while the download runs.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_IDLE);
        activity.onDownloadStateChanged(IDownloaderClient.STATE_FETCHING_URL);
        assertFalse(activity.findViewById(R.id.retryBtn).isEnabled());
        assertEquals(ExpansionFileDownloaderService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals("KEY64", service.getPublicKey());

        // Starting and resuming with no obb on disk, then draining the main looper, ends in the
        // failure text with retry enabled again.
        c.start().resume();
        ViewerTest.idle();
        TextView info = (TextView) activity.findViewById(R.id.downloadInfo);
        assertEquals("Download failed. Please try again.", info.getText().toString());
        assertTrue(activity.findViewById(R.id.retryBtn).isEnabled());

        // A retry click disables the button at once. It comes back enabled once the looper drains,
        // because the retry fails the same way.
        activity.findViewById(R.id.retryBtn).performClick();
        assertFalse(activity.findViewById(R.id.retryBtn).isEnabled());
        ViewerTest.idle();
        assertTrue(activity.findViewById(R.id.retryBtn).isEnabled());

        // 500 of 2000 gives 500 * 100 / 2000 = 25, which is expected both in the text and as the
        // progress bar value.
        DownloadProgressInfo progress = new DownloadProgressInfo();
        progress.mOverallTotal = 2000;
        progress.mOverallProgress = 500;
        activity.onDownloadProgress(progress);
        assertEquals("Expansion files downloading... 25% ( 500 / 2000 )", info.getText().toString());
        assertEquals(25, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress());
        c.pause().stop().destroy();
    }

    @Test
    public void assetDescriptorsComeFromTheExpansionFileTheZipOrTheAssets() throws IOException {
        // Three sources are tried in turn. With the expansion flag set, zip path plus entry name
        // is served from the obb. With the flag cleared and type ZIP, any zip's path plus entry
        // name is served from that zip. With LOCAL, an unknown asset yields null.
        File obb = zip(obb(7), "book/v.mp4", "video bytes", "book/a.png", "image");
        manager.setVersionNumber(7);
        manager.setHasExpansionFile(true);
        manager.setZipFilePath(obb.getPath());
        assertEquals("video bytes", read(manager.getAssetFileDescriptor(RuntimeEnvironment.getApplication(),
                obb.getPath() + "/book/v.mp4")));

        File bookZip = zip(new File(tmp.getRoot(), "x/book.zip"), "p/1.png", "page one", "p/2.png", "page two");
        manager.setHasExpansionFile(false);
        manager.setZipFilePath(null);
        manager.setResourceType(Constants.RESOURCE_TYPE_ZIP);
        assertEquals("page two", read(manager.getAssetFileDescriptor(RuntimeEnvironment.getApplication(),
                bookZip.getPath() + "/p/2.png")));

        manager.setResourceType(Constants.RESOURCE_TYPE_LOCAL);
        assertNull(manager.getAssetFileDescriptor(RuntimeEnvironment.getApplication(), "not/an/asset.png"));
    }

    @Test
    public void longSoundFromAZipIsRegistered() throws IOException {
        ActivityController<FlyingCatViewerX> viewer = ViewerTest.open("/books/a/");
        File sounds = zip(new File(tmp.getRoot(), "s/sounds.zip"), "long.mp3", "sound bytes");
        manager.setResourceType(Constants.RESOURCE_TYPE_ZIP);
        // Every media source reports 9000 ms, so the duration comes back as 9000 / 1000 = 9.0
        // seconds and the sound counts as long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(9000, 0));
        assertEquals(9.0f, FlyingCatViewerX.getSoundFileDuration(sounds.getPath() + "/long.mp3"), 0.001f);
        assertTrue(FlyingCatViewerX.isLongSoundEffect(sounds.getPath() + "/long.mp3"));
        // Unloaded before the viewer goes, so no registered player outlives this test.
        FlyingCatViewerX.unloadAllLongSoundEffects();
        viewer.pause().stop().destroy();
    }

    @Test
    public void flyingCatFileGivesItsMetadataThumbnailAndBook() throws IOException {
        // An .mgb is a zip holding metadata.json, thumbnail.png and a book folder. FlyingCatUtil
        // is expected to parse the metadata and extract only the thumbnail, into a folder named
        // after the file without its extension: lib/story.mgb gives lib/story/.
        File mgb = zip(new File(tmp.getRoot(), "lib/story.mgb"), "metadata.json", "{\"Title\":\"Story\"}",
                "thumbnail.png", "thumb", "book/book.xml", "<book/>", "book/pages/p1.txt", "one");
        FlyingCatUtil util = FlyingCatUtil.getInstance(mgb.getPath());
        assertEquals("Story", util.getMetaData().optString("Title"));
        File thumbnail = new File(util.getThumbnailPath());
        assertEquals(new File(tmp.getRoot(), "lib/story/thumbnail.png"), thumbnail);
        assertTrue(thumbnail.isFile());
        assertFalse(new File(tmp.getRoot(), "lib/story/book").exists());

        // getInstance left the book unextracted, and unzipAll is what writes it.
        FlyingCatUnZip.unzipAll(mgb.getPath(), new File(tmp.getRoot(), "lib/story").getPath());
        assertArrayEquals("one".getBytes("UTF-8"),
                java.nio.file.Files.readAllBytes(new File(tmp.getRoot(), "lib/story/book/pages/p1.txt").toPath()));
        // A missing .mgb still yields an instance, and its metadata is null rather than an
        // exception.
        assertNull(FlyingCatUtil.getInstance(new File(tmp.getRoot(), "none.mgb").getPath()).getMetaData());
    }
}
