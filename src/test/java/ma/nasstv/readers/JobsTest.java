/*
 * One test per job in ../shared/GUIDE.md, run from MainActivity in Robolectric against the stand-in
 * news server: taps on the real views, the main looper idled until a load ends, and intents,
 * dialogs and toasts read from Robolectric's shadows.
 */
package ma.nasstv.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.feed.AspectRatioImageView;
import app.feed.IdMatcher;
import app.feed.ImageLoader;
import app.feed.LinkSpan;
import app.feed.Post;
import app.feed.ThemeColors;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import news.NewsServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test drives the real activity through the Screen helpers and finds views by their visible
 * text, so the label constants below must match the app's strings exactly, or find and tap stop
 * matching.
 */
@RunWith(RobolectricTestRunner.class)
public final class JobsTest {
    static final String REFRESH = "\u062a\u062d\u062f\u064a\u062b";
    static final String MORE = "\u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0645\u0632\u064a\u062f";
    static final String RETRY = "\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629";
    static final String SEARCH = "\u0628\u062d\u062b";
    static final String CLEAR = "\u00d7";
    static final String SAVE = "\u062d\u0641\u0638";
    static final String UNSAVE = "\u0625\u0632\u0627\u0644\u0629 \u0645\u0646 \u0627\u0644\u0645\u062d\u0641\u0648\u0638\u0627\u062a";
    static final String SHARE = "\u0645\u0634\u0627\u0631\u0643\u0629";
    static final String SAVED_TAB = "\u0627\u0644\u0645\u062d\u0641\u0648\u0638\u0627\u062a";
    static final String SETTINGS_TAB = "\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a";
    static final String ORIGINAL = "\u0641\u062a\u062d \u0627\u0644\u0645\u0642\u0627\u0644 \u0627\u0644\u0623\u0635\u0644\u064a \u0639\u0644\u0649 \u0627\u0644\u0645\u062f\u0627\u0631";
    static final String PRIVACY = "\u0633\u064a\u0627\u0633\u0629 \u0627\u0644\u062e\u0635\u0648\u0635\u064a\u0629 \u0648\u0627\u0644\u062a\u0648\u0627\u0635\u0644";
    static final String SITE = "\u0632\u064a\u0627\u0631\u0629 \u0645\u0648\u0642\u0639 \u0627\u0644\u0645\u062f\u0627\u0631";
    static final String LIGHT = "\u0641\u0627\u062a\u062d";
    static final String DARK = "\u062f\u0627\u0643\u0646";
    static final String UNAVAILABLE = "\u0646\u0633\u062e\u0629 \u0627\u0644\u0646\u0635 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d\u0629";
    static final String NO_CONNECTION = "\u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d";
    static final String STALE = "\u062a\u0639\u0630\u0631 \u062c\u0644\u0628 \u0627\u0644\u062c\u062f\u064a\u062f\u061b \u062a\u0639\u0631\u0636 \u0622\u062e\u0631 \u0646\u0633\u062e\u0629 \u0645\u062d\u0641\u0648\u0638\u0629";
    static final String RESULTS = "\u0646\u062a\u0627\u0626\u062c \u0627\u0644\u0628\u062d\u062b";
    static final String LATEST = "\u0622\u062e\u0631 \u0627\u0644\u0623\u062e\u0628\u0627\u0631";
    /**
     * The results header is built as this prefix plus the normalized query, which is why the
     * trailing space is part of the constant.
     */
    static final String QUERY_LINE = "\u0627\u0644\u0628\u062d\u062b: ";
    /**
     * Serves both as a search term and as the title given to posts built with Screen.post.
     */
    static final String NEWS = "\u062e\u0628\u0631";

    /**
     * Runs after each test. Tests that start the server leave it running, and without this an
     * offline launch in the next test could reach it.
     */
    @After
    public void stopServer() {
        NewsServer.stop();
    }

    /**
     * True when any element of the post's categories array satisfies an IdMatcher for this id. An
     * empty array gives false.
     */
    static boolean inCategory(Post post, int id) {
        return Arrays.stream(post.categories).anyMatch(new IdMatcher(id));
    }

