/*
 * Launches the app from its launcher intent as a Robolectric test and prints a text summary of the
 * screen, voice log and notifications. Given the page property, it reads that file as UTF-8 and
 * finishes the page through AppRunner, then waits for one voice block if playback started. The
 * summary comes after that wait, and the service is stopped and the listener removed at the end.
 */
package co.mirenix.app.liveauction;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start (not part of the test suite): launches the app in Robolectric as a phone does and
 * prints what the screen shows. With -Dpage=FILE it plays the web view's part for that page: the
 * page finishes loading and its HTML reaches local_obj.showSource.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppRunner.reset();
        HxPlayService service = AppRunner.service();
        AppRunner.Played played = new AppRunner.Played();
        MainActivity activity = AppRunner.launch(service, AppRunner.launcherIntent());
        // Read before any page file is fed, so it shows what the launch itself loaded.
        String page = shadowOf(activity.mWebView).getLastLoadedUrl();
        String file = System.getProperty("page");
        if (file != null) {
            AppRunner.finishPage(activity, new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            if (service.getPlayStatus() == HxPlayService.PlayStatusPlaying) {
                // Waits up to 10 s for a non-silent block so the sample count below includes
                // voice; the returned samples are not needed.
                played.voice(1);
            }
        }
        System.out.println("== screen");
        System.out.println("back link: " + (activity.mTextViewBack.getVisibility() == View.VISIBLE ? "'" + activity.mTextViewBack.getText() + "'" : "hidden"));
        System.out.println("title: '" + activity.mTextViewMain.getText() + "'");
        System.out.println("page: " + page);
        System.out.println("play button: " + (activity.mButtonPlay.getVisibility() != View.VISIBLE ? "hidden"
                : activity.mButtonPlay.getDrawable() instanceof AnimationDrawable ? "playing (animated)" : "muted"));
        // Halved because each recorded 16-bit sample is two bytes.
        System.out.println("samples played: " + played.bytes().length / 2);
        ShadowLog.getLogsForTag("HxPlayTimer").forEach(log -> System.out.println("voice: " + log.msg));
        for (Notification n : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " - " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        // Stops the service before the listener is removed, so writes made up to the stop are
        // still recorded.
        service.stop();
        played.close();
    }
}
