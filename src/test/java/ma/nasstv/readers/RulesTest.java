/*
 * Tests of the rules the jobs rest on: the cache filter, the posts request, the download checks,
 * the two stores, the image cache, the reader's HTML and links, search submission, the feed
 * update and the date and section text.
 */
package ma.nasstv.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import app.feed.ArticleStore;
import app.feed.FetchResult;
import app.feed.HttpHelper;
import app.feed.ImageLoader;
import app.feed.LinkSpan;
import app.feed.ListUpdateRunnable;
import app.feed.Post;
import app.feed.PostFetcher;
import app.feed.PostFilter;
import app.feed.SearchSubmitListener;
import app.feed.ThemeColors;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import news.NewsServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test checks one rule directly on the classes or on a launched activity. The server is
 * stopped after every test so none leaks into the next.
 */
@RunWith(RobolectricTestRunner.class)
public final class RulesTest {
    @After
    public void stopServer() {
        NewsServer.stop();
    }

    /**
     * Returns the message of whatever exception the call throws, which may be null. AssertionError
     * is an Error, not an Exception, so the "no failure" case passes through the catch and fails
     * the test.
     */
    static String failure(Callable<?> call) {
        try {
            call.call();
        } catch (Exception error) {
            return error.getMessage();
        }
        throw new AssertionError("no failure");
    }

    static ArrayList<Post> standInPosts() throws Exception {
        // The path is relative to the working directory. Index 3 of the parsed list is post 104
        // and index 0 is 101, as the tests below rely on.
        return ArticleStore.parsePosts(new JSONArray(Files.readString(Path.of("stubs/posts.json"))));
    }

    @Test
    public void postFilterFoldsArabicAndNeedsCategoryAndEveryTerm() throws Exception {
        Post post = Screen.post(1, "2026-01-01", "\u0625\u0637\u0644\u0627\u0642 \u0645\u0634\u0631\u0648\u0639 \u0645\u0633\u062a\u0634\u0641\u0649 COVID",
            "<p><a href=\"https://news.example/hidden\">\u0627\u0644\u0646\u0635</a></p>", 9);
        assertFalse(new PostFilter(0, "").test(post));
        assertFalse(new PostFilter(9, "\u0627\u0637\u0644\u0627\u0642").test(post));
        assertFalse(new PostFilter(0, "\u0623\u0637\u0644\u064e\u0627\u0642 \u0645\u0634\u0640\u0631\u0648\u0639").test(post));
        assertFalse(new PostFilter(0, "\u0645\u0633\u062a\u0634\u0641\u064a covid \u0627\u0644\u0646\u0635").test(post));
        assertTrue(new PostFilter(8, "").test(post));
        assertTrue(new PostFilter(0, "\u0627\u0637\u0644\u0627\u0642 \u0645\u062f\u0631\u0633\u0629").test(post));
        // "hidden" appears only in the link's href, yet the filter is expected to match it.
        assertTrue(new PostFilter(0, "hidden").test(post));
    }

    @Test
    public void postFetcherBoundsPagesAndSendsCategoryAndSearch() throws Exception {
        // Pages outside 1..250 are refused with the message "page" before any request, since the
        // server has not started yet.
        assertEquals("page", failure(() -> PostFetcher.fetchPage(0, 0, "")));
        assertEquals("page", failure(() -> PostFetcher.fetchPage(251, 0, "")));
        NewsServer.start();
        // A whitespace-only search counts as none, so this returns category 9 alone, which fits in
        // 1 page.
        FetchResult category = PostFetcher.fetchPage(1, 9, "  ");
        assertEquals(1, category.totalPages);
        for (Post post : ArticleStore.parsePosts((JSONArray) category.data)) {
            assertTrue(JobsTest.inCategory(post, 9));
        }
        JSONArray found = (JSONArray) PostFetcher.fetchPage(1, 0, "\u0645\u0634\u0631\u0648\u0639 \u0627\u0644\u0645\u064a\u0627\u0647").data;
        assertEquals(1, found.length());
        assertEquals(112, found.getJSONObject(0).getInt("id"));
        assertEquals(2, PostFetcher.fetchPage(2, 0, "").totalPages);
        // Page 3 is past the 2 pages reported, and the server answers it with a 400 status that
        // becomes this message.
        assertEquals("HTTP 400", failure(() -> PostFetcher.fetchPage(3, 0, "")));
    }

