package co.mirenix.app.liveauction;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Robolectric's ShadowAudioTrack records byte writes only: this hands 16-bit writes on to it as
 * little-endian bytes, so that its audio data listeners see them too.
 */
@Implements(AudioTrack.class)
public class PcmAudioTrackShadow extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        // size counts shorts: 100 shorts become 200 bytes, low byte first.
        ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data, offset, size);
        // The byte count written is halved back into shorts for the caller.
        return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2;
    }
}
