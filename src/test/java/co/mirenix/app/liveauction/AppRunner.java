package co.mirenix.app.liveauction;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Starts the app under Robolectric as a phone does, for the tests and the start. */
public final class AppRunner {
    /**
     * The site's top page in these tests. The first redirect to it makes it MainActivity.MainPage.
     */
    static final String TOP = "https://www.lotfloor.example/index.jsp";

    /** MainActivity's static state outlives one test in a sandbox. */
    static void reset() {
        MainActivity.MainPage = null;
        MainActivity.blMainFinish = false;
    }

    /** The launcher intent of the installed app, as the home screen starts it. */
    static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static MainActivity launch(HxPlayService service, Intent intent) {
        return start(service, intent).get();
    }

    /** Creates HxPlayService and hands its binder to bindService, as Android does, then launches. */
    static ActivityController<MainActivity> start(HxPlayService service, Intent intent) {
        // Registered before setup(), because the activity binds during its creation. LaunchTest
        // expects exactly one bound connection.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, HxPlayService.class), service.onBind(intent));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the queued onServiceConnected and other main-looper work, so the activity is fully
        // started on return.
        idle();
        return activity;
    }

    static HxPlayService service() {
        return Robolectric.buildService(HxPlayService.class).create().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's HTML handed to local_obj.showSource, as the script that onPageFinished injects does. */
    static void finishPage(MainActivity activity, String html) throws Exception {
        WebView web = activity.mWebView;
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        showSource(activity, html);
        idle();
    }

    static void showSource(MainActivity activity, String html) throws Exception {
        // Callers pass only the inner markup, and the head tags are added around it here.
        onBridgeThread(() -> bridge(activity).showSource("<head>" + html + "</head>"));
    }

    /** The page script's local_obj. */
    static MainActivity.InJavaScriptLocalObj bridge(MainActivity activity) {
        return (MainActivity.InJavaScriptLocalObj) shadowOf(activity.mWebView).getJavascriptInterface("local_obj");
    }

    /** Runs a call from the page's script as the web view does: on its JavaBridge thread, not the main one. */
    static void onBridgeThread(Runnable call) throws Exception {
        // A fresh thread per call, so the bridge code never runs on the main looper. get() waits
        // and rethrows the call's exception inside an ExecutionException.
        ExecutorService bridge = Executors.newSingleThreadExecutor();
        try {
            bridge.submit(call).get();
        } finally {
            bridge.shutdown();
        }
    }

    /** A 16-bit mono WAV file of these samples. */
    public static File wav(short[] samples) throws IOException {
        // A 44-byte header, then two bytes per sample: 1000 samples make a 2044-byte file.
        ByteBuffer out = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8. The fmt chunk gives PCM (1), one channel,
        // 48000 Hz, 96000 bytes/s (48000 × 2), block align 2 and 16 bits.
        out.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(48000).putInt(96000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples.length * 2);
        // asShortBuffer starts at the current position 44 and keeps little-endian order, so the
        // samples follow the header.
        out.asShortBuffer().put(samples);
        File file = File.createTempFile("voice", ".wav");
        file.deleteOnExit();
        Files.write(file.toPath(), out.array());
        return file;
    }

    /** What reaches the AudioTracks, a block for each write. */
    public static final class Played implements ShadowAudioTrack.OnAudioDataWrittenListener, Closeable {
        /**
         * Written from the player threads while tests read it, so iteration must hold the list's
         * lock, as bytes() and voice() do.
         */
        public final List<byte[]> blocks = Collections.synchronizedList(new ArrayList<>());

        public Played() {
            // Recording starts at construction, so a test's field initialiser catches every write
            // until close().
            ShadowAudioTrack.addAudioDataListener(this);
        }

        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            blocks.add(data);
        }

        @Override
        public void close() {
            ShadowAudioTrack.removeAudioDataListener(this);
        }

        public byte[] bytes() {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            synchronized (blocks) {
                blocks.forEach(all::writeBytes);
            }
            return all.toByteArray();
        }

        /** The samples of the first n blocks that are not silence, waiting up to 10 s for them. */
        public short[] voice(int n) throws InterruptedException {
            List<byte[]> voice = new ArrayList<>();
            // Polls every 50 ms and rebuilds from the first block on each pass. After 10 s it
            // returns what it found, possibly fewer than n blocks, without throwing.
            for (long end = System.currentTimeMillis() + 10000; voice.size() < n && System.currentTimeMillis() < end; Thread.sleep(50)) {
                voice.clear();
                synchronized (blocks) {
                    for (byte[] block : blocks) {
                        if (voice.size() < n && !isSilent(block)) {
                            voice.add(block);
                        }
                    }
                }
            }
            // Little-endian, matching the bytes PcmAudioTrackShadow writes. An odd trailing byte
            // would be dropped by the halving below.
            ByteBuffer all = ByteBuffer.allocate(voice.stream().mapToInt(b -> b.length).sum()).order(ByteOrder.LITTLE_ENDIAN);
            voice.forEach(all::put);
            short[] samples = new short[all.capacity() / 2];
            all.flip();
            all.asShortBuffer().get(samples);
            return samples;
        }

        /**
         * Only an all-zero block is silence. A single nonzero byte counts as voice.
         */
        private static boolean isSilent(byte[] block) {
            for (byte b : block) {
                if (b != 0) {
                    return false;
                }
            }
            return true;
        }
    }
}