    @Test
    public void httpHelperAllowsOnlyTheSiteAndChecksRedirectsTypeAndSize() throws Exception {
        assertEquals("https://news.example/a", HttpHelper.allowedNasstvUrl("https://news.example/a"));
        // The www host is allowed, and so is an explicit default port of 443. A URL that fails any
        // check becomes "", never null.
        assertEquals("https://www.news.example:443/a", HttpHelper.allowedNasstvUrl("https://www.news.example:443/a"));
        for (String url : new String[] {"http://news.example/", "https://news.example:8443/", "https://me@news.example/",
            "https://other.example/", "https://news.example.other/", "not a url"}) {
            assertEquals(url, "", HttpHelper.allowedNasstvUrl(url));
        }
        // sanitizeHttpsUrl accepts any https host and port, but refuses other schemes and user
        // info.
        assertEquals("https://other.example:8443/a", HttpHelper.sanitizeHttpsUrl("https://other.example:8443/a"));
        assertEquals("", HttpHelper.sanitizeHttpsUrl("javascript:alert(1)"));
        assertEquals("", HttpHelper.sanitizeHttpsUrl("http://other.example/"));
        assertEquals("", HttpHelper.sanitizeHttpsUrl("https://me@other.example/"));
        NewsServer.stop();
        // /hopN redirects to hop(N-1) by a relative Location; /hop0 answers 20000 bytes, of known length
        // unless ?chunked is asked; /away redirects to another host.
        HttpsServer server = NewsServer.listen(exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean chunked = "chunked".equals(exchange.getRequestURI().getQuery());
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            if (path.equals("/hop0")) {
                // A length of 0 makes the server send a chunked body, so the size limit must then
                // be checked while reading rather than from a declared length.
                exchange.sendResponseHeaders(200, chunked ? 0 : 20000);
                exchange.getResponseBody().write(new byte[20000]);
            } else {
                // A relative "hopN" Location resolves against /hop(N+1) to a sibling path. The
                // "/away" case is tested first because substring(4) cannot parse its path.
                exchange.getResponseHeaders().set("Location", path.equals("/away") ? "https://other.example/"
                    : "hop" + (Integer.parseInt(path.substring(4)) - 1) + (chunked ? "?chunked" : ""));
                // A length of -1 sends the 302 with no body.
                exchange.sendResponseHeaders(302, -1);
            }
            exchange.close();
        });
        try {
            // hop2 needs two redirects and succeeds, while hop3 needs three and fails, so at most
            // two are followed. A limit equal to the body size passes, and 19999 fails for both
            // known and chunked lengths.
            assertEquals(20000, ((byte[]) HttpHelper.download("https://news.example/hop2", 20000, "application/json").data).length);
            assertEquals("too many redirects", failure(() -> HttpHelper.download("https://news.example/hop3", 20000, "application/json")));
            assertEquals("unexpected host", failure(() -> HttpHelper.download("https://news.example/away", 20000, "application/json")));
            assertEquals("unexpected content type", failure(() -> HttpHelper.download("https://news.example/hop0", 20000, "image/")));
            assertEquals("too large", failure(() -> HttpHelper.download("https://news.example/hop0", 19999, "application/json")));
            assertEquals("too large", failure(() -> HttpHelper.download("https://news.example/hop1?chunked", 19999, "application/json")));
        } finally {
            // Stopping in finally frees the listener even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void feedCacheMergesNewestOneHundredTwentyAndIgnoresBadFiles() throws Exception {
        MainActivity a = Screen.start(false).get();
        ArrayList<Post> old = new ArrayList<>();
        // Posts 1001–1130 get dates whose suffixes rise with the id, so ordering by date string
        // also orders them by id.
        for (int id = 1001; id <= 1130; id++) old.add(Screen.post(id, "2025-01-01T00:" + id, "\u062e\u0628\u0631", ""));
        a.articleStore.writePosts(a.articleStore.feedFile, old);
        // The online launch merges the 15 fetched posts into the 130 cached ones and keeps the
        // newest 120: 15 fresh plus old ids 1026–1130, which is 105 posts, so 1025 is dropped.
        MainActivity b = Screen.launch(true);
        ArticleStore stored = new ArticleStore(b);
        assertEquals(120, stored.feedPosts.size());
        assertTrue(stored.feedPosts.containsKey(122));
        assertTrue(stored.feedPosts.containsKey(1026));
        assertFalse(stored.feedPosts.containsKey(1025));
        File file = b.articleStore.feedFile.getBaseFile();
        // A truncated file is ignored, and so is a file that is valid JSON but made larger than
        // 5,000,000 bytes by trailing spaces. A missing file also gives an empty feed.
        Files.writeString(file.toPath(), "[{\"id\": 1, \"title\": ");
        assertTrue(new ArticleStore(b).feedPosts.isEmpty());
        String valid = new String(b.articleStore.feedFile.readFully(), StandardCharsets.UTF_8);
        Files.writeString(file.toPath(), valid + " ".repeat(5_000_001));
        assertTrue(new ArticleStore(b).feedPosts.isEmpty());
        assertTrue(file.delete());
        assertTrue(new ArticleStore(b).feedPosts.isEmpty());
    }

