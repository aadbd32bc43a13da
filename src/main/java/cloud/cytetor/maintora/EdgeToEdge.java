/*
 * Lets the content view draw under the system bars, clears their light appearance, and pads the
 * view by the bar, cutout and keyboard insets so the page stays clear of them.
 */
package cloud.cytetor.maintora;

import android.app.Activity;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/** edge-to-edge — 이벤트로 받은 인셋을 그대로 padding 으로 적용한다. */
final class EdgeToEdge {

    private EdgeToEdge() {}

    static void apply(Activity activity, View content) {
        // 밝은 상태바/내비게이션바 모양을 끈다.
        WindowInsetsController wic = activity.getWindow().getInsetsController();
        if (wic != null) {
            // Passing 0 as the value with both flags as the mask switches both light-appearance
            // flags off.
            wic.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
        // 시스템바·컷아웃·키보드 인셋을 padding 으로 직접 적용하고 소비한다.
        content.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Returning CONSUMED keeps the insets from reaching child views, so the padding is
            // applied only once, here.
            return WindowInsets.CONSUMED;
        });
        // Triggers an inset pass now, so the padding is set without waiting for the next layout
        // change.
        content.requestApplyInsets();
    }
}
