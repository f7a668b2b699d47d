/*
 * Merges a successful fetch into the activity's article list on the UI side, behind the same
 * generation check as the offline path. It records the page reached and the reported total page
 * count, appends only posts whose ids are not already listed, and redraws on the feed screen.
 */
package app.feed;

import java.util.ArrayList;
import java.util.HashSet;

import ma.nasstv.readers.MainActivity;

public final class ListUpdateRunnable implements Runnable {
  public final MainActivity activity;
  public final boolean replace;
  public final int generation;
  public final ArrayList<Post> items;
  public final FetchResult result;
  public final int resolvedPage;
  public ListUpdateRunnable(MainActivity activity, int generation, int resolvedPage, FetchResult result, boolean replace, ArrayList<Post> items) {
    this.activity = activity;
    this.generation = generation;
    this.resolvedPage = resolvedPage;
    this.result = result;
    this.replace = replace;
    this.items = items;
  }
  @Override public void run() {
    if (activity.destroyed || generation != activity.requestId) return;

                  activity.loading = false;

                   activity.online = true;

                  activity.page = resolvedPage;

                  activity.totalPages = result.totalPages;

                  if (replace) activity.articles.clear();

                  // When replace is false, ids already in the list win. For example, existing ids
                  // {5,6} plus fetched {6,7} give 5, 6, 7. Repeats inside items collapse to the
                  // first one.
                  HashSet<Integer> seenIds = new HashSet<Integer>();

                  for (Post x : activity.articles) seenIds.add(x.postId);

                  for (Post x : items)

                    if (seenIds.add(x.postId)) activity.articles.add(x);

                  if (activity.mode == 0) {

                    activity.saveScrollPosition();

                    activity.renderFeed();

                  }
  }
}
