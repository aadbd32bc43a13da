/*
 * Exposes methods to page JavaScript in the WebView, and each call arrives on a bridge thread
 * rather than the main thread. Anything that touches views, toasts, the clipboard or activity
 * state is therefore posted with runOnUiThread. version() and ksInfo() return their values
 * directly to the page. Key creation and signing answer later, through the activity's ksReply or
 * confirmSign, using a callback name passed in by the page.
 */
package cloud.cytetor.maintora;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 페이지 JS 가 부르는 브리지. WebView 스레드에서 호출되므로
 * 스레드 민감 UI(Toast·clipboard·WebView 제어) 는 메인 스레드로 위임한다.
 */
public final class AppBridge {

    /**
     * The activity whose prefs, web view and helper methods every bridge call drives; it is the
     * only state the bridge holds.
     */
    private final MainActivity activity;

    AppBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void share(final String title, final String text, final String url) {
        // The intent is built on the UI thread with title as the subject and text and url joined
        // by a newline, so text "A" and url "B" give "A" on one line and "B" on the next.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, title)
                        .putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
                // The chooser dialog reuses the same title as its heading.
                activity.startActivity(Intent.createChooser(send, title));
            }
        });
    }

    @JavascriptInterface
    public void copy(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("Maintora", text));
                Toast.makeText(activity, "복사했습니다", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 저장된 홈 주소를 지우고 기본 앱 화면을 연다. */
    @JavascriptInterface
    public void home() {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Removes the "home" preference first, then loads the fixed app page; apply()
                // writes the removal asynchronously without blocking the UI thread.
                activity.prefs.edit().remove("home").apply();
                activity.web.loadUrl(MainActivity.APP_URL);
            }
        });
    }

    /** 다시 시도 — 페이지 JS 에서 호출한다. */
    @JavascriptInterface
    public void retry() {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() { activity.retry(); }
        });
    }

    @JavascriptInterface
    public void exit() {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() { activity.exitApp(); }
        });
    }

    @JavascriptInterface
    public String version() {
        // Runs directly on the bridge thread instead of being posted, because JavaScript receives
        // the returned string synchronously.
        return activity.version();
    }

    // ── 서명 키(Android Keystore) — 개인키는 키스토어를 떠나지 않는다.

    @JavascriptInterface
    public String ksInfo() {
        // Builds the answer synchronously. Without a key it yields ok true, the lock flag, key
        // null and where "". Any exception collapses the whole answer to just ok false.
        try {
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("lock", KeyStoreSigner.secureLock(activity));   // 화면잠금 없이는 키 생성이 거부된다
            String pub = KeyStoreSigner.publicKey();
            out.put("key", pub == null ? JSONObject.NULL : pub);
            out.put("where", pub == null ? "" : KeyStoreSigner.where());
            return out.toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }

    @JavascriptInterface
    public void ksCreate(final String cb) {
        // Key generation runs on a new thread, so the bridge call returns at once. The result goes
        // back through ksReply as "OK:" plus the base64url public key, or "ERR:" plus the
        // exception message.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    activity.ksReply(cb, "OK:" + KeyStoreSigner.create(activity));
                } catch (Exception e) {
                    activity.ksReply(cb, "ERR:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 서명 요청을 메인 스레드에서 confirmSign 으로 넘긴다. 결과는 콜백 cb 로 페이지에 돌아간다. */
    @JavascriptInterface
    public void ksSign(final String payloadB64, final String cb) {
        // Only the hop to the main thread happens here; the signing itself is left to confirmSign.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() { activity.confirmSign(payloadB64, cb); }
        });
    }
}
