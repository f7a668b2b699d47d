/*
 * Runs one of two deferred actions on the activity, chosen by mode: it either saves a theme value
 * and redraws, or launches a view intent for the value. Each instance carries everything it needs,
 * so it can be passed around, for example to DialogConfirmListener, and run later.
 */
package app.feed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ma.nasstv.readers.MainActivity;

// Mode 0 stores the chosen theme; any other mode opens the value as a link.
public final class ThemeOrUrlAction implements Runnable {
  public final MainActivity activity;
  public final String value;
  public final int mode;

  public ThemeOrUrlAction(MainActivity activity, String value, int mode) {
    this.activity = activity;
    this.value = value;
    this.mode = mode;
  }

  @Override public void run() {
    switch (mode) {
      case 0: {
        activity.prefs.edit().putString("theme", value).apply();
        activity.renderScreen();
        break;
      }

      default: {
        try {
          // CATEGORY_BROWSABLE limits matching to activities that accept links. When none match,
          // startActivity throws and a short toast is shown instead of crashing.
          activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))
            .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException e) {
          Toast.makeText(activity, "لا يوجد تطبيق مناسب لفتح الرابط.", Toast.LENGTH_SHORT).show();
        }
        break;
      }
    }
  }
}
