/*
 * Checks two rules that run outside any screen. One is how Downloads.fileName picks a saved file's
 * name from Content-Disposition or the URL. The other is how KeyStoreSigner.derToP1363 turns a DER
 * ECDSA signature into fixed-width r||s bytes; der builds these signatures by hand so that both
 * length forms can be tested.
 */
package cloud.cytetor.maintora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** 일들이 기대는 규칙: 내려받을 파일명, 서명의 DER → r||s 변환. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static String name(String url, String contentDisposition) {
        // The type is fixed to application/pdf, so only the URL and the disposition vary between
        // cases.
        return Downloads.fileName(Uri.parse(url), contentDisposition, "application/pdf");
    }

    @Test
    public void fileName() {
        String url = "https://maker.example/files/report.pdf";
        // The filename* value ends at the next semicolon, and %20 becomes a space while '+' stays
        // as it is; the next case shows parameter names matched without regard to case, with the
        // file name's case kept.
        assertEquals("a b+c.pdf", name(url, "attachment; filename*=UTF-8''a%20b+c.pdf; size=3"));
        assertEquals("Report.PDF", name(url, "ATTACHMENT; FILENAME*=UTF-8''Report.PDF"));
        // Each of the three escapes here becomes an underscore. With no disposition the URL's last
        // path segment is used, and a name made only of escaped spaces falls back to Maintora_파일.
        assertEquals("a_b_c_d.txt", name(url, "attachment; filename*=UTF-8''a%2Fb%3Ac%01d.txt"));
        assertEquals("report.pdf", name(url, null));
        assertEquals("Maintora_파일", name(url, "attachment; filename*=UTF-8''%20%20"));
    }

    private static byte[] filled(int length, int value) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) value);
        return b;
    }

    /**
     * Writes SEQUENCE 0x30 and its length (after 0x81 in the long form), then two INTEGERs, each
     * as tag 2, a length and its bytes; here the body is 4 + 33 + 31 = 68 bytes, small enough for
     * either form.
     */
    private static byte[] der(boolean longLength, byte[] r, byte[] s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        if (longLength) out.write(0x81);
        out.write(4 + r.length + s.length);
        out.write(2);
        out.write(r.length);
        out.write(r, 0, r.length);
        out.write(2);
        out.write(s.length);
        out.write(s, 0, s.length);
        return out.toByteArray();
    }

    @Test
    public void derToP1363() {
        // r carries DER's leading zero for its high bit; s is one byte short.
        byte[] r = filled(33, 0x80);
        r[0] = 0;
        byte[] s = filled(31, 0x11);
        // The expected 64 bytes: dropping r's zero prefix leaves 32 bytes of 0x80, and s is padded
        // on the left with a single zero at index 32, followed by its 31 bytes of 0x11.
        byte[] expected = new byte[64];
        Arrays.fill(expected, 0, 32, (byte) 0x80);
        Arrays.fill(expected, 33, 64, (byte) 0x11);
        assertArrayEquals(expected, KeyStoreSigner.derToP1363(der(false, r, s)));
        assertArrayEquals(expected, KeyStoreSigner.derToP1363(der(true, r, s)));

        byte[] notDer = der(false, r, s);
        // 0x31 is the tag of a SET rather than a SEQUENCE, so the outer tag check must refuse it.
        notDer[0] = 0x31;
        assertThrows(IllegalArgumentException.class, () -> KeyStoreSigner.derToP1363(notDer));
    }
}
