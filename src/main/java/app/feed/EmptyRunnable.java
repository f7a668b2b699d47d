/*
 * Does nothing when run, so it fits wherever a Runnable is required but no action is wanted.
 */
package app.feed;

import ma.nasstv.readers.MainActivity;

public final class EmptyRunnable implements Runnable {
  @Override public void run() {
    final int[] categoryIds = MainActivity.categoryIds;
  }
}
