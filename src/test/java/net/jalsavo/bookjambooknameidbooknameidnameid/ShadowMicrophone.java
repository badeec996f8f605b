/*
 * Replaces MediaRecorder in tests so that the microphone's level and availability come from static
 * fields. It also enforces prepare before start, so code that skips prepare fails as it would on a
 * device.
 */
package net.jalsavo.bookjambooknameidbooknameidnameid;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The host's microphone for the blow detection: a test sets the level it hears, or makes it
 * unavailable. As on a device, a recorder that was not prepared cannot start.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    /**
     * Static and volatile because the test thread writes them while blow listening polls the
     * recorder from another thread. Every recorder instance sees the same values.
     */
    static volatile int level = 0;
    static volatile boolean unavailable = false;
    private boolean prepared;

    @Implementation
    protected void prepare() {
        if (unavailable) {
            throw new IllegalStateException("microphone unavailable");
        }
        super.prepare();
        prepared = true;
    }

    @Implementation
    protected void start() {
        if (!prepared) {
            throw new IllegalStateException("start before prepare");
        }
        super.start();
    }

    @Implementation
    protected int getMaxAmplitude() {
        return level;
    }
}
