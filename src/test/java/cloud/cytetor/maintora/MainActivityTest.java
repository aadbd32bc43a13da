/*
 * Drives MainActivity under Robolectric the way Android would, through a launcher or link intent.
 * It then calls the AppBridge object that the page sees, and checks the WebView, the preferences,
 * started intents, the clipboard, toasts and DownloadManager. start, bridge and idle are shared
 * helpers, also used by Launch and SigningKeyTest. After each bridge call a test runs idle, so
 * anything posted to the main looper has run before the assertions.
 */
package cloud.cytetor.maintora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsets;
import android.window.WindowOnBackInvokedDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** 앱의 일: MainActivity 를 런처·링크처럼 띄우고, 페이지가 받은 브리지로 부른다. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() carries the activity through create, start and resume, so onCreate has already built
     * the WebView and loaded its first page when this returns.
     */
    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * ACTION_MAIN with no data takes onCreate's else branch: it loads the saved "home" preference
     * if there is one, otherwise APP_URL.
     */
    static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** The bridge object that the page's JavaScript sees as window.Maintora. */
    static AppBridge bridge(MainActivity a) {
        // Reads back the object that onCreate registered with addJavascriptInterface under the
        // name "Maintora"; the cast fails if anything else is registered under that name.
        return (AppBridge) shadowOf(a.web).getJavascriptInterface("Maintora");
    }

    /**
     * Runs the tasks queued on the main looper, such as ksReply's runOnUiThread work when ksReply
     * was called from another thread.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startOpensTheAppPageWithJavaScriptBridgeAndInsets() {
        MainActivity a = start();
        assertEquals("https://maker.example/app", shadowOf(a.web).getLastLoadedUrl());
        assertTrue(a.web.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge(a));
        // Insets.of takes left, top, right and bottom, so the test expects the system-bar top of 2
        // and bottom of 4 to become the WebView's top and bottom padding; this needs onCreate to
        // have applied EdgeToEdge, which it does on Android 11 and later.
        a.web.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(2, a.web.getPaddingTop());
        assertEquals(4, a.web.getPaddingBottom());
    }

    @Test
    public void linkIsLoadedAndSavedAsHome() {
        // The first launch takes onCreate's link branch, which stores the https link under "home";
        // the second, plain launch then loads that link instead of APP_URL.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maker.example/t/42")));
        MainActivity again = start();
        assertEquals("https://maker.example/t/42", shadowOf(again.web).getLastLoadedUrl());
    }

    /** A back gesture, delivered as the platform delivers it: to its top back callback. */
    static void back(Activity a) {
        ((WindowOnBackInvokedDispatcher) a.getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher()).getTopCallback().onBackInvoked();
        // Drains the work the callback posted before the caller checks history or finishing.
        idle();
    }

    @Test
    public void backGoesBackInHistoryThenCloses() {
        MainActivity a = start();
        ShadowWebView web = shadowOf(a.web);
        // With history, handleBack calls goBack once and keeps the activity open; without history,
        // the same gesture finishes the activity.
        web.setCanGoBack(true);
        back(a);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(a.isFinishing());
        web.setCanGoBack(false);
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void shareOpensChooserOverSend() {
        MainActivity a = start();
        // Expects a chooser wrapping ACTION_SEND, with the title as the subject and the text and
        // link joined by a newline as the body.
        bridge(a).share("제목", "본문", "https://maker.example/s");
        idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("제목", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("본문\nhttps://maker.example/s", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void copyPutsTextOnClipboard() {
        MainActivity a = start();
        bridge(a).copy("복사할 글");
        idle();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Maintora", cm.getPrimaryClip().getDescription().getLabel());
        assertEquals("복사할 글", cm.getPrimaryClip().getItemAt(0).getText());
        assertEquals("복사했습니다", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeForgetsSavedHomeAndOpensAppPage() {
        // Starting from a link leaves a saved home for home() to forget, so the test can check
        // both that APP_URL loads and that the "home" key is gone.
        MainActivity a = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://maker.example/t/42")));
        bridge(a).home();
        idle();
        assertEquals("https://maker.example/app", shadowOf(a.web).getLastLoadedUrl());
        assertNull(a.prefs.getString("home", null));
    }

    @Test
    public void retryReloadsAndExitFinishes() {
        MainActivity a = start();
        // Each bridge call is checked only by its effect: one reload of the WebView, then a
        // finishing activity.
        bridge(a).retry();
        idle();
        assertEquals(1, shadowOf(a.web).getReloadInvocations());
        bridge(a).exit();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void versionIsTheManifestVersionName() {
        // version() reads versionName from the package info, so the expected value follows the
        // manifest of the test build.
        assertEquals("1.0", bridge(start()).version());
    }

    @Test
    public void downloadIsHandedToDownloadManager() {
        MainActivity a = start();
        // Calls the listener that onCreate set, which passes the URL, user agent, disposition and
        // type to Downloads.start; the length argument of 10 is not passed on.
        shadowOf(a.web).getDownloadListener().onDownloadStart("https://maker.example/files/7",
                "UA/1", "attachment; filename*=UTF-8''%EB%B3%B4%EA%B3%A0%EC%84%9C.pdf",
                "application/pdf", 10);
        ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest req = shadowOf(dm.getRequest(0));
        // The title comes from the UTF-8 filename* parameter, and the toast is expected to name
        // the same file.
        assertEquals("보고서.pdf", req.getTitle());
        assertEquals("application/pdf", req.getMimeType());
        assertTrue(req.getRequestHeaders().toString().contains("UA/1"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("보고서.pdf"));
    }

    @Test
    public void pcOnlyDownloadShowsDialogInstead() {
        MainActivity a = start();
        // A URL with no Content-Disposition and a generic binary type is expected to open a dialog
        // and queue no download request.
        shadowOf(a.web).getDownloadListener().onDownloadStart("https://maker.example/enroll",
                "UA/1", null, "application/octet-stream", 10);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());
    }
}