    @Test
    public void savedStoreRoundTripsNewestFirstAndCapsAtOneHundred() throws Exception {
        MainActivity a = Screen.start(false).get();
        ArrayList<Post> posts = standInPosts();
        Post full = posts.get(3);
        assertEquals(104, full.postId);
        // toggleSaved returns true when it adds a post and false when it removes one.
        assertTrue(a.articleStore.toggleSaved(full));
        assertTrue(a.articleStore.toggleSaved(posts.get(4)));
        ArrayList<Post> saved = new ArticleStore(a).getSavedPosts();
        // getSavedPosts puts the post saved last first. Here that is post 105, read back as
        // protected, while 104 must round-trip every field and its categories unchanged.
        assertTrue(saved.get(0).isProtected);
        Post back = saved.get(1);
        for (String[] pair : new String[][] {{full.title, back.title}, {full.excerpt, back.excerpt}, {full.content, back.content},
            {full.caption, back.caption}, {full.altText, back.altText}, {full.imageUrl, back.imageUrl}, {full.date, back.date},
            {full.link, back.link}}) {
            assertEquals(pair[0], pair[1]);
        }
        assertTrue(Arrays.equals(full.categories, back.categories));
        assertFalse(back.isProtected);
        assertFalse(a.articleStore.toggleSaved(full));
        // The 99 filler posts plus 105 reach 100, so re-adding 104 throws "saved article cap" and
        // the file keeps 100. Removing 105 then leaves 99.
        for (int id = 1; id <= 99; id++) a.articleStore.toggleSaved(Screen.post(id, "2026-01-01", "\u062e\u0628\u0631", ""));
        assertEquals("saved article cap", failure(() -> a.articleStore.toggleSaved(full)));
        assertEquals(100, new ArticleStore(a).savedPosts.size());
        assertFalse(a.articleStore.toggleSaved(posts.get(4)));
        assertEquals(99, new ArticleStore(a).savedPosts.size());
        // Every entry is rejected: id 0, a non-https link, a title that is blank once its tags are
        // stripped, and a non-object element.
        assertEquals(0, ArticleStore.parsePosts(new JSONArray("[{\"id\": 0, \"link\": \"https://news.example/\", \"title\": {\"rendered\": \"t\"}},"
            + "{\"id\": 2, \"link\": \"http://news.example/\", \"title\": {\"rendered\": \"t\"}},"
            + "{\"id\": 3, \"link\": \"https://news.example/\", \"title\": {\"rendered\": \"<b> </b>\"}}, 7]")).size());
    }

