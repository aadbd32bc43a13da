/*
 * Hands web downloads to the system DownloadManager, which saves them in the public Downloads
 * folder with the page's cookies and user agent. start() first rejects paths meant for a PC. Below
 * API 29 it asks for storage permission and parks the request in static fields; resume() replays
 * that request once permission is granted. fileName() picks the saved name from
 * Content-Disposition, or failing that from the URL.
 */
package cloud.cytetor.maintora;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.net.URLDecoder;

/** 파일 다운로드 — URL 을 DownloadManager 로 넘겨 "다운로드" 폴더로 저장한다(쿠키를 넘겨 로그인 유지). */
final class Downloads {

    private Downloads() {}

    /**
     * Request code passed to requestPermissions, which tells this storage request apart from
     * others in the activity's permission results.
     */
    static final int PERM = 8;

    /**
     * Only one download can be pending. A second start() before the permission result overwrites
     * the first, and pendingUri being null means nothing is waiting.
     */
    private static String pendingCd;
    private static String pendingMime;
    private static String pendingUa;
    private static Uri pendingUri;

    static void start(MainActivity a, Uri uri, String ua, String cd, String mime) {
        // PC 등록 파일(/enroll)/PC 설치 묶음(/i/...)은 휴대폰에서 받을 수 없는 PC 설치 파일 — 권한 요청 전에 막는다.
        String p = uri.getPath() == null ? "" : uri.getPath();
        if (p.equals("/enroll") || p.startsWith("/i/")) {
            new AlertDialog.Builder(a)
                    .setTitle("휴대폰에서는 받을 수 없는 파일")
                    .setMessage("PC 등록 파일과 PC 설치 묶음은 설치할 PC 에서 받아야 합니다.\n\n"
                            + "[PC 등록] 화면의 'PC 설치 링크'를 카카오톡·문자·메일로 그 PC 에 보낸 뒤, PC 에서 링크를 여세요.")
                    .setPositiveButton("확인", null).show();
            return;
        }
        // API 29 미만만 저장소 쓰기 런타임 권한을 요청한다(요청 코드 PERM=8).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && a.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The arguments are saved because requestPermissions returns immediately and the
            // user's answer arrives later.
            pendingUri = uri; pendingUa = ua; pendingCd = cd; pendingMime = mime;
            a.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERM);
            return; // 권한 결과 후 resume 에서 재개
        }
        enqueue(a, uri, ua, cd, mime);
    }

    /** 권한 허용 후 대기 중이던 다운로드를 이어 받는다. */
    static void resume(MainActivity a) {
        if (pendingUri == null) return;
        // pendingUri is cleared before enqueueing, so a repeated resume() does nothing.
        Uri u = pendingUri; pendingUri = null;
        enqueue(a, u, pendingUa, pendingCd, pendingMime);
    }

    private static void enqueue(MainActivity a, Uri uri, String ua, String cd, String mime) {
        String name = fileName(uri, cd, mime);
        try {
            DownloadManager.Request req = new DownloadManager.Request(uri);
            String cookies = CookieManager.getInstance().getCookie(uri.toString());
            if (cookies != null) req.addRequestHeader("Cookie", cookies); // 로그인 세션 이관
            if (ua != null) req.addRequestHeader("User-Agent", ua);
            if (mime != null && mime.length() > 0) req.setMimeType(mime);
            req.setTitle(name);
            req.setDescription("Maintora 앱");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // DownloadManager writes the file itself into the public Downloads directory under the
            // sanitized name.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(req);
            Toast.makeText(a, "내려받는 중: " + name + "\n끝나면 알림이 옵니다 ('다운로드' 폴더)",
                           Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(a, "내려받지 못했습니다: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 파일명: RFC5987 filename* 우선, 없으면 URLUtil.guessFileName. */
    static String fileName(Uri uri, String contentDisposition, String mime) {
        String fromExtStar = null;
        if (contentDisposition != null) {
            String low = contentDisposition.toLowerCase();
            // The search runs on a lowercased copy so mixed-case headers also match; the index is
            // then applied to the original string to keep the name's own case.
            int i = low.indexOf("filename*=utf-8''");
            if (i >= 0) {
                // 17 is the length of the prefix filename*=utf-8'', so for
                // filename*=UTF-8''a%20b.pdf; x, v starts at a%20b.pdf and the cut at ';' leaves
                // just that value.
                String v = contentDisposition.substring(i + 17);
                int semi = v.indexOf(';');
                if (semi >= 0) v = v.substring(0, semi);
                // URLDecoder would turn '+' into a space, so it is escaped to %2B first and
                // survives as a literal '+'. A decoding failure leaves fromExtStar null.
                try { fromExtStar = URLDecoder.decode(v.trim().replace("+", "%2B"), "UTF-8"); }
                catch (Exception ignore) {}
            }
        }
        String name = fromExtStar;
        if (name == null || name.isEmpty()) {
            name = URLUtil.guessFileName(uri.toString(), contentDisposition, mime);
        }
        // Path separators, other reserved characters and control characters all become '_', e.g.
        // a/b:c.txt turns into a_b_c.txt.
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // If nothing remains after trimming, a fixed fallback name is returned.
        return name.isEmpty() ? "Maintora_파일" : name;
    }
}
