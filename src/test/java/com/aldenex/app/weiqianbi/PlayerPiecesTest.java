/*
 * Tests the playback pieces without the activity: HxPlayWaveFile writing a WAV body to an
 * AudioTrack, HxPlayASThread draining queued blocks from HxPlayData, and HxPlayData's ring
 * positions. A Played listener made per test records every write and is removed in tearDown.
 */
package com.aldenex.app.weiqianbi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import co.mirenix.app.liveauction.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerPiecesTest {
    AppRunner.Played played = new AppRunner.Played();

    @After
    public void tearDown() {
        played.close();
    }

    static AudioTrack track() {
        return new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM);
    }

    @Test
    public void waveFilePlaysTheSamplesAfterTheHeaderInOrder() throws Exception {
        // 3001 samples are 6002 body bytes, a multiple of 4096 neither in samples nor in bytes, so
        // the last read is partial.
        short[] samples = new short[3001];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (i * 13);
        }
        File wav = AppRunner.wav(samples);
        AudioTrack track = track();
        // 44 skips the header AppRunner.wav writes; run is called on this thread, so all writes
        // are done when it returns.
        new HxPlayWaveFile(wav.getPath(), 44, track, 4096).run();

        byte[] file = Files.readAllBytes(wav.toPath());
        // Only the body bytes are expected to reach the track, in file order.
        assertArrayEquals(Arrays.copyOfRange(file, 44, file.length), played.bytes());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void missingWaveFileWritesNothing() {
        new HxPlayWaveFile("/nonexistent/voice.wav", 44, track(), 4096).run();
        assertEquals(0, played.blocks.size());
    }

    @Test
    public void queuedBlocksPlayInOrder() throws Exception {
        HxPlayData data = new HxPlayData(50);
        int size = data.getBlockSize();
        short[] expected = new short[3 * size];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (short) (i + 1);
        }
        for (int block = 0; block < 3; block++) {
            data.setTSFinished(Arrays.copyOfRange(expected, block * size, (block + 1) * size));
        }
        HxPlayASThread player = new HxPlayASThread(track(), data);
        // run does not return until stopped, so this listener stops the player once three writes
        // are recorded.
        ShadowAudioTrack.OnAudioDataWrittenListener stopWhenPlayed = (track, bytes, format) -> {
            if (played.blocks.size() == 3) {
                player.stop();
            }
        };
        ShadowAudioTrack.addAudioDataListener(stopWhenPlayed);
        player.run();
        ShadowAudioTrack.removeAudioDataListener(stopWhenPlayed);

        assertArrayEquals(expected, played.voice(3));
    }

    @Test
    public void ringReadsFullWhenTheWriterCatchesTheReaderAtBlockZero() {
        HxPlayData data = new HxPlayData(50);
        // Ten writes bring the writer back round to block 0 where the reader still is; read
        // position 0 shows the ring counts as full, not empty.
        for (int block = 0; block < 10; block++) {
            data.setTSFinished(new short[data.getBlockSize()]);
        }
        assertEquals(0, data.getReadPosition());
        for (int block = 0; block < 10; block++) {
            data.setASFinished();
        }
        // After ten reads the reader has caught up, and -1 means no block is left to read.
        assertEquals(-1, data.getReadPosition());
    }
}