    @Test
    public void imageLoaderDownsamplesAndEvictsLeastRecentlyUsed() throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.outWidth = 4000;
        bounds.outHeight = 3000;
        // A 4000×3000 bound gives sample size 4 and RGB_565. A 1024×600 bound needs no
        // downsampling. A zero height, or a height of 18,001, gives null.
        BitmapFactory.Options options = ImageLoader.computeSampleOptions(bounds);
        assertEquals(4, options.inSampleSize);
        assertEquals(Bitmap.Config.RGB_565, options.inPreferredConfig);
        bounds.outWidth = 1024;
        bounds.outHeight = 600;
        assertEquals(1, ImageLoader.computeSampleOptions(bounds).inSampleSize);
        bounds.outHeight = 0;
        assertNull(ImageLoader.computeSampleOptions(bounds));
        bounds.outHeight = 18_001;
        assertNull(ImageLoader.computeSampleOptions(bounds));
        ImageLoader loader = new ImageLoader(Screen.start(false).get());
        String[] keys = {"a".repeat(64), "b".repeat(64), "c".repeat(64)};
        for (int i = 0; i < 3; i++) {
            // The last-modified time is set after each save, so the next save's eviction sees the
            // three files in age order. Only two 10,000,000-byte files fit, so the third save
            // removes the oldest, key a.
            loader.saveToDisk(keys[i], new byte[10_000_000]);
            new File(loader.cacheDir, keys[i]).setLastModified(1_000_000_000_000L + i * 1000L);
        }
        assertFalse(new File(loader.cacheDir, keys[0]).exists());
        assertTrue(new File(loader.cacheDir, keys[1]).exists());
        assertTrue(new File(loader.cacheDir, keys[2]).exists());
        // Making b the newest means that saving a again evicts c, the least recently modified
        // file, and leaves two files.
        new File(loader.cacheDir, keys[1]).setLastModified(1_000_000_009_000L);
        loader.saveToDisk(keys[0], new byte[10_000_000]);
        assertTrue(new File(loader.cacheDir, keys[1]).exists());
        assertFalse(new File(loader.cacheDir, keys[2]).exists());
        assertEquals(2, loader.cacheDir.list().length);
    }

    @Test
    public void readerDropsUnsafeMarkupAndAsksOnlyForOtherHosts() throws Exception {
        MainActivity a = Screen.launch(false);
        a.openArticle = Screen.post(9, "2026-01-01", "\u062e\u0628\u0631", "<STYLE>p{color:red}</STYLE><object data=\"x\">obj</object>"
            + "<p>body <a href=\"javascript:alert(1)\">js</a> <a href=\"https://www.news.example/b\">www</a>"
            + " <a href=\"https://news.example:8443/c\">port</a></p>");
        a.mode = 2;
        // Setting the article and mode directly and then rendering shows the reader without a feed
        // or server.
        a.renderScreen();
        Spanned body = (Spanned) Screen.containing(a, "body").getText();
        // STYLE and object elements lose their contents, while link text is kept. The javascript
        // link gets no span, so only the www and port-8443 links carry one.
        assertEquals("body js www port", body.toString().trim());
        LinkSpan[] links = body.getSpans(0, body.length(), LinkSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("https://www.news.example/b", shadowOf(a).getNextStartedActivity().getDataString());
        // The port-8443 link is not on the allowed site, so it asks in a dialog instead of
        // starting an activity.
        links[1].onClick(null);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void searchSubmitsOnSearchActionOrEnterDownOnly() throws Exception {
        MainActivity a = Screen.launch(false);
        a.searchField.setText("\u062e\u0628\u0631");
        // A key-up Enter with IME_NULL, and the DONE action, both leave the query empty. Only the
        // SEARCH action submits it.
        new SearchSubmitListener(a).onEditorAction(a.searchField, EditorInfo.IME_NULL,
            new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        a.searchField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", a.query);
        a.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("\u062e\u0628\u0631", a.query);
    }

    @Test
    public void feedUpdateDropsStaleRequestsAndListedPosts() throws Exception {
        MainActivity a = Screen.launch(true);
        ArrayList<Post> posts = standInPosts();
        ArrayList<Post> page = new ArrayList<>(posts.subList(0, 2));
        page.add(Screen.listed(a, 122));
        // A request id one below the current one is stale, so nothing changes: 15 posts remain and
        // totalPages stays 2 instead of 9.
        new ListUpdateRunnable(a, a.requestId - 1, 2, new FetchResult(null, 9), true, page).run();
        assertEquals(15, a.articles.size());
        assertEquals(2, a.totalPages);
        // For the current request, 101 and 102 are appended, 122 is dropped because it is already
        // listed, and page becomes 2.
        new ListUpdateRunnable(a, a.requestId, 2, new FetchResult(null, 2), false, page).run();
        assertEquals(17, a.articles.size());
        assertEquals(101, a.articles.get(15).postId);
        assertEquals(2, a.page);
    }

    @Test
    @Config(qualifiers = "night")
    public void autoThemeFollowsTheSystem() throws Exception {
        // Under the night qualifier with no stored theme, the dark palette is used. A stored
        // "light" overrides it on the next render.
        MainActivity a = Screen.launch(false);
        assertEquals(new ThemeColors(true).primaryBackground, a.palette.primaryBackground);
        a.prefs.edit().putString("theme", "light").apply();
        a.renderScreen();
        assertEquals(new ThemeColors(false).primaryBackground, a.palette.primaryBackground);
    }

    @Test
    public void dateAndSectionText() throws Exception {
        // The time part is dropped, the day loses its leading zero, and month m maps to
        // monthNames[m - 1]. A null value, a missing day, months 00 or 13, or non-digits all give
        // "".
        assertEquals("7 " + MainActivity.monthNames[11] + " 2026", MainActivity.formatDate("2026-12-07T09:00:00"));
        assertEquals("1 " + MainActivity.monthNames[0] + " 2027", MainActivity.formatDate("2027-01-01"));
        for (String bad : new String[] {null, "2026-12", "2026-13-01", "2026-00-01", "2026-xx-01"}) {
            assertEquals("", MainActivity.formatDate(bad));
        }
        // The post that also carries ids 9 and 8 gets categoryNames[2]. The one with only 99 falls
        // back to the fixed label.
        assertEquals(MainActivity.categoryNames[2], MainActivity.sectionName(Screen.post(1, "", "t", "", 0, 99, 9, 8)));
        assertEquals("\u0623\u062e\u0628\u0627\u0631 \u0627\u0644\u0645\u062f\u0627\u0631", MainActivity.sectionName(Screen.post(1, "", "t", "", 0, 99)));
    }
}
