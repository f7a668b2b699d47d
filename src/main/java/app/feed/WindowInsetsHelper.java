/*
 * Static wrappers for window calls: one lets content draw under the system bars, and the other
 * clears both light-bar appearance flags by passing 0 under their combined mask.
 */
package app.feed;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {
    public static void disableFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void clearLightSystemBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(
            0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        );
    }
}
