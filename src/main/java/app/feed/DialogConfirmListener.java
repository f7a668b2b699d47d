/*
 * Runs a prepared ThemeOrUrlAction when the dialog button it is attached to is pressed, ignoring
 * which button it was.
 */
package app.feed;

import android.content.DialogInterface;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
  public final ThemeOrUrlAction task;
  public DialogConfirmListener(ThemeOrUrlAction task) {
    this.task = task;
  }
  @Override public void onClick(DialogInterface d, int which) {
    task.run();
  }
}
