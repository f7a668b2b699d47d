/*
 * Applies a single integer to MainActivity state or to a ScrollView, depending on mode.
 * STATE_UPDATE_CATEGORY switches the category, STATE_UPDATE_MODE switches the screen mode, and any
 * other mode scrolls a ScrollView to the y offset value.
 */
package app.feed;

import android.view.KeyEvent;
import android.widget.ScrollView;

import ma.nasstv.readers.MainActivity;

public final class StateUpdateRunnable implements Runnable {
    public static final int STATE_UPDATE_MODE = 0;
    public static final int STATE_UPDATE_CATEGORY = 1;
    private static final int MODE_SETTINGS = 3;

    public final int mode;
    public final int value;
    public final KeyEvent.Callback target;

    public StateUpdateRunnable(KeyEvent.Callback target, int value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        switch (mode) {
            case STATE_UPDATE_CATEGORY:
                MainActivity cat = (MainActivity) target;
                // Reselecting the current category does nothing, which avoids a redundant reload.
                if (cat.category != value) {
                    cat.hideKeyboard();
                    cat.category = value;
                    cat.reloadFeed();
                }
                break;
            default: /* scroll to the stored position */
                ScrollView sv = (ScrollView) target;
                sv.scrollTo(0, value);
                break;
            case STATE_UPDATE_MODE:
                MainActivity activity = (MainActivity) target;
                if (value != activity.mode) {
                    // saveScrollPosition runs while mode still holds the old value.
                    activity.saveScrollPosition();
                    activity.hideKeyboard();
                    // Entering MODE_SETTINGS records the pane it came from in previousPane.
                    if (value == MODE_SETTINGS) {
                        activity.previousPane = activity.mode;
                    }
                    activity.mode = value;
                    activity.renderScreen();
                }
        }
    }
}