    /**
     * Taps the title of the listed post with this id and returns Screen.tap's result, so calls can
     * chain. The post must already be in the feed; for example, 104 and 105 only appear after MORE
     * has loaded page two.
     */
    static MainActivity open(MainActivity activity, int id) throws InterruptedException {
        return Screen.tap(activity, Screen.listed(activity, id).title);
    }

    /**
     * getNextStartedActivity pops the queued intent, so each call checks the next link that was
     * opened. With nothing queued, the intent is null and the action check throws.
     */
    static Intent viewed(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    @Test
    public void startShowsToolbarSearchChipsAndPageOne() throws Exception {
        // The first ImageView collected is the toolbar icon, checked by the resource it was
        // created from.
        MainActivity a = Screen.launch(true);
        ArrayList<ImageView> images = Screen.views(a.rootLayout, ImageView.class, new ArrayList<>());
        assertEquals(R.drawable.nass_icon, shadowOf(images.get(0).getDrawable()).getCreatedFromResId());
        assertNotNull(Screen.find(a, REFRESH));
        assertTrue(a.searchField.isShown());
        assertNotNull(Screen.find(a, SEARCH));
        for (String name : MainActivity.categoryNames) assertNotNull(Screen.find(a, name));
        assertNotNull(Screen.find(a, LATEST));
        // Page one holds 15 posts, and the newest, 122, is the featured one. Only the featured
        // post shows its excerpt; the others show section and date joined by a bullet.
        assertEquals(15, a.articles.size());
        Post featured = a.articles.get(0), second = a.articles.get(1);
        assertEquals(122, featured.postId);
        assertNotNull(Screen.find(a, featured.excerpt));
        assertNull(Screen.find(a, second.excerpt));
        assertNotNull(Screen.find(a, MainActivity.sectionName(second) + "  \u2022  " + MainActivity.formatDate(second.date)));
        // Only the featured post gets the aspect-ratio image view, while the total ImageView count
        // below also takes in the toolbar icon.
        assertEquals(1, Screen.views(a.rootLayout, AspectRatioImageView.class, new ArrayList<>()).size());
        assertEquals(15, images.size());
        // MORE is offered because page one is not the last page.
        assertNotNull(Screen.find(a, MORE));
    }

    @Test
    public void refreshReloadsPageOne() throws Exception {
        // Loading page two first proves that refresh resets to page 1 and 15 posts instead of
        // keeping all 22.
        MainActivity a = Screen.tap(Screen.launch(true), MORE);
        assertEquals(2, a.page);
        Screen.tap(a, REFRESH);
        assertTrue(a.online);
        assertEquals(1, a.page);
        assertEquals(15, a.articles.size());
    }

    @Test
    public void loadMoreAppendsTheNextPage() throws Exception {
        MainActivity a = Screen.tap(Screen.launch(true), MORE);
        assertEquals(2, a.page);
        // Page two adds 7 posts, ending at 101. MORE disappears because page 2 is the last of the
        // 2 pages the server reports.
        assertEquals(22, a.articles.size());
        assertEquals(101, a.articles.get(21).postId);
        assertNull(Screen.find(a, MORE));
    }

    @Test
    public void chipFiltersCacheAndRequestsCategory() throws Exception {
        MainActivity a = Screen.launch(true);
        String name = MainActivity.categoryNames[1];
        // Screen.click is used here rather than tap so the first checks see what the click did at
        // once. Chip index 1 maps to category 8, and the list is already filtered from cache
        // before the request returns.
        Screen.click(a, name);
        assertEquals(8, a.category);
        assertFalse(a.articles.isEmpty());
        for (Post post : a.articles) assertTrue(inCategory(post, 8));
        // After the network result lands, the list is still limited to category 8 and holds 3
        // posts.
        Screen.settle(a);
        for (Post post : a.articles) assertTrue(inCategory(post, 8));
        assertEquals(3, a.articles.size());
        // The name is shown twice once the filter is on: on the chip and in one more text view.
        assertEquals(2, Screen.texts(a).stream().filter(view -> view.getText().toString().equals(name)).count());
        // Tapping the chip that is already selected must not start a request, so requestId stays
        // the same.
        int request = a.requestId;
        Screen.tap(a, name);
        assertEquals(request, a.requestId);
    }

    @Test
    public void searchFiltersNormalizedCacheRequestsAndClears() throws Exception {
        MainActivity a = Screen.launch(true);
        // Leading, trailing and repeated inner spaces are expected to be trimmed and collapsed
        // into single spaces in the stored query.
        a.searchField.setText("  \u0627\u0637\u0644\u0627\u0642   \u0645\u0634\u0631\u0648\u0639 ");
        Screen.click(a, SEARCH);
        assertEquals("\u0627\u0637\u0644\u0627\u0642 \u0645\u0634\u0631\u0648\u0639", a.query);
        // The cached filter alone already narrows the list to post 112 before the request settles.
        assertEquals(1, a.articles.size());
        assertEquals(112, a.articles.get(0).postId);
        Screen.settle(a);
        assertNotNull(Screen.find(a, RESULTS));
        assertNotNull(Screen.find(a, QUERY_LINE + a.query));
        a.searchField.setText("\u0627\u0644\u0645\u064a\u0627\u0647");
        // A key-down Enter in the field submits a search just as the SEARCH button does.
        a.searchField.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Screen.settle(a);
        assertTrue(a.online);
        assertEquals(112, a.articles.get(0).postId);
        // CLEAR empties the query and brings back the full 15-post page with the LATEST header.
        Screen.tap(a, CLEAR);
        assertEquals("", a.query);
        assertEquals(15, a.articles.size());
        assertNotNull(Screen.find(a, LATEST));
    }

    @Test
    public void offlineShowsCardOrCacheWithRetry() throws Exception {
        // With no server and no cache, the launch shows the no-connection card. RETRY then loads
        // page one once the server is up.
        MainActivity a = Screen.launch(false);
        assertNotNull(Screen.find(a, NO_CONNECTION));
        NewsServer.start();
        Screen.tap(a, RETRY);
        assertTrue(a.online);
        assertEquals(15, a.articles.size());
        NewsServer.stop();
        // When a refresh fails after a successful load, online goes false but the 15 cached posts
        // stay on screen with the STALE notice. A successful retry removes that notice.
        Screen.tap(a, REFRESH);
        assertFalse(a.online);
        assertEquals(15, a.articles.size());
        assertNotNull(Screen.find(a, STALE));
        NewsServer.start();
        Screen.tap(a, RETRY);
        assertTrue(a.online);
        assertNull(Screen.find(a, STALE));
    }

    @Test
    public void openArticleShowsReaderWithCleanBody() throws Exception {
        // Post 104 is on page two, so MORE is tapped first. Mode 2 is the reader pane.
        MainActivity a = open(Screen.tap(Screen.launch(true), MORE), 104);
        Post post = a.openArticle;
        assertEquals(2, a.mode);
        assertEquals(104, post.postId);
        assertNotNull(Screen.find(a, MainActivity.sectionName(post)));
        assertNotNull(Screen.find(a, post.title));
        assertNotNull(Screen.containing(a, MainActivity.formatDate(post.date)));
        AspectRatioImageView image = Screen.views(a.rootLayout, AspectRatioImageView.class, new ArrayList<>()).get(0);
        assertEquals(post.altText, image.getContentDescription());
        // Measuring at an exact width of 1600 gives a height of 900, which is a 16:9 ratio: 1600 ×
        // 9 / 16 = 900.
        image.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY), 0);
        assertEquals(900, image.getMeasuredHeight());
        assertNotNull(Screen.find(a, post.caption));
        // The body is found by its "104." text. The checks confirm that the script text is
        // stripped, that exactly one link survives as a LinkSpan to the other host, and that no
        // plain URLSpan is left behind.
        TextView body = Screen.containing(a, "104.");
        Spanned text = (Spanned) body.getText();
        assertFalse(text.toString().contains("alert"));
        LinkSpan[] links = text.getSpans(0, text.length(), LinkSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://other.example/page", links[0].url);
        assertEquals(0, text.getSpans(0, text.length(), URLSpan.class).length);
        assertNull(Screen.find(a, UNAVAILABLE));
        a.onBackPressed();
        // Post 105 has no text version, so the reader shows UNAVAILABLE and offers the ORIGINAL
        // button instead.
        open(a, 105);
        assertNotNull(Screen.find(a, UNAVAILABLE));
        assertNotNull(Screen.find(a, ORIGINAL));
    }

