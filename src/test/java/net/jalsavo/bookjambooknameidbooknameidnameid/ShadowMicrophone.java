package net.jalsavo.bookjambooknameidbooknameidnameid;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The host's microphone for the blow detection: a test sets the level it hears. */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    static volatile int level = 0;

    @Implementation
    protected int getMaxAmplitude() {
        return level;
    }
}
