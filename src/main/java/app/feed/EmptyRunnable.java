/*
 * Does nothing when run, so it fits wherever a Runnable is required but no action is wanted.
 */
package app.feed;

public final class EmptyRunnable implements Runnable {
  @Override public void run() {
  }
}
