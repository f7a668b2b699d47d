/*
 * Adapts a Runnable to a click listener, running it on every click and ignoring which view was
 * clicked.
 */
package app.feed;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final Runnable action;

    public RunnableClickListener(Runnable action) {
        this.action = action;
    }

    @Override
    public void onClick(View ignored) {
        action.run();
    }
}
