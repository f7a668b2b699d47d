/*
 * Predicate meant for removeIf: test returns true when a post should be dropped, either because a
 * nonzero category is absent from its categories or because some whitespace-separated query term
 * is missing from its normalized title, excerpt and plain-text content.
 */
package app.feed;

import java.util.Arrays;
import java.util.function.Predicate;

public final class PostFilter implements Predicate<Post> {
    public final int categoryId;
    public final String query;

    public PostFilter(int categoryId, String query) {
        this.categoryId = categoryId;
        this.query = query;
    }

    @Override
    public boolean test(Post post) {
        if (categoryId != 0
            && Arrays.stream(post.categories).noneMatch(new IdMatcher(categoryId))) {
            return true;
        }
        if (!query.isEmpty()) {
            String searchText = post.normalizeArabic(
                post.title + ' ' + post.excerpt + ' ' + post.stripHtml(post.content));
            for (String term : post.normalizeArabic(query).split("\\s+")) {
                if (!searchText.contains(term)) return true;
            }
        }
        return false;
    }
}
