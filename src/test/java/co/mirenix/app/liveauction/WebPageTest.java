/*
 * Drives MainActivity's web clients, title bar and local_obj bridge directly and checks
 * navigation: where links load, when a sub page is started for a result, what result a closing
 * page returns, when the web view reloads, how a load error is handled and which site a Chinese
 * locale gets. Each test resets static page state and launches from the launcher intent. open
 * relaunches with any intent and refetches web and client, so later checks apply to the newest
 * activity.
 */
package co.mirenix.app.liveauction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.mirenix.app.R;
import co.mirenix.liveauction.app.AuctionConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    static final String LOT = "https://www.lotfloor.example/lot.jsp?id=7";

    MainActivity activity;
    WebView web;
    WebViewClient client;

    @Before
    public void setUp() {
        AppRunner.reset();
        open(AppRunner.launcherIntent());
    }

    void open(Intent intent) {
        activity = AppRunner.launch(AppRunner.service(), intent);
        web = activity.mWebView;
        client = shadowOf(web).getWebViewClient();
    }

    /** The top page as the site serves it: the main page redirects to it before any page is shown. */
    void redirectToTop() {
        // A fresh WebView is passed, not the activity's; afterwards MainPage is expected to hold
        // the top URL.
        assertTrue(client.shouldOverrideUrlLoading(new WebView(activity), AppRunner.TOP));
    }

    void openSubPage() {
        open(new Intent(activity, MainActivity.class).putExtra("SourceUrl", LOT));
    }

    void assertClosedWith(int ret) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        // -1 is Activity.RESULT_OK; the return extra carries the sub page's code, read as 0 when
        // absent.
        assertEquals(-1, shadow.getResultCode());
        assertEquals(ret, shadow.getResultIntent().getIntExtra("return", 0));
    }

    void assertOpened(String url) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(url, next.intent.getStringExtra("SourceUrl"));
        assertEquals(0, next.requestCode);
    }

    @Test
    public void linksLoadInPlaceUntilThePageFinishes() {
        redirectToTop();
        assertEquals(AppRunner.TOP, MainActivity.MainPage);
        // Before onPageFinished, a link loads in this same web view instead of starting an
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.lotfloor.example/index.jsp?lang=en"));
        assertEquals("https://www.lotfloor.example/index.jsp?lang=en", shadowOf(web).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // Once the page has finished, links start sub pages and a link back to the top URL closes
        // with -1.
        client.onPageFinished(web, AppRunner.TOP);
        assertTrue(client.shouldOverrideUrlLoading(web, LOT));
        assertOpened(LOT);
        assertTrue(MainActivity.blMainFinish);
        assertTrue(client.shouldOverrideUrlLoading(web, AppRunner.TOP));
        assertClosedWith(-1);
    }

    @Test
    public void newWindowLinksOpenASubPageOrCloseAtTheTop() {
        redirectToTop();
        // onCreateWindow fills the transport with the new window's web view; the message targets
        // the main looper.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        WebView window = transport.getWebView();
        WebViewClient windowClient = shadowOf(window).getWebViewClient();

        assertTrue(windowClient.shouldOverrideUrlLoading(window, LOT));
        assertOpened(LOT);
        assertTrue(windowClient.shouldOverrideUrlLoading(window, AppRunner.TOP));
        assertClosedWith(-1);
    }

    @Test
    public void titleBarBackClosesAndTheCentreTitleReloadsAtTheTopPageOrCloses() {
        redirectToTop();
        // At the top page the centre title reloads; on a sub page it closes with -1, and the back
        // link closes with no result intent.
        activity.findViewById(R.id.textViewMain).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertFalse(activity.isFinishing());

        openSubPage();
        activity.findViewById(R.id.textViewMain).performClick();
        assertClosedWith(-1);

        openSubPage();
        activity.findViewById(R.id.txtBack).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }

    void receive(int ret) {
        client.onPageFinished(web, web.getUrl());
        // The bid suffix makes a link to a sub page; its result is then fed back as if that sub
        // page had closed.
        client.shouldOverrideUrlLoading(web, LOT + "&bid=1");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, -1, new Intent().putExtra("return", ret));
    }

    @Test
    public void resultsFromASubPage() {
        redirectToTop();
        receive(-1);
        // At the top page each result, -1 or -2, reloads once and the page stays open; on a sub
        // page a -1 result closes it with -1 and no reload.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        receive(-2);
        assertEquals(2, shadowOf(web).getReloadInvocations());
        assertFalse(activity.isFinishing());

        openSubPage();
        receive(-1);
        assertEquals(0, shadowOf(web).getReloadInvocations());
        assertClosedWith(-1);
    }

    void appGo(String command) throws Exception {
        MainActivity.InJavaScriptLocalObj bridge = AppRunner.bridge(activity);
        // bridge is fetched on the test thread but called on the bridge thread, as the page's
        // script would call it.
        AppRunner.onBridgeThread(() -> bridge.appGo(command));
    }

    @Test
    public void appGoAtTheTopPageOnlyReloads() throws Exception {
        for (String command : new String[] {"LOGINED", "BACKANDRELOAD", "CLOSE"}) {
            appGo(command);
        }
        assertFalse(activity.isFinishing());
        appGo("RELOAD");
        // The bridge thread leaves the web view to the main thread.
        assertEquals(0, shadowOf(web).getReloadInvocations());
        AppRunner.idle();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void appGoOnASubPage() throws Exception {
        redirectToTop();
        openSubPage();
        appGo("LOGINED");
        assertClosedWith(-1);
        openSubPage();
        appGo("BACKANDRELOAD");
        assertClosedWith(-2);
        openSubPage();
        appGo("RELOAD");
        AppRunner.idle();
        // On a sub page RELOAD takes effect once the main looper runs and the page stays open;
        // CLOSE finishes with no result intent.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertFalse(activity.isFinishing());
        appGo("CLOSE");
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void hostLookupErrorOffersAReload() {
        // -6 is WebViewClient.ERROR_CONNECT and shows no dialog; -2, ERROR_HOST_LOOKUP, loads an
        // error page with the message and code and shows a dialog whose positive button reloads
        // the main page URL.
        client.onReceivedError(web, -6, "connection refused", AuctionConfig.getMainPageUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        client.onReceivedError(web, -2, "host lookup failed", AuctionConfig.getMainPageUrl());
        assertTrue(shadowOf(web).getLastLoadedUrl().contains(activity.getString(R.string.error_web_msg) + "-2"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertEquals(AuctionConfig.getMainPageUrl(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void chinaLoadsTheCnSite() {
        // Locale.setDefault is JVM-wide, so the old default is restored in finally to keep later
        // tests unaffected.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.CHINA);
            open(AppRunner.launcherIntent());
            assertEquals("https://cn.lotfloor.example/mweb.jsp", shadowOf(web).getLastLoadedUrl());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
