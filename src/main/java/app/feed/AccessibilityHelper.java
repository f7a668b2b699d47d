/*
 * Marks a text view as a heading for accessibility services.
 */
package app.feed;

import android.widget.TextView;

public abstract class AccessibilityHelper {
    public static void markAsHeading(TextView view) {
        view.setAccessibilityHeading(true);
    }
}
