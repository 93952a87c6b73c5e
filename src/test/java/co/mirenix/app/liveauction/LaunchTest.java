/*
 * Launches MainActivity under Robolectric through AppRunner and checks the first screen: the URL
 * loaded into the web view, the title bar texts and visibilities, the keep-screen-on flag, one
 * service binding and a screen-view log line. Each test resets MainActivity's static page state
 * first. A launch with a SourceUrl extra, made while a main page is already recorded, is expected
 * to open that URL as a sub page.
 */
package co.mirenix.app.liveauction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import co.mirenix.liveauction.app.AuctionConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        AppRunner.reset();
    }

    @Test
    public void launcherOpensTheMainPage() {
        MainActivity activity = AppRunner.launch(AppRunner.service(), AppRunner.launcherIntent());

        assertEquals(AuctionConfig.getMainPageUrl(), shadowOf(activity.mWebView).getLastLoadedUrl());
        assertEquals("Live Auction", activity.mTextViewMain.getText().toString());
        assertEquals(View.INVISIBLE, activity.mTextViewBack.getVisibility());
        assertEquals(View.INVISIBLE, activity.mButtonPlay.getVisibility());
        // Checked through a mask, so other window flags set alongside it do not affect the result.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Binding succeeds only because AppRunner.start registers the service's binder before the
        // launch.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(
                log -> log.msg.contains("screenview") && log.msg.contains("co.mirenix.app.liveauction.MainActivity")));
    }

    @Test
    public void closedPageNoLongerFollowsCalls() {
        // start keeps the controller so destroy can run the teardown; the log is cleared so only
        // lines caused by the call-state change below are checked.
        AppRunner.start(AppRunner.service(), AppRunner.launcherIntent()).destroy();
        ShadowLog.clear();
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().noneMatch(log -> log.msg.equals("call finish")));
    }

    @Test
    public void sourceUrlOpensASubPage() {
        // With MainPage already set, the SourceUrl launch is taken as a sub page.
        MainActivity.MainPage = AppRunner.TOP;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("SourceUrl", "https://www.lotfloor.example/lot.jsp?id=7");
        MainActivity activity = AppRunner.launch(AppRunner.service(), intent);

        assertEquals("https://www.lotfloor.example/lot.jsp?id=7", shadowOf(activity.mWebView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.mTextViewBack.getVisibility());
        assertEquals("Back", activity.mTextViewBack.getText().toString());
        assertEquals("Home", activity.mTextViewMain.getText().toString());
    }
}