    @Test
    public void saveFollowsStorePersistsAndCaps() throws Exception {
        MainActivity a = open(Screen.launch(true), 122);
        Screen.tap(a, SAVE);
        assertNotNull(Screen.find(a, UNSAVE));
        assertEquals("\u062a\u0645 \u062d\u0641\u0638 \u0627\u0644\u0645\u0642\u0627\u0644", ShadowToast.getTextOfLatestToast());
        // A second activity launched offline sees 122 in its store, which shows that saving writes
        // to disk rather than only to memory.
        assertTrue(Screen.launch(false).articleStore.savedPosts.containsKey(122));
        Screen.tap(a, UNSAVE);
        assertNotNull(Screen.find(a, SAVE));
        assertEquals("\u0623\u064f\u0632\u064a\u0644 \u0645\u0646 \u0627\u0644\u0645\u062d\u0641\u0648\u0638\u0627\u062a", ShadowToast.getTextOfLatestToast());
        // Filling the store with 100 other posts reaches the cap, so tapping SAVE then fails. The
        // button stays SAVE, a failure toast appears, and 122 is not stored.
        for (int id = 1; id <= 100; id++) a.articleStore.toggleSaved(Screen.post(id, "2026-01-01", NEWS, ""));
        Screen.tap(a, SAVE);
        assertNotNull(Screen.find(a, SAVE));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u062a\u0639\u0630\u0631 \u062d\u0641\u0638"));
        assertFalse(a.articleStore.savedPosts.containsKey(122));
    }

