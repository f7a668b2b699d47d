/*
 * Comparator with two unrelated modes: MODE_NEWEST_FIRST orders Post objects by date string, later
 * first, then by postId descending; any other mode orders File objects by lastModified descending.
 * Callers must pass elements that match the mode, or the casts fail.
 */
package app.feed;

import java.io.File;
import java.util.Comparator;

public final class PostComparator implements Comparator<Object> {
    static final int MODE_NEWEST_FIRST = 0;
    static final int MODE_MOST_RECENT_FILE = 1;

    public final int mode;

    public PostComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object first, Object second) {
        if (mode != MODE_NEWEST_FIRST) {
            return Long.compare(((File) second).lastModified(), ((File) first).lastModified());
        }
        Post firstPost = (Post) first;
        Post secondPost = (Post) second;
        int byDate = secondPost.date.compareTo(firstPost.date);
        // Example: equal dates with ids 7 and 9 put 9 first.
        return byDate != 0 ? byDate : Integer.compare(secondPost.postId, firstPost.postId);
    }
}
