/*
 * Drives the reading font size from a slider, updating the activity's fontSize and a preview text
 * live.
 */
package app.feed;

import android.util.TypedValue;
import android.widget.SeekBar;
import android.widget.TextView;

import ma.nasstv.readers.MainActivity;

// Slider progress is an offset from the 15sp minimum reading size.
public final class TextSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
  public final MainActivity activity;
  public final TextView preview;

  public TextSizeSeekListener(MainActivity activity, TextView preview) {
    this.activity = activity;
    this.preview = preview;
  }

  @Override public void onProgressChanged(SeekBar s, int value, boolean user) {
    // For example, progress 5 gives 20sp.
    float size = value + 15;
    activity.fontSize = size;
    preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    // Only user drags are saved to preferences; programmatic progress changes still update
    // fontSize and the preview.
    if (user) activity.prefs.edit().putFloat("size", activity.fontSize).apply();
  }

  @Override public void onStartTrackingTouch(SeekBar s) {}

  @Override public void onStopTrackingTouch(SeekBar s) {}
}
