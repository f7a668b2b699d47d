/*
 * Keeps two persistent post lists, saved stories and the cached feed, each held in an
 * insertion-ordered map keyed by postId and mirrored to a JSON file written through AtomicFile.
 * The constructor reads both files once. After that the maps are the source of truth, and
 * writePosts re-serializes them in the same shape the Post constructor parses. Methods that touch
 * the maps are synchronized on the store, and FetchPostsTask holds the same lock while it rewrites
 * feedPosts.
 */
package app.feed;

import android.text.Html;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

import ma.nasstv.readers.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ArticleStore {
    /**
     * This byte ceiling applies to both reading and writing: larger files are ignored on load, and
     * writes keep the serialized array at or under it.
     */
    private static final long MAX_FEED_BYTES = 5_000_000L;
    static final int MAX_FEED_POSTS = 120;
    private static final int MAX_SAVED_POSTS = 100;
    public final AtomicFile savedFile;
    public final AtomicFile feedFile;
    public final LinkedHashMap<Integer, Post> savedPosts = new LinkedHashMap<>();
    public final LinkedHashMap<Integer, Post> feedPosts = new LinkedHashMap<>();

    public ArticleStore(MainActivity activity) {
        savedFile = new AtomicFile(new File(activity.getFilesDir(), "saved-stories-v1.json"));
        feedFile = new AtomicFile(new File(activity.getFilesDir(), "feed-cache-v1.json"));
        loadPosts(savedFile, savedPosts);
        loadPosts(feedFile, feedPosts);
    }

    public static void loadPosts(AtomicFile file, LinkedHashMap<Integer, Post> destination) {
        try (FileInputStream input = file.openRead()) {
            // An oversized file is skipped without being read, leaving destination untouched.
            if (input.getChannel().size() > MAX_FEED_BYTES) return;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            String json = new String(output.toByteArray(), StandardCharsets.UTF_8);
            // Parsing finishes before any put, so a malformed file adds nothing. A missing file
            // fails at openRead and is likewise ignored. A repeated postId replaces the earlier
            // entry.
            for (Post post : parsePosts(new JSONArray(json))) {
                destination.put(post.postId, post);
            }
        } catch (IOException | JSONException | RuntimeException ignored) {
            // A corrupt local cache only loses local state.
        }
    }

    public static ArrayList<Post> parsePosts(JSONArray posts) {
        ArrayList<Post> parsedPosts = new ArrayList<>();
        for (int index = 0; index < posts.length(); index++) {
            JSONObject object = posts.optJSONObject(index);
            if (object != null) {
                Post post = new Post(object);
                // Drops entries that lack a positive id, a link that survived sanitizing, or a
                // non-empty plain-text title.
                if (post.postId > 0 && !post.link.isEmpty() && !post.title.isEmpty()) {
                    parsedPosts.add(post);
                }
            }
        }
        return parsedPosts;
    }

    public synchronized boolean toggleSaved(Post post) throws IOException {
        // Changes are made on a copy, and the file is written before the live map is replaced, so
        // if writePosts throws, savedPosts is unchanged.
        LinkedHashMap<Integer, Post> updated = new LinkedHashMap<>(savedPosts);
        if (updated.containsKey(post.postId)) updated.remove(post.postId);
        else {
            // The cap applies only to adding; removal always proceeds. Reaching the cap surfaces
            // as an IOException, just like a storage failure.
            if (updated.size() >= MAX_SAVED_POSTS) {
                throw new IOException("saved article cap");
            }
            updated.put(post.postId, post);
        }
        writePosts(savedFile, updated.values());
        savedPosts.clear();
        savedPosts.putAll(updated);
        // Returns true when the post is now saved, and false when this call removed it.
        return savedPosts.containsKey(post.postId);
    }

    public synchronized ArrayList<Post> getSavedPosts() {
        ArrayList<Post> posts = new ArrayList<>(savedPosts.values());
        // Map order is save order, so reversing it lists the most recently saved post first.
        Collections.reverse(posts);
        return posts;
    }

    public synchronized ArrayList<Post> getFilteredFeed(int categoryId, String query) {
        ArrayList<Post> posts = new ArrayList<>(feedPosts.values());
        posts.sort(new PostComparator(PostComparator.MODE_NEWEST_FIRST));
        // PostFilter returns true for posts to drop, so the sorted list keeps only the matches.
        posts.removeIf(new PostFilter(categoryId, query));
        return posts;
    }

    /**
     * Serializes posts in iteration order. Title, excerpt and caption are escaped back to HTML
     * because the Post constructor strips markup on read; content is stored as-is. The method is
     * not synchronized itself; both shown callers already hold the store's lock.
     */
    public void writePosts(AtomicFile file, Collection<Post> posts) throws IOException {
        JSONArray stored = new JSONArray();
        // Running size estimate: 2 for the array brackets plus, for each object, its UTF-8 length
        // and 1 for a separator. For example, two 100-byte objects give 2 + 101 + 101 = 204.
        int storedBytes = 2;
        for (Post post : posts) {
            JSONObject object;
            try {
                JSONObject caption = new JSONObject().put("rendered", Html.escapeHtml(post.caption));
                JSONObject media = new JSONObject()
                    .put("source_url", post.imageUrl)
                    .put("alt_text", post.altText)
                    .put("caption", caption);
                object = new JSONObject()
                    .put("id", post.postId).put("date", post.date).put("link", post.link)
                    .put("title", new JSONObject().put("rendered", Html.escapeHtml(post.title)))
                    .put("excerpt", new JSONObject().put("rendered", Html.escapeHtml(post.excerpt)))
                    .put("content", new JSONObject().put("rendered", post.content)
                        .put("protected", post.isProtected))
                    .put("categories", new JSONArray(post.categories))
                    .put("_embedded", new JSONObject()
                        .put("wp:featuredmedia", new JSONArray().put(media)));
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
            byte[] encoded = object.toString().getBytes(StandardCharsets.UTF_8);
            storedBytes += encoded.length + 1;
            // Past the cap, the saved file refuses the write entirely. The feed file keeps the
            // posts that fit and drops the rest, which are the oldest when FetchPostsTask has
            // ordered them newest first.
            if (storedBytes > MAX_FEED_BYTES) {
                if (file == savedFile) throw new IOException("saved storage cap");
                break;
            }
            stored.put(object);
        }
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(stored.toString().getBytes(StandardCharsets.UTF_8));
            // finishWrite commits the new file in place of the old one. On failure, failWrite
            // discards the partial file so the previous one stays readable.
            file.finishWrite(output);
        } catch (IOException error) {
            if (output != null) file.failWrite(output);
            throw error;
        }
    }
}
