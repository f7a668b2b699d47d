/*
 * Pads the root view by the system bars' insets and consumes them, so content drawn edge to edge
 * stays clear of the status and navigation bars.
 */
package app.feed;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
  @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
    Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
    v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
    return WindowInsets.CONSUMED;
  }
}
