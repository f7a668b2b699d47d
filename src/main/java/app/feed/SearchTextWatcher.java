/*
 * Copies the search box text into the activity's lastQuery on every edit, so the latest text is
 * available without reading the view.
 */
package app.feed;

import android.text.Editable;
import android.text.TextWatcher;

import ma.nasstv.readers.MainActivity;

public final class SearchTextWatcher implements TextWatcher {
  public final MainActivity activity;
  public SearchTextWatcher(MainActivity activity) {
    this.activity = activity;
  }
  @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
  @Override public void onTextChanged(CharSequence text, int start, int before, int count) { activity.lastQuery = text.toString(); }
  @Override public void afterTextChanged(Editable editable) {}
}
