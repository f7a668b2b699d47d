/*
 * Background job that fetches one feed page, merges it into the shared ArticleStore cache and
 * hands the outcome to MainActivity's main-thread handler. If any step before the merge fails, a
 * ListRefreshRunnable is posted. On success, a ListUpdateRunnable is posted carrying the request
 * id, the page, the fetch result and the page's own parsed posts.
 */
package app.feed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import ma.nasstv.readers.MainActivity;

import org.json.JSONArray;

public final class FetchPostsTask implements Runnable {
    public final MainActivity activity;
    public final int page;
    public final int categoryId;
    public final String search;
    public final int requestId;
    public final boolean reset;

    public FetchPostsTask(MainActivity activity, int page, int categoryId, String search, int requestId, boolean reset) {
        this.activity = activity;
        this.page = page;
        this.categoryId = categoryId;
        this.search = search;
        this.requestId = requestId;
        this.reset = reset;
    }

    @Override
    public void run() {
        FetchResult result;
        ArrayList<Post> posts;
        try {
            // A null postFetcher throws into the catch below and takes the same path as a network
            // or parse error.
            Objects.requireNonNull(activity.postFetcher);
            result = PostFetcher.fetchPage(page, categoryId, search);
            posts = ArticleStore.parsePosts((JSONArray) result.data);
        } catch (Exception error) {
            activity.mainHandler.post(new ListRefreshRunnable(activity, requestId, reset, categoryId, search));
            return;
        }
        ArticleStore store = activity.articleStore;
        // Holding the store's lock matches its synchronized methods, so getFilteredFeed never sees
        // the map in the middle of a rebuild.
        synchronized (store) {
            for (Post post : posts) {
                store.feedPosts.put(post.postId, post);
            }
            // Keep only the newest posts in the feed cache.
            ArrayList<Post> sorted = new ArrayList<>(store.feedPosts.values());
            sorted.sort(new PostComparator(PostComparator.MODE_NEWEST_FIRST));
            // Clearing and re-inserting in sorted order makes map order newest first, so the size
            // cap in writePosts trims the oldest posts.
            store.feedPosts.clear();
            for (int index = 0; index < Math.min(sorted.size(), ArticleStore.MAX_FEED_POSTS); index++) {
                store.feedPosts.put(sorted.get(index).postId, sorted.get(index));
            }
            // A failed write is ignored; the in-memory cache stays updated.
            try {
                store.writePosts(store.feedFile, store.feedPosts.values());
            } catch (IOException ignored) {
            }
        }
        // The posted list holds this page's posts, not the trimmed cache.
        activity.mainHandler.post(new ListUpdateRunnable(activity, requestId, page, result, reset, posts));
    }
}
