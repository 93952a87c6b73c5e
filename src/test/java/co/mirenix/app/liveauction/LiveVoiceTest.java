/*
 * Plays pages through MainActivity and HxPlayService against a local server process that serves
 * the voice config and streams a WAV of known samples. It checks play status, play button, ongoing
 * notification and the samples that reach the AudioTracks. The server starts once per JVM and its
 * printed URL goes into the auction.voiceConfigUrl property. Each test then resets static state
 * and launches afresh; tearDown stops the service and unregisters the Played listener.
 */
package co.mirenix.app.liveauction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.telephony.TelephonyManager;
import android.view.View;

import co.mirenix.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveVoiceTest {
    static final String MARKED_PAGE = "<body><!--checkauctiononline--><p>Lot 7</p></body>";
    /**
     * Filled with i*7+1 (1, 8, 15, ...), so neighbouring samples differ and a shift or reorder in
     * playback fails the comparison.
     */
    static final short[] VOICE = new short[1000];
    /**
     * Static so one server process serves every test; null until the first setUp.
     */
    static Process standIn;

    HxPlayService service;
    MainActivity activity;
    /**
     * Created with the test instance, so its listener is registered before setUp launches
     * anything.
     */
    AppRunner.Played played = new AppRunner.Played();

    /** The voice and config server stand-in, started once: HxPlayConfig keeps the config it read. */
    static synchronized void startStandIn() throws Exception {
        // Together with synchronized, this check starts the process only once per JVM.
        if (standIn != null) {
            return;
        }
        for (int i = 0; i < VOICE.length; i++) {
            VOICE[i] = (short) (i * 7 + 1);
        }
        File wav = AppRunner.wav(VOICE);
        // Runs the server as a single source file on this JVM's own java launcher, passing the WAV
        // path and the password it will accept; stderr is merged so the one stream carries both.
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/VoiceServer.java", wav.getPath(), "secret").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        // Blocks until the server prints its first line, which is taken as the config URL.
        String url = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        System.setProperty("auction.voiceConfigUrl", url);
    }

    @Before
    public void setUp() throws Exception {
        startStandIn();
        AppRunner.reset();
        service = AppRunner.service();
        activity = AppRunner.launch(service, AppRunner.launcherIntent());
    }

    @After
    public void tearDown() {
        service.stop();
        played.close();
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    void assertPlaying() {
        assertEquals(HxPlayService.PlayStatusPlaying, service.getPlayStatus());
        assertEquals(View.VISIBLE, activity.mButtonPlay.getVisibility());
        // A playing button holds a running AnimationDrawable; a muted one holds a drawable made
        // from R.drawable.music_no.
        assertTrue(((AnimationDrawable) activity.mButtonPlay.getDrawable()).isRunning());
        Notification notification = notifications().get(0);
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("Live Auction", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    void assertMuted() {
        assertEquals(HxPlayService.PlayStatusMute, service.getPlayStatus());
        assertEquals(View.VISIBLE, activity.mButtonPlay.getVisibility());
        assertEquals(R.drawable.music_no, shadowOf(activity.mButtonPlay.getDrawable()).getCreatedFromResId());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void markedPagePlaysTheVoiceInOrder() throws Exception {
        AppRunner.finishPage(activity, MARKED_PAGE);
        assertPlaying();

        // Non-silent blocks only, so silence written before voice arrives is skipped.
        short[] samples = played.voice(2);
        // Each voice block holds 48100 samples, so the second block starts 100 samples into a
        // repeat of VOICE (48100 mod 1000 = 100); indexing by i mod 1000 follows that wrap.
        assertEquals(2 * 48100, samples.length);
        for (int i = 0; i < samples.length; i++) {
            assertEquals("sample " + i, VOICE[i % VOICE.length], samples[i]);
        }
    }

    @Test
    public void tapMutesAndASecondTapPlaysAgain() throws Exception {
        AppRunner.finishPage(activity, MARKED_PAGE);
        // Kept before the tap so its state can be checked after muting.
        AudioTrack track = service.trackplayer;
        activity.mButtonPlay.performClick();
        AppRunner.idle();
        assertMuted();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());

        // A page that finishes while muted leaves the button to the main thread, and muted.
        Drawable muted = activity.mButtonPlay.getDrawable();
        // Runs on a bridge thread; the drawable is still the same object when it returns, so the
        // button changes only once the main looper runs.
        AppRunner.showSource(activity, MARKED_PAGE);
        assertSame(muted, activity.mButtonPlay.getDrawable());
        AppRunner.idle();
        assertMuted();

        activity.mButtonPlay.performClick();
        AppRunner.idle();
        assertPlaying();
    }

    @Test
    public void ringingStopsTheVoiceAndIdleRefreshesTheButton() throws Exception {
        AppRunner.finishPage(activity, MARKED_PAGE);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing mutes at once, with no looper idle; returning to idle refreshes the button only
        // after idling.
        assertEquals(HxPlayService.PlayStatusMute, service.getPlayStatus());
        assertTrue(notifications().isEmpty());

        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppRunner.idle();
        assertMuted();
    }

    @Test
    public void wrongPasswordPlaysNothingAndLogsTheError() throws Exception {
        // Swaps the password in the cached config so the server refuses the link; finally restores
        // it, because the config outlives the test.
        Field password = HxPlayConfig.class.getDeclaredField("HxVoicePass");
        password.setAccessible(true);
        password.set(HxPlayConfig.getConfig(), "wrong");
        try {
            AppRunner.finishPage(activity, MARKED_PAGE);
        } finally {
            password.set(HxPlayConfig.getConfig(), "secret");
        }
        // Leaves the playing threads time to try the link and log the error.
        Thread.sleep(600);
        assertEquals(0, played.blocks.size());
        assertTrue(ShadowLog.getLogsForTag("HxPlayTimer").stream()
                .anyMatch(log -> log.msg.equals("Connection Error: wrong password")));
    }

    @Test
    public void configThatCouldNotBeReadIsReadAgainOnTheNextPlay() throws Exception {
        // Clearing the static config forces a fresh read, and the missing.json URL makes that read
        // fail.
        Field config = HxPlayConfig.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
        String url = System.getProperty("auction.voiceConfigUrl");
        System.setProperty("auction.voiceConfigUrl", url.replace("auction.json", "missing.json"));
        try {
            AppRunner.finishPage(activity, MARKED_PAGE);
        } finally {
            System.setProperty("auction.voiceConfigUrl", url);
        }
        // Mute then play again; the second play reads the config anew from the restored URL.
        activity.mButtonPlay.performClick();
        activity.mButtonPlay.performClick();
        AppRunner.idle();
        // Compares one full pass of VOICE at the start of the first non-silent block.
        assertArrayEquals(VOICE, Arrays.copyOf(played.voice(1), VOICE.length));
    }

    @Test
    public void pageWithoutTheMarkStartsNothing() throws Exception {
        AppRunner.finishPage(activity, "<body><p>Lot 7</p></body>");
        assertEquals(HxPlayService.PlayStatusNone, service.getPlayStatus());
        assertEquals(View.INVISIBLE, activity.mButtonPlay.getVisibility());
        assertTrue(notifications().isEmpty());
    }
}
