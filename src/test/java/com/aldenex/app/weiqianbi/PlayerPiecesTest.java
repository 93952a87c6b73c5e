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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
    public void waveFilePlaysEveryByteInOrder() throws Exception {
        short[] samples = new short[3001];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (i * 13);
        }
        File wav = AppRunner.wav(samples);
        AudioTrack track = track();
        new HxPlayWaveFile(wav.getPath(), 44, track, 4096).run();

        assertArrayEquals(Files.readAllBytes(wav.toPath()), played.bytes());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void missingWaveFileWritesNothing() {
        new HxPlayWaveFile("/nonexistent/voice.wav", 44, track(), 4096).run();
        assertEquals(0, played.blocks.size());
    }

    @Test
    public void queuedBlocksPlayInOrder() {
        HxPlayData data = new HxPlayData(50);
        List<short[]> written = new ArrayList<>();
        for (int block = 0; block < 3; block++) {
            short[] samples = new short[data.getBlockSize()];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) (block * 100 + i + 1);
            }
            data.setTSFinished(samples);
            written.add(samples);
        }
        List<short[]> heard = new ArrayList<>();
        HxPlayASThread[] player = new HxPlayASThread[1];
        player[0] = new HxPlayASThread(new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM) {
            @Override
            public int write(short[] audio, int offset, int size) {
                short[] block = new short[size];
                System.arraycopy(audio, offset, block, 0, size);
                heard.add(block);
                if (heard.size() == written.size()) {
                    player[0].stop();
                }
                return size;
            }
        }, data);
        player[0].run();

        assertEquals(written.size(), heard.size());
        for (int i = 0; i < written.size(); i++) {
            assertArrayEquals(written.get(i), heard.get(i));
        }
    }

    @Test
    public void ringReadsFullWhenTheWriterCatchesTheReaderAtBlockZero() {
        HxPlayData data = new HxPlayData(50);
        for (int block = 0; block < 10; block++) {
            data.setTSFinished(new short[data.getBlockSize()]);
        }
        assertEquals(0, data.getReadPosition());
        for (int block = 0; block < 10; block++) {
            data.setASFinished();
        }
        assertEquals(-1, data.getReadPosition());
    }
}
