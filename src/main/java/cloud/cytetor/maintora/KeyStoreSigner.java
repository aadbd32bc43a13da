/*
 * Manages one EC P-256 signing key in AndroidKeyStore under a fixed alias. create() replaces any
 * existing key, trying StrongBox first; publicKey() and where() report on the key, and sign()
 * returns a base64url raw r||s signature. Every method opens the keystore afresh through ks(), so
 * the class keeps no state of its own. The key is only usable within AUTH_SECONDS of a successful
 * user authentication, which must happen before sign() is called.
 */
package cloud.cytetor.maintora;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

/** 서명 키 — 개인키는 AndroidKeyStore(가능하면 StrongBox)에 두고, 사용 시 생체인증 또는
 *  기기잠금 인증을 요구한다. 알고리즘은 SHA256withECDSA(secp256r1). */
final class KeyStoreSigner {

    private KeyStoreSigner() {}

    /**
     * Every method reads and writes this single alias, so at most one signing key exists at a
     * time.
     */
    static final String ALIAS = "maintora-remote-signer";
    /**
     * How many seconds a successful user authentication keeps the key usable.
     */
    static final int AUTH_SECONDS = 10;

    /** 화면잠금(PIN/패턴/지문) 설정 여부 — 없으면 키를 만들 수 없다(생체/기기인증 불가). */
    static boolean secureLock(Context c) {
        KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as no lock, so the method returns false instead of
        // throwing.
        return km != null && km.isDeviceSecure();
    }

    private static KeyStore ks() throws Exception {
        KeyStore k = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore provider is loaded with a null parameter; it takes no stream or
        // password.
        k.load(null);
        return k;
    }

    /** 공개키(X.509 SubjectPublicKeyInfo, base64url) — 키가 없으면 null. */
    static String publicKey() {
        try {
            KeyStore k = ks();
            if (!k.containsAlias(ALIAS)) return null;
            // The public key comes from the certificate the keystore stores alongside the key, and
            // getEncoded gives SubjectPublicKeyInfo DER before base64url encoding.
            return b64u(k.getCertificate(ALIAS).getPublicKey().getEncoded());
        } catch (Exception e) {
            return null;
        }
    }

    /** 키가 실제로 어디에 있는지 표시용 문자열. */
    static String where() {
        try {
            KeyStore k = ks();
            PrivateKey pk = (PrivateKey) k.getKey(ALIAS, null);
            if (pk == null) return "없음";
            KeyInfo info = KeyFactory.getInstance(pk.getAlgorithm(), "AndroidKeyStore")
                    .getKeySpec(pk, KeyInfo.class);
            // getSecurityLevel exists from API 31. Older versions only distinguish hardware from
            // software, so StrongBox is never reported there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int lvl = info.getSecurityLevel();
                if (lvl == KeyProperties.SECURITY_LEVEL_STRONGBOX) return "StrongBox 보안 칩";
                if (lvl == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT) return "보안 영역(TEE)";
                return "소프트웨어";
            }
            //noinspection deprecation
            return info.isInsideSecureHardware() ? "보안 영역(TEE)" : "소프트웨어";
        } catch (Exception e) {
            return "?";
        }
    }

    /** 키 생성 — 이미 있으면 지우고 새로 만든다. StrongBox 를 먼저 시도한다. */
    static String create(Context c) throws Exception {
        if (!secureLock(c)) throw new IllegalStateException("휴대폰에 화면 잠금(PIN·패턴·지문)을 먼저 설정하세요");
        KeyStore k = ks();
        // The old entry is deleted before generating, so it is gone even if both generation
        // attempts below then fail.
        if (k.containsAlias(ALIAS)) {
            k.deleteEntry(ALIAS);
        }
        try {
            // Any StrongBox failure, including the API check below 28, falls through to a second
            // attempt without StrongBox. An exception from that attempt reaches the caller.
            gen(true);
        } catch (Exception e) {
            gen(false);   // StrongBox 실패 시 StrongBox 없이 다시 생성
        }
        // Reads the new key back from the keystore; this gives null if reading it fails.
        return publicKey();
    }

    private static void gen(boolean strongBox) throws Exception {
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true);
        // From API 30 the allowed authentication kinds are set explicitly; below that only the
        // validity window can be set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 허용 인증: 강생체(BIOMETRIC_STRONG) | 기기자격증명(PIN/패턴) — 인증 후 10초간 사용 허용.
            b.setUserAuthenticationParameters(AUTH_SECONDS,
                    KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
        } else {
            //noinspection deprecation
            b.setUserAuthenticationValidityDurationSeconds(AUTH_SECONDS);
        }
        if (strongBox) {
            // StrongBox cannot be requested below API 28, so throwing here forces the fallback in
            // create().
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) throw new IllegalStateException("StrongBox 없음");
            b.setIsStrongBoxBacked(true);
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        g.initialize(b.build());
        // The provider stores the generated pair under ALIAS, so the returned object is not kept.
        g.generateKeyPair();
    }

    /** payload 를 서명해 raw r||s(64바이트, base64url)로 돌려준다. 인증이 만료됐으면 예외가 난다. */
    static String sign(byte[] payload) throws Exception {
        KeyStore k = ks();
        PrivateKey pk = (PrivateKey) k.getKey(ALIAS, null);
        if (pk == null) throw new IllegalStateException("이 휴대폰에 서명 키가 없습니다");
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(pk);
        s.update(payload);
        // The signature engine returns DER, which is converted to a fixed 64-byte r||s form.
        byte[] der = s.sign();
        return b64u(derToP1363(der));
    }

    /** ECDSA DER(SEQUENCE r,s) → IEEE P1363(r||s, 각 32바이트 패딩). */
    static byte[] derToP1363(byte[] der) {
        int i = 0;
        if (der[i++] != 0x30) throw new IllegalArgumentException("DER 아님");
        // A SEQUENCE length under 128 fits in one byte; the value 0x81 means one more length byte
        // follows, and that byte is skipped.
        if ((der[i++] & 0xff) == 0x81) i++; // 길이 바이트가 0x81(긴 형식)이면 한 바이트 더
        byte[] out = new byte[64];
        for (int part = 0; part < 2; part++) {
            if (der[i++] != 0x02) throw new IllegalArgumentException("INTEGER 아님");
            // Each INTEGER length is read as a single byte, so its value is 0 to 255.
            int len = der[i++] & 0xff;
            byte[] v = new byte[len];
            System.arraycopy(der, i, v, 0, len);
            i += len;
            // 선행 0 제거 후 32바이트로 우측 정렬
            byte[] mag = new BigInteger(1, v).toByteArray(); // 부호비트 제거 = 절대값 바이트
            int srcPos = Math.max(0, mag.length - 32);
            int copyLen = mag.length - srcPos;
            System.arraycopy(mag, srcPos, out, part * 32 + (32 - copyLen), copyLen);
        }
        return out;
    }

    /**
     * Uses the URL-safe alphabet with no padding or line breaks, so a 64-byte signature encodes to
     * 86 characters.
     */
    static String b64u(byte[] b) {
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
