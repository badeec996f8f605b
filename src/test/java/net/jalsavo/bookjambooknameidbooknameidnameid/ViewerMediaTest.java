/*
 * Drives the static hooks the engine calls on FlyingCatViewerX for video, long sound effects and
 * blow detection, against one viewer opened before each test and destroyed after it. Video tests
 * register fake media lengths and issue the engine's play call. They then find the surface view it
 * added to the frame and fire surfaceCreated on its player as the host would once the surface
 * exists. Long sounds are inspected through reflection into the viewer's static player map.
 * Blowing is observed through a counter system property, with ShadowMicrophone setting the level
 * heard.
 */
package net.jalsavo.bookjambooknameidbooknameidnameid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/** What the engine asks of the viewer for video, long sounds and blowing. */
@RunWith(RobolectricTestRunner.class)
public class ViewerMediaTest {
    /**
     * Opened anew for every test, because JUnit builds one instance per test method.
     */
    ActivityController<FlyingCatViewerX> controller = ViewerTest.open("/books/a/");

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    static void media(String path, int durationMs) {
        // Sets the length in milliseconds and a prepare delay of 0, so preparation completes as
        // soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** The engine's video call, then the surface that the host creates for it. */
    FlyingCatMediaPlayer playVideo(String path, boolean autoPlay, boolean showControls) {
        // The numbers act as centre x 160, centre y 200, width 120 and height 80. The asserts
        // below expect a left margin of 160 - 120 / 2 = 100 and a top margin of 200 - 80 / 2 =
        // 160.
        FlyingCatViewerX.readyForPlayVideo(path, 160, 200, 120, 80, autoPlay, showControls);
        ViewerTest.idle();
        // 119933 is the viewer's frame. The newest video container is its last child, and the
        // surface view is that container's first child.
        RelativeLayout frame = (RelativeLayout) controller.get().findViewById(119933);
        ViewGroup video = (ViewGroup) frame.getChildAt(frame.getChildCount() - 1);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) video.getLayoutParams();
        assertEquals(120, params.width);
        assertEquals(80, params.height);
        assertEquals(100, params.leftMargin);
        assertEquals(160, params.topMargin);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) video.getChildAt(0)).getFakeSurfaceHolder();
        // The player registered itself as the surface callback, which is how the test gets hold of
        // it.
        FlyingCatMediaPlayer player = (FlyingCatMediaPlayer) holder.getCallbacks().iterator().next();
        player.surfaceCreated(holder);
        ViewerTest.idle();
        return player;
    }

    View controls() {
        // The controls live in a separate window, so they are found among the window manager's
        // views by their play button. Null means none is shown.
        ShadowWindowManagerImpl windows = Shadow.extract(controller.get().getWindowManager());
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.playBtn) != null) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void videoPlaysWithItsControls() {
        // 8,000,000 ms keeps both seek targets below well inside the clip.
        media("/v/clip.mp4", 8000000);
        FlyingCatMediaPlayer player = playVideo("/v/clip.mp4", true, true);
        assertTrue(player.isPlaying());
        View controls = controls();
        assertNotNull(controls);
        controls.onWindowFocusChanged(true);
        // The controls are expected in an application panel window, showing the pause icon while
        // playing.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, ((WindowManager.LayoutParams) controls.getLayoutParams()).type);
        ImageButton play = (ImageButton) controls.findViewById(R.id.playBtn);
        assertEquals(R.drawable.pauseicon, shadowOf(play.getBackground()).getCreatedFromResId());

        // The button toggles: playback pauses and the icon switches to play.
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.playicon, shadowOf(play.getBackground()).getCreatedFromResId());

        SeekBar seek = (SeekBar) controls.findViewById(R.id.seekBar);
        TextView time = (TextView) controls.findViewById(R.id.timeTextView);
        assertEquals(8000000, seek.getMax());
        // A seek takes effect on stopTrackingTouch. 65000 ms is 65 s, shown as 1:05. 3725000 ms is
        // 3725 s = 1 h 2 min 5 s, shown as 1:02:05.
        seek.setProgress(65000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        ViewerTest.idle();
        assertEquals(65000, player.getCurrentPosition());
        assertEquals("1:05", time.getText().toString());
        seek.setProgress(3725000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals("1:02:05", time.getText().toString());

        ((ViewGroup) play.getParent()).getChildAt(1).performClick();
        ViewerTest.idle();
        // The click on the control at index 1 beside the play button restarted the video, which is
        // playing again from position 0.
        assertTrue(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());

        FlyingCatViewerX.cleanVideoView();
        ViewerTest.idle();
        // The test advances the looper by one second before checking that the controls, the
        // playback and the container view are all gone.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertNull(controls());
        assertFalse(player.isPlaying());
        RelativeLayout frame = (RelativeLayout) controller.get().findViewById(119933);
        assertFalse(frame.indexOfChild(player.getMediaPlayerView()) >= 0);
    }

    @Test
    public void pauseAndResumeKeepThePosition() {
        media("/v/plain.mp4", 60000);
        FlyingCatMediaPlayer player = playVideo("/v/plain.mp4", true, false);
        assertNull(controls());
        // Three seconds of playback, so the paused position is at least 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        FlyingCatViewerX.pauseVideoView();
        ViewerTest.idle();
        assertFalse(player.isPlaying());
        int paused = player.getPausedPosition();
        assertTrue(paused >= 3000);
        // A seek to 0 while paused does not stick, because resume returns to the stored paused
        // position.
        player.seekTo(0);
        ViewerTest.idle();
        FlyingCatViewerX.resumeVideoView();
        ViewerTest.idle();
        assertTrue(player.isPlaying());
        assertEquals(paused, player.getCurrentPosition());

        // A recreated surface releases the player it replaces.
        MediaPlayer old = player.getMediaPlayer();
        // A second surfaceCreated is expected to release the previous MediaPlayer, which is then
        // in END.
        player.surfaceCreated(((SurfaceView) player.getMediaPlayerView().getChildAt(0)).getHolder());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());

        // Without autoplay the video waits for the engine's resume.
        media("/v/later.mp4", 60000);
        // With autoplay off the video is prepared but stays idle until resumeVideoView.
        FlyingCatMediaPlayer later = playVideo("/v/later.mp4", false, false);
        assertFalse(later.isPlaying());
        FlyingCatViewerX.resumeVideoView();
        ViewerTest.idle();
        assertTrue(later.isPlaying());
    }

    @Test
    public void everyVideoOnAPageIsPausedAndCleanedAndAPageTurnKeepsTheNewOne() {
        // Two videos on one page. Pause and resume reach both, and a clean followed by a new video
        // removes both old views while the new one stays in the frame and plays.
        media("/v/first.mp4", 75000);
        media("/v/second.mp4", 20000);
        media("/v/next.mp4", 30000);
        FlyingCatMediaPlayer first = playVideo("/v/first.mp4", true, false);
        FlyingCatMediaPlayer second = playVideo("/v/second.mp4", true, false);
        FlyingCatViewerX.pauseVideoView();
        ViewerTest.idle();
        assertFalse(first.isPlaying());
        assertFalse(second.isPlaying());
        FlyingCatViewerX.resumeVideoView();
        ViewerTest.idle();
        assertTrue(first.isPlaying());

        FlyingCatViewerX.cleanVideoView();
        ViewerTest.idle();
        FlyingCatMediaPlayer next = playVideo("/v/next.mp4", true, false);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        RelativeLayout frame = (RelativeLayout) controller.get().findViewById(119933);
        assertFalse(frame.indexOfChild(first.getMediaPlayerView()) >= 0);
        assertFalse(frame.indexOfChild(second.getMediaPlayerView()) >= 0);
        assertFalse(first.isPlaying());
        assertTrue(frame.indexOfChild(next.getMediaPlayerView()) >= 0);
        assertTrue(next.isPlaying());
    }

    @SuppressWarnings("unchecked")
    static MediaPlayer longSound(String path) throws Exception {
        // Reads the static mLongSoundEffectPlayer, then its mPathMediaPlayerMap, to get the player
        // kept for a path. The result is null when the path is not registered.
        Field field = FlyingCatViewerX.class.getDeclaredField("mLongSoundEffectPlayer");
        field.setAccessible(true);
        Field map = FlyingCatLongSoundEffects.class.getDeclaredField("mPathMediaPlayerMap");
        map.setAccessible(true);
        return ((Map<String, MediaPlayer>) map.get(field.get(null))).get(path);
    }

    @Test
    public void longSoundsAreRegisteredAndControlled() throws Exception {
        List<MediaPlayer> created = new ArrayList<MediaPlayer>();
        // Collects every MediaPlayer in creation order, so index 2 is the one made for click.mp3.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        media("/s/rain.mp3", 8000);
        media("/s/wind.mp3", 12000);
        media("/s/click.mp3", 3000);
        // Durations come back in seconds, so 8000 ms gives 8.0. A 3 s sound is released at once
        // and not kept as long, while the 8 s and 12 s sounds stay registered. An unknown path
        // gives 0.0.
        assertEquals(8.0f, FlyingCatViewerX.getSoundFileDuration("/s/rain.mp3"), 0.001f);
        assertEquals(12.0f, FlyingCatViewerX.getSoundFileDuration("/s/wind.mp3"), 0.001f);
        assertEquals(3.0f, FlyingCatViewerX.getSoundFileDuration("/s/click.mp3"), 0.001f);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created.get(2)).getState());
        assertEquals(0.0f, FlyingCatViewerX.getSoundFileDuration("/s/missing.mp3"), 0.001f);
        assertTrue(FlyingCatViewerX.isLongSoundEffect("/s/rain.mp3"));
        assertFalse(FlyingCatViewerX.isLongSoundEffect("/s/click.mp3"));
        MediaPlayer rain = longSound("/s/rain.mp3");
        MediaPlayer wind = longSound("/s/wind.mp3");

        // Plain play does not loop and the loop variant sets looping. Pause and resume then act on
        // every registered player.
        FlyingCatViewerX.playLongSoundEffect("/s/rain.mp3");
        FlyingCatViewerX.playLongSoundEffectLoop("/s/wind.mp3");
        assertTrue(rain.isPlaying());
        assertFalse(rain.isLooping());
        assertTrue(wind.isPlaying());
        assertTrue(wind.isLooping());

        FlyingCatViewerX.pauseAllLongSoundEffects();
        assertFalse(rain.isPlaying());
        assertFalse(wind.isPlaying());
        FlyingCatViewerX.resumeAllLongSoundEffects();
        assertTrue(rain.isPlaying());
        assertTrue(wind.isPlaying());

        // After two seconds of play, stopping both halts the player and rewinds it to 0.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        FlyingCatViewerX.stopLongSoundEffect("/s/rain.mp3");
        ViewerTest.idle();
        assertFalse(rain.isPlaying());
        assertEquals(0, rain.getCurrentPosition());

        // Unloading forgets every path, so neither sound counts as long any more.
        FlyingCatViewerX.unloadAllLongSoundEffects();
        assertFalse(FlyingCatViewerX.isLongSoundEffect("/s/rain.mp3"));
        assertFalse(FlyingCatViewerX.isLongSoundEffect("/s/wind.mp3"));
    }

    static int blows() {
        // Reads the blow count kept in the game.detectedBlow system property, 0 when it is unset.
        // Tests only compare the count before and after.
        return Integer.parseInt(System.getProperty("game.detectedBlow", "0"));
    }

    @Test
    public void loudBlowingReachesTheEngineUntilAudioIsCleaned() throws InterruptedException {
        // At level 0, 700 ms of listening must add no blows. At 20000 the count must rise within a
        // 3 s window that is polled every 20 ms.
        ShadowMicrophone.level = 0;
        int before = blows();
        FlyingCatViewerX.startBlowListening();
        Thread.sleep(700);
        assertEquals(before, blows());
        ShadowMicrophone.level = 20000;
        long end = System.currentTimeMillis() + 3000;
        while (blows() == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(blows() > before);
        // After cleanAudio and a 100 ms allowance for a sample already under way, 1.1 s more must
        // bring no new blows.
        FlyingCatViewerX.cleanAudio();
        Thread.sleep(100);
        int after = blows();
        Thread.sleep(1100);
        assertEquals(after, blows());

        // A microphone that cannot be prepared detects nothing, and the engine's call returns.
        ShadowMicrophone.unavailable = true;
        // With prepare throwing, startBlowListening must still return and count nothing. The
        // static shadow settings are reset afterwards so later tests get a working, silent
        // microphone.
        FlyingCatViewerX.startBlowListening();
        Thread.sleep(700);
        assertEquals(after, blows());
        FlyingCatViewerX.cleanAudio();
        ShadowMicrophone.unavailable = false;
        ShadowMicrophone.level = 0;
    }
}
