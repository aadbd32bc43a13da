/*
 * Walks the signing key's life through the page's bridge. ksInfo answers at once as JSON, while
 * ksCreate and ksSign answer later through ksReply, which reply() reads from the WebView's last
 * evaluated JavaScript. Each test installs a fresh keystore provider and starts a new activity.
 * create must run before sign, and sign answers the confirm-credential screen itself through
 * Robolectric.
 */
package cloud.cytetor.maintora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** 서명 키의 일: 페이지가 ksInfo·ksCreate·ksSign 을 부르고 ksReply 로 답을 받는다. */
@RunWith(RobolectricTestRunner.class)
public class SigningKeyTest {

    private MainActivity activity;
    private AppBridge bridge;

    @Before
    public void setUp() {
        // A new, empty device keystore for each test, as Android installs its own at boot.
        Security.removeProvider("AndroidKeyStore");
        // The provider keeps its keys in instance memory, so replacing the old provider with a new
        // one gives each test an empty store; it must be installed before the activity starts.
        Security.addProvider(new device.AndroidKeyStore());
        activity = MainActivityTest.start();
        bridge = MainActivityTest.bridge(activity);
    }

    /** Waits for the page's callback cb and returns the answer that it was called with. */
    private String reply(String cb) throws Exception {
        String js = "";
        // Polls up to 500 times at 20 ms each, about ten seconds, draining the main looper each
        // time, and stops once the last evaluated script is a call to cb; an earlier reply to
        // another callback is not taken for this one.
        for (int i = 0; i < 500 && !js.startsWith(cb + "("); i++) {
            Thread.sleep(20);
            MainActivityTest.idle();
            js = String.valueOf(shadowOf(activity.web).getLastEvaluatedJavascript());
        }
        assertTrue(js, js.startsWith(cb + "(\"") && js.endsWith("\")"));
        // ksReply wraps the result with JSONObject.quote, so cutting off cb plus (" at the front
        // and ") at the end leaves the answer, for example OK:… for onKey.
        return js.substring(cb.length() + 2, js.length() - 2);
    }

    private String create() throws Exception {
        // Without a secure device the create is refused, as createNeedsScreenLock shows; whatever
        // follows OK: is returned as the public key.
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        bridge.ksCreate("onKey");
        String answer = reply("onKey");
        assertTrue(answer, answer.startsWith("OK:"));
        return answer.substring(3);
    }

    /** Runs ksSign and answers the confirm-credential screen with the given result. */
    private String sign(String payloadB64, int result) throws Exception {
        bridge.ksSign(payloadB64, "onSig");
        MainActivityTest.idle();
        // The confirm screen is started for a result. receiveResult then feeds onActivityResult,
        // which answers OK: with the signature on RESULT_OK and ERR: on any other result.
        ShadowActivity.IntentForResult confirm = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.intent.getAction());
        shadowOf(activity).receiveResult(confirm.intent, result, null);
        return reply("onSig");
    }

    @Test
    public void keyInfoWithoutKeyThenAfterCreate() throws Exception {
        JSONObject none = new JSONObject(bridge.ksInfo());
        assertTrue(none.getBoolean("ok"));
        // Before create there is no screen lock (Robolectric's default), the key is JSON null and
        // its location empty; after create, the location reflects the software security level in
        // the provider's KeyInfo.
        assertFalse(none.getBoolean("lock"));
        assertTrue(none.isNull("key"));
        assertEquals("", none.getString("where"));

        String pub = create();
        JSONObject info = new JSONObject(bridge.ksInfo());
        assertTrue(info.getBoolean("lock"));
        assertEquals(pub, info.getString("key"));
        assertEquals("소프트웨어", info.getString("where"));
    }

    @Test
    public void createNeedsScreenLock() throws Exception {
        bridge.ksCreate("onKey");
        assertEquals("ERR:휴대폰에 화면 잠금(PIN·패턴·지문)을 먼저 설정하세요", reply("onKey"));
        assertNull(KeyStoreSigner.publicKey());
    }

    @Test
    public void signedPayloadVerifiesAgainstPublicKey() throws Exception {
        PublicKey pub = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(create(), Base64.URL_SAFE)));
        byte[] payload = "결재 #7".getBytes("UTF-8");
        String answer = sign(KeyStoreSigner.b64u(payload), Activity.RESULT_OK);
        assertTrue(answer, answer.startsWith("OK:"));
        // A 64-byte r||s signature in base64url without padding is 86 characters: 21 full groups
        // of 3 bytes give 84 characters, and the last byte gives 2 more.
        assertEquals(86, answer.length() - 3);

        // The JDK's P1363 variant reads r||s as it is.
        Signature v = Signature.getInstance("SHA256withECDSAinP1363Format");
        v.initVerify(pub);
        v.update(payload);
        assertTrue(v.verify(Base64.decode(answer.substring(3), Base64.URL_SAFE)));
    }

    @Test
    public void signErrors() throws Exception {
        create();
        // A cancelled confirm screen clears the pending request and answers ERR: without signing.
        assertTrue(sign("cGF5bG9hZA", Activity.RESULT_CANCELED).startsWith("ERR:"));

        // A payload that is not base64url is refused before any confirm screen.
        bridge.ksSign("not base64!", "onBad");
        assertTrue(reply("onBad").startsWith("ERR:"));
        // The cancelled request above was already taken from the queue, so null here means the bad
        // payload started no screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
