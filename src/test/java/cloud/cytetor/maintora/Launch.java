package cloud.cytetor.maintora;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;

/**
 * Starts the app in Robolectric, which stands in for Android here: MainActivity as the launcher
 * starts it, or as a link opens it with -Dlink=URL. Not a test; run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() {
        // The device's keystore, which Android installs at boot.
        Security.addProvider(new device.AndroidKeyStore());
        String link = System.getProperty("link");
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity a = MainActivityTest.start(intent);
        System.out.println("Maintora " + MainActivityTest.bridge(a).version() + " 화면: "
                + shadowOf(a.web).getLastLoadedUrl());
    }
}
