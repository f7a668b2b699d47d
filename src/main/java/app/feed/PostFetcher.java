/*
 * Builds the WordPress REST posts URL for one page, downloads it as JSON, and returns the parsed
 * array together with a total page count.
 */
package app.feed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

public final class PostFetcher {
    private static final int MAX_PAGE_REQUEST = 250;
    private static final int PAGE_SIZE = 15;
    private static final String API_BASE =
        "https://news.example/index.php?rest_route=%2Fwp%2Fv2%2Fposts&per_page=15";

    public static FetchResult fetchPage(int page, int categoryId, String query)
        throws IOException, JSONException {
        // Pages outside 1 to 250 throw before any request is made.
        if (page < 1 || page > MAX_PAGE_REQUEST) {
            throw new IllegalArgumentException("page");
        }
        String url = API_BASE + "&page=" + page + "&_embed=wp%3Afeaturedmedia&_fields="
            + "id,date,link,title,excerpt,content,categories,featured_media,_links,_embedded,"
            + "jetpack_featured_media_url";
        if (categoryId > 0) {
            url += "&categories=" + categoryId;
        }
        // A blank query adds no search parameter; a non-blank query is encoded untrimmed.
        if (!query.trim().isEmpty()) {
            try {
                url += "&search=" + URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException error) {
                throw new AssertionError(error);
            }
        }
        FetchResult response = HttpHelper.download(url, 2_500_000, "application/json");
        JSONArray posts = new JSONArray(new String((byte[]) response.data, StandardCharsets.UTF_8));
        // When the response has no positive totalPages, a full page of 15 posts implies one more
        // page: page 3 with 15 posts gives 4, and with 9 posts gives 3. The result is then clamped
        // to 250.
        int total = response.totalPages > 0
            ? response.totalPages
            : page + (posts.length() == PAGE_SIZE ? 1 : 0);
        return new FetchResult(posts, Math.min(MAX_PAGE_REQUEST, total));
    }
}
