/*
 * The app's only screen: a WebView made in code that opens the maker's web app, with AppBridge
 * registered for page JavaScript and downloads handed to Downloads. A https link that opened the
 * app is loaded and saved as "home"; otherwise the saved "home" or the default app page opens.
 * Signing asks the user to confirm with the screen lock first and answers the page in ksReply.
 */
package cloud.cytetor.maintora;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/** 메인 화면 — 웹앱을 WebView 로 열고 브리지·다운로드·뒤로 가기·인셋을 잇는다. */
public final class MainActivity extends Activity {

    /** 저장된 홈 주소가 없을 때 여는 기본 앱 화면. */
    static final String APP_URL = "https://maker.example/app";

    /**
     * Request code of the confirm-credential screen, apart from Downloads.PERM.
     */
    static final int SIGN = 9;

    SharedPreferences prefs;
    WebView web;

    /** 화면잠금 확인을 기다리는 서명 요청(한 번에 하나). */
    private byte[] signPayload;
    private String signCb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("maintora", MODE_PRIVATE);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // A plain WebViewClient keeps every link inside the app instead of an outside browser.
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new AppBridge(this), "Maintora");
        web.setDownloadListener((url, userAgent, contentDisposition, mimetype, length) ->
                Downloads.start(this, Uri.parse(url), userAgent, contentDisposition, mimetype));
        setContentView(web);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) EdgeToEdge.apply(this, web);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) BackCompat.register(this);

        // 앱을 연 https 링크는 홈으로 저장하고 연다.
        Uri link = getIntent().getData();
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && link != null
                && "https".equals(link.getScheme())) {
            prefs.edit().putString("home", link.toString()).apply();
            web.loadUrl(link.toString());
        } else {
            web.loadUrl(prefs.getString("home", APP_URL));
        }
    }

    /** Android 13~15 는 매니페스트 설정 없이는 콜백 대신 여기로 뒤로 가기를 보낸다. */
    @Override
    public void onBackPressed() {
        handleBack();
    }

    /** 웹 기록이 있으면 뒤로, 없으면 앱을 닫는다. */
    void handleBack() {
        if (web.canGoBack()) web.goBack();
        else finish();
    }

    void retry() {
        web.reload();
    }

    void exitApp() {
        finish();
    }

    String version() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Downloads.PERM && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Downloads.resume(this);
        }
    }

    /** 페이지 콜백 cb 를 결과 문자열 하나로 부른다. 어느 스레드에서든 부를 수 있다. */
    void ksReply(final String cb, final String result) {
        runOnUiThread(() -> web.evaluateJavascript(cb + "(" + JSONObject.quote(result) + ")", null));
    }

    /** 화면잠금으로 본인 확인을 받은 뒤 서명한다(키는 기기 자격증명 인증을 받아들인다). */
    void confirmSign(String payloadB64, String cb) {
        try {
            // The payload uses the same base64url alphabet as KeyStoreSigner's keys and signatures.
            byte[] payload = Base64.decode(payloadB64, Base64.URL_SAFE);
            Intent confirm = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE))
                    .createConfirmDeviceCredentialIntent("서명 확인", "화면 잠금을 풀어 서명을 승인하세요");
            // The intent is null when the device has no screen lock.
            if (confirm == null) throw new IllegalStateException("휴대폰에 화면 잠금(PIN·패턴·지문)을 먼저 설정하세요");
            signPayload = payload;
            signCb = cb;
            startActivityForResult(confirm, SIGN);
        } catch (Exception e) {
            ksReply(cb, "ERR:" + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SIGN || signCb == null) return;
        String cb = signCb;
        byte[] payload = signPayload;
        signCb = null;
        signPayload = null;
        if (resultCode != RESULT_OK) {
            ksReply(cb, "ERR:본인 확인이 취소되었습니다");
            return;
        }
        try {
            ksReply(cb, "OK:" + KeyStoreSigner.sign(payload));
        } catch (Exception e) {
            ksReply(cb, "ERR:" + e.getMessage());
        }
    }
}
