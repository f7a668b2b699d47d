/*
 * Applies an offline or failed load on the UI side. If its request is still current, it clears the
 * loading flag and marks the activity offline. It can also replace the list with cached articles
 * for the same page and query, and it redraws only on the feed screen (mode 0).
 */
package app.feed;

import ma.nasstv.readers.MainActivity;

public final class ListRefreshRunnable implements Runnable {
  public final MainActivity activity;
  public final boolean replace;
  public final int generation;
  public final int categoryId;
  public final String query;
  public ListRefreshRunnable(MainActivity activity, int generation, boolean replace, int categoryId, String query) {
    this.activity = activity;
    this.generation = generation;
    this.replace = replace;
    this.categoryId = categoryId;
    this.query = query;
  }
  @Override public void run() {
    // Results that arrive after destruction, or whose generation no longer matches requestId, are
    // dropped so they cannot overwrite newer state.
    if (activity.destroyed || generation != activity.requestId) return;

                  activity.loading = false;

                   activity.online = false;

                  if (replace) {

                    activity.articles.clear();

                    activity.articles.addAll(activity.articleStore.getFilteredFeed(categoryId, query));

                  }

                  if (activity.mode == 0) {

                    activity.saveScrollPosition();

                    activity.renderFeed();

                  }
  }
}