    @Test
    public void savedTabListsNewestSavedFirstOffline() throws Exception {
        MainActivity a = Screen.launch(true);
        Post newer = Screen.listed(a, 122), older = Screen.listed(a, 121);
        for (Post post : new Post[] {newer, older}) {
            // Post 122 is saved first and 121 second. Going back after each save returns to the
            // feed for the next tap.
            Screen.tap(Screen.tap(a, post.title), SAVE).onBackPressed();
        }
        MainActivity b = Screen.tap(Screen.launch(false), SAVED_TAB);
        assertEquals(1, b.mode);
        String shown = Screen.shown(b);
        // The fresh offline launch lists 121, the one saved last, above 122. This shows that saved
        // order follows save time, not post date.
        assertTrue(shown.indexOf(older.title) < shown.indexOf(newer.title));
        Screen.tap(b, newer.title);
        // Opening the saved post offline still shows its body, taken from the saved copy.
        assertNotNull(Screen.containing(b, "122."));
    }

    @Test
    public void shareSendsTitleAndLinkThroughChooser() throws Exception {
        MainActivity a = Screen.tap(open(Screen.launch(true), 122), SHARE);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent as its EXTRA_INTENT. The shared text is the
        // title, a newline, then the link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(a.openArticle.title, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(a.openArticle.title + "\n" + a.openArticle.link, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksOpenAtOnceOrAfterAskingAndToastWithoutHandler() throws Exception {
        MainActivity a = open(Screen.tap(Screen.launch(true), MORE), 103);
        // Post 103 links to the app's own site, so the link opens at once with no dialog.
        link(a, "103.").onClick(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("https://news.example/?p=120", viewed(a).getDataString());
        a.onBackPressed();
        // Post 104's link goes to another host. It starts nothing until the dialog, whose message
        // ends with that host, is confirmed. Settling lets the button's click run.
        link(open(a, 104), "104.").onClick(null);
        assertNull(shadowOf(a).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("other.example"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle(a);
        assertEquals("https://other.example/page", viewed(a).getDataString());
        Screen.tap(a, ORIGINAL);
        assertEquals(a.openArticle.link, viewed(a).getDataString());
        a.onBackPressed();
        Screen.tap(Screen.tap(a, SETTINGS_TAB), PRIVACY);
        assertEquals("https://news.example/?app_privacy=1", viewed(a).getDataString());
        Screen.tap(a, SITE);
        assertEquals("https://news.example/", viewed(a).getDataString());
        // With activity checking turned on, Robolectric only resolves intents to registered
        // activities. The VIEW intent then finds no handler, and the app shows a toast instead.
        shadowOf(a.getApplication()).checkActivities(true);
        Screen.tap(a, SITE);
        assertEquals("\u0644\u0627 \u064a\u0648\u062c\u062f \u062a\u0637\u0628\u064a\u0642 \u0645\u0646\u0627\u0633\u0628 \u0644\u0641\u062a\u062d \u0627\u0644\u0631\u0627\u0628\u0637.",
            ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the first LinkSpan in the text view that contains bodyPart. It throws if that text
     * has no LinkSpan.
     */
    static LinkSpan link(MainActivity activity, String bodyPart) {
        Spanned text = (Spanned) Screen.containing(activity, bodyPart).getText();
        return text.getSpans(0, text.length(), LinkSpan.class)[0];
    }

    /**
     * Computes the contrast ratio as (lighter + 0.05) / (darker + 0.05) from relative luminance.
     * For example, white on black gives 1.05 / 0.05 = 21. The background must be a
     * GradientDrawable, or the cast throws.
     */
    static double contrastOnFill(TextView text) {
        double fg = Color.luminance(text.getCurrentTextColor());
        double bg = Color.luminance(((GradientDrawable) text.getBackground()).getColor().getDefaultColor());
        return (Math.max(fg, bg) + 0.05) / (Math.min(fg, bg) + 0.05);
    }

    @Test
    public void settingsStoreThemeAndTextSize() throws Exception {
        MainActivity a = Screen.tap(Screen.launch(true), SETTINGS_TAB);
        // Each theme button stores its name under "theme" and swaps the palette to the matching
        // ThemeColors at once.
        Screen.tap(a, DARK);
        assertEquals("dark", a.prefs.getString("theme", ""));
        assertEquals(new ThemeColors(true).primaryBackground, a.palette.primaryBackground);
        Screen.tap(a, LIGHT);
        assertEquals("light", a.prefs.getString("theme", ""));
        assertEquals(new ThemeColors(false).primaryBackground, a.palette.primaryBackground);
        SeekBar slider = Screen.views(a.rootLayout, SeekBar.class, new ArrayList<>()).get(0);
        // The slider starts at progress 3. Reporting progress 7 as a user change stores a size of
        // 22.
        assertEquals(3, slider.getProgress());
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 7, true);
        assertEquals(22f, a.prefs.getFloat("size", 0), 0);
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, a.getResources().getDisplayMetrics());
        // The preview is the view placed right after the slider in contentColumn. It and the
        // reader body must both use 22sp converted to pixels.
        TextView preview = (TextView) a.contentColumn.getChildAt(a.contentColumn.indexOfChild(slider) + 1);
        assertEquals(px, preview.getTextSize(), 0.01);
        a.onBackPressed();
        TextView body = Screen.containing(open(a, 122), "122.");
        assertEquals(px, body.getTextSize(), 0.01);
        // A ratio above 7 is required for the body text against its fill in the light theme and
        // then again in the dark theme.
        assertTrue(contrastOnFill(body) > 7);
        a.onBackPressed();
        Screen.tap(Screen.tap(a, SETTINGS_TAB), DARK).onBackPressed();
        assertTrue(contrastOnFill(Screen.containing(open(a, 122), "122.")) > 7);
    }

    @Test
    public void backUnwindsPanesSearchAndCategoryThenFinishes() throws Exception {
        // Back is expected to undo state in a fixed order: the open article, then a pane, then the
        // search, then the category, and only then finish the activity.
        MainActivity a = Screen.tap(Screen.launch(true), MainActivity.categoryNames[1]);
        a.searchField.setText(NEWS);
        Screen.tap(a, SEARCH);
        open(a, a.articles.get(0).postId).onBackPressed();
        assertEquals(0, a.mode);
        assertNull(a.openArticle);
        // Opening settings from the saved tab means back returns to the saved pane (mode 1), and a
        // second back returns to the feed.
        Screen.tap(Screen.tap(a, SAVED_TAB), SETTINGS_TAB).onBackPressed();
        assertEquals(1, a.mode);
        a.onBackPressed();
        assertEquals(0, a.mode);
        a.onBackPressed();
        // Clearing the search reloads the feed, so it is settled before the category is checked,
        // which stays 8 until the next back.
        assertEquals("", Screen.settle(a).query);
        assertEquals(8, a.category);
        a.onBackPressed();
        assertEquals(0, Screen.settle(a).category);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void recreationKeepsPaneFiltersScrollAndArticle() throws Exception {
        // The controller is kept so recreate can save and restore the activity's state across a
        // new instance.
        ActivityController<MainActivity> controller = Screen.start(true);
        MainActivity a = Screen.tap(Screen.settle(controller.get()), MainActivity.categoryNames[1]);
        a.searchField.setText(NEWS);
        // The scroll to 40 is made on the feed before the article opens. The new instance must
        // hold it in feedScrollY and apply it once back returns to the feed.
        Screen.tap(a, SEARCH).scrollView.scrollTo(0, 40);
        open(a, a.articles.get(0).postId);
        MainActivity b = Screen.settle(controller.recreate().get());
        assertEquals(2, b.mode);
        assertEquals(a.openArticle.postId, b.openArticle.postId);
        assertEquals(8, b.category);
        assertEquals(NEWS, b.query);
        assertEquals(40, b.feedScrollY);
        b.onBackPressed();
        // The scroll is applied after layout, so the test polls until it takes effect.
        Screen.waitFor(() -> b.scrollView.getScrollY() == 40);
        assertEquals(40, b.scrollView.getScrollY());
    }

    @Test
    public void imagesLoadIntoMemoryAndDiskAndStaleTasksAreDropped() throws Exception {
        MainActivity a = Screen.launch(true);
        AspectRatioImageView featured = Screen.views(a.rootLayout, AspectRatioImageView.class, new ArrayList<>()).get(0);
        // The featured image loads in the background, so the test polls for the drawable.
        Screen.waitFor(() -> featured.getDrawable() != null);
        assertNotNull(featured.getDrawable());
        String url = a.articles.get(0).imageUrl;
        assertNotNull(a.imageLoader.memoryCache.get(url));
        // The disk file is named by the SHA-256 of the URL's UTF-8 bytes, written as lowercase
        // hex. BigInteger with sign 1 stays positive, and %064x zero-pads it to all 64 digits.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
        assertTrue(new File(a.imageLoader.cacheDir, String.format("%064x", new BigInteger(1, digest))).isFile());
        ImageLoader loader = new ImageLoader(a);
        ImageView rebound = new ImageView(a);
        a.contentColumn.addView(rebound);
        // Two requests are made on the same view, the second with an empty URL. After the executor
        // drains and the posted callbacks run, the view has no drawable, because the later request
        // replaced the earlier one. The first download still fills the memory cache.
        loader.display(rebound, url);
        loader.display(rebound, "");
        loader.executor.shutdown();
        assertTrue(loader.executor.awaitTermination(10, TimeUnit.SECONDS));
        Screen.settle(a);
        assertNull(rebound.getDrawable());
        assertNotNull(loader.memoryCache.get(url));
    }

    @Test
    public void feedCacheKeepsFetchedPagesAndShowsThemAtOnce() throws Exception {
        MainActivity a = Screen.tap(Screen.launch(true), MORE);
        // After page two, the feed file holds all 22 posts with 122 first, and an offline start
        // shows all 22 with no network.
        JSONArray stored = new JSONArray(new String(a.articleStore.feedFile.readFully(), StandardCharsets.UTF_8));
        assertEquals(22, stored.length());
        assertEquals(122, stored.getJSONObject(0).getInt("id"));
        assertEquals(22, Screen.start(false).get().articles.size());
    }
}
