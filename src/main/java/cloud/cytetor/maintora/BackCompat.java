/*
 * Registers the activity's handleBack as a default-priority callback with OnBackInvokedDispatcher,
 * an API available from Android 13 (API 33).
 */
package cloud.cytetor.maintora;

import android.window.OnBackInvokedDispatcher;

/** 뒤로 가기 콜백 등록만 별도 클래스로 격리한다. */
final class BackCompat {

    private BackCompat() {}

    static void register(MainActivity activity) {
        activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, activity::handleBack);
    }
}
