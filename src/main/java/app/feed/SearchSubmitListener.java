/*
 * Submits a search from the search box's keyboard action.
 */
package app.feed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import ma.nasstv.readers.MainActivity;

public final class SearchSubmitListener implements TextView.OnEditorActionListener {
  public final MainActivity activity;
  public SearchSubmitListener(MainActivity activity) {
    this.activity = activity;
  }
  @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
    // Fires on the IME search action or on an Enter key-down. The null check covers IME actions
    // that arrive without a KeyEvent, and accepting only ACTION_DOWN submits once per press rather
    // than on both down and up.
    if (actionId == EditorInfo.IME_ACTION_SEARCH
                  || (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER
                  && e.getAction() == KeyEvent.ACTION_DOWN)) {

                activity.submitSearch();

                // Returning true consumes the event; returning false lets default handling
                // continue.
                return true;

              }

              return false;
  }
}
