/*
 * Turns one post object from a WordPress-style JSON feed into an immutable value. Title, excerpt
 * and caption become plain text, content stays as HTML, and the link and image URL pass through
 * HttpHelper.sanitizeHttpsUrl. The static helpers getRendered and stripHtml read the nested objects
 * keyed "rendered" and flatten markup, and PostFilter and ArticleStore reuse them.
 */
package app.feed;

import android.text.Html;
import android.text.Spanned;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Post {
    public final int postId;
    public final String date;
    public final String title;
    public final String excerpt;
    public final String content;
    public final String imageUrl;
    public final String caption;
    public final String altText;
    public final String link;
    public final int[] categories;
    public final boolean isProtected;

    public Post(JSONObject post) {
        postId = post.optInt("id");
        date = post.optString("date");
        title = stripHtml(getRendered(post, "title"));
        excerpt = stripHtml(getRendered(post, "excerpt"));
        content = getRendered(post, "content");
        link = HttpHelper.sanitizeHttpsUrl(post.optString("link"));
        JSONArray ids = post.optJSONArray("categories");
        // A missing or non-array categories value yields an empty array rather than null, so
        // callers can stream it without a check.
        categories = new int[ids == null ? 0 : ids.length()];
        for (int index = 0; index < categories.length; index++) {
            categories[index] = ids.optInt(index);
        }
        JSONObject contentObject = post.optJSONObject("content");
        // Only content.protected is read; a missing content object counts as not protected.
        isProtected = contentObject != null && contentObject.optBoolean("protected");
        JSONObject embedded = post.optJSONObject("_embedded");
        JSONArray featuredList = embedded == null ? null : embedded.optJSONArray("wp:featuredmedia");
        JSONObject media = featuredList == null ? null : featuredList.optJSONObject(0);
        // The image falls through three sources: the jetpack_featured_media_url field, then the
        // first embedded media's source_url, then its medium_large size when that size has a
        // non-empty sanitized URL.
        String resolvedImage = post.optString("jetpack_featured_media_url");
        String resolvedAlt = "";
        String resolvedCaption = "";
        // An embedded media entry that carries a code key is skipped entirely, so alt text and
        // caption stay empty and the jetpack URL stands.
        if (media != null && !media.has("code")) {
            resolvedImage = media.optString("source_url", resolvedImage);
            JSONObject details = media.optJSONObject("media_details");
            JSONObject sizes = details == null ? null : details.optJSONObject("sizes");
            JSONObject mediumLarge = sizes == null ? null : sizes.optJSONObject("medium_large");
            // The medium_large URL is checked through the sanitizer but stored raw; the single
            // sanitize below applies to whichever URL won.
            if (mediumLarge != null && !HttpHelper.sanitizeHttpsUrl(mediumLarge.optString("source_url")).isEmpty()) {
                resolvedImage = mediumLarge.optString("source_url");
            }
            resolvedAlt = media.optString("alt_text");
            resolvedCaption = stripHtml(getRendered(media, "caption"));
        }
        // An empty result here means no image, which ImageLoader.display treats as nothing to
        // load.
        imageUrl = HttpHelper.sanitizeHttpsUrl(resolvedImage);
        caption = resolvedCaption;
        altText = resolvedAlt;
    }

    /**
     * Returns an empty string when the key is absent, is not an object or has no rendered value,
     * so callers never get null.
     */
    public static String getRendered(JSONObject object, String key) {
        JSONObject field = object.optJSONObject(key);
        return field == null ? "" : field.optString("rendered", "");
    }

    public static String stripHtml(String html) {
        Spanned parsed = Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_COMPACT);
        // Runs of whitespace, including no-break spaces, become one space and the ends are
        // trimmed, so the result is a single line.
        return parsed.toString().replaceAll("[\\s\\u00A0]+", " ").trim();
    }

    /**
     * Lower-cases with the root locale, strips the code points in the first set, folds the four in
     * the second set into U+0627 and maps U+0649 to U+064A, so query and post text that both pass
     * through here match despite those variants.
     */
    public static String normalizeArabic(String value) {
        return value.toLowerCase(Locale.ROOT)
                .replaceAll("[\u064b\u064c\u064d\u064e\u064f\u0650\u0651\u0652\u0640\u0670]", "")
                .replaceAll("[\u0622\u0623\u0625\u0671]", "\u0627")
                .replace('\u0649', '\u064a')
                .trim();
    }
}
