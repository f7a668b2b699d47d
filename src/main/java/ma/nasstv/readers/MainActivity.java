/*
 * Builds a single-activity news reader entirely from views created in code, and rebuilds the whole
 * view tree whenever its state changes. The integer field mode picks the pane: renderScreen draws
 * the shared toolbar and, for the list panes, the bottom tabs, then dispatches to renderArticle
 * (2), renderSettings (3), renderSavedArticles (1) or otherwise renderFeed. Feed data starts from
 * the ArticleStore cache in onCreate and reloadFeed. loadArticles then queues a FetchPostsTask on
 * a two-thread pool, tagged with the current request number, page, category and query. Pane,
 * filters, scroll offsets and the open article's id survive recreation through onSaveInstanceState
 * and onCreate.
 */
package ma.nasstv.readers;

import app.feed.ActionRunnable;
import app.feed.ArticleActionRunnable;
import app.feed.ArticleOpenClickListener;
import app.feed.ArticleStore;
import app.feed.AspectRatioImageView;
import app.feed.AccessibilityHelper;
import app.feed.ButtonAccessibilityDelegate;
import app.feed.DialogConfirmListener;
import app.feed.EmptyRunnable;
import app.feed.FetchPostsTask;
import app.feed.HttpHelper;
import app.feed.ImageLoader;
import app.feed.InsetsListener;
import app.feed.LinkSpan;
import app.feed.Post;
import app.feed.PostFetcher;
import app.feed.RunnableClickListener;
import app.feed.SaveToggleClickListener;
import app.feed.SearchSubmitListener;
import app.feed.SearchTextWatcher;
import app.feed.StateUpdateRunnable;
import app.feed.TextSizeSeekListener;
import app.feed.ThemeColors;
import app.feed.ThemeOrUrlAction;
import app.feed.WindowInsetsHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Preference key for the theme choice, read with "auto" as the default by both renderScreen
     * and renderSettings; the values compared against it are "auto", "light" and "dark".
     */
    private static final String PREF_THEME = "theme";

    public SharedPreferences prefs;
    /**
     * Selects the pane renderScreen draws: 1 is the saved list, 2 the article reader, 3 settings,
     * and any other value the feed. Only handleBack and onCreate change it in this class.
     */
    public int mode = 0;
    /**
     * Pane that handleBack returns to when leaving the reader (mode 2).
     */
    public int returnMode = 0;
    /**
     * Pane that handleBack returns to when leaving settings (mode 3).
     */
    public int previousPane = 0;
    /**
     * Current category id, one of categoryIds, where 0 means every category. It filters the cache,
     * highlights a chip and picks the feed heading.
     */
    public int category = 0;
    /**
     * Last page loaded so far; loadArticles asks for page + 1 on a non-reset call. The "load more"
     * button is shown only while page is below totalPages.
     */
    public int page = 0;
    public int totalPages = 1;
    /**
     * Scroll offsets kept separately for the feed and the saved list. saveScrollPosition captures
     * them and the render methods reapply them after rebuilding.
     */
    public int feedScrollY = 0;
    public int savedScrollY = 0;
    /**
     * Incremented by every reset load; each queued FetchPostsTask receives the value that was
     * current when it was queued.
     */
    public int requestId = 0;
    public boolean destroyed = false;
    /**
     * loading is set by loadArticles and online is cleared by reloadFeed. Together they choose the
     * stale-cache notice, the empty-state message and the footer in renderFeed.
     */
    public boolean loading = false;
    public boolean online = false;
    /**
     * Committed, whitespace-normalized search text. An empty string means no search.
     */
    public String query = "";
    /**
     * When non-null, renderFeed shows this text in the search field instead of query, so the
     * field's contents can differ from the committed query.
     */
    public String lastQuery;
    /**
     * Post shown by the reader pane. handleBack clears it, and onCreate resolves it from a saved
     * id.
     */
    public Post openArticle;
    public ArticleStore articleStore;
    public ImageLoader imageLoader;
    public ThemeColors palette;
    public final PostFetcher postFetcher = new PostFetcher();
    /**
     * Two-thread pool for feed fetches; onDestroy shuts it down with shutdownNow.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Handler on the main looper; onDestroy removes all of its pending callbacks and messages.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * View references that are replaced on every render. renderScreen recreates rootLayout and
     * contentLayout, and buildScrollPane recreates scrollView and contentColumn for each pane.
     */
    public LinearLayout rootLayout;
    public LinearLayout contentLayout;
    public LinearLayout contentColumn;
    public ScrollView scrollView;
    public EditText searchField;

    /**
     * Posts shown by renderFeed, seeded from the cache before any network result arrives.
     */
    public final ArrayList<Post> articles = new ArrayList<>();
    /**
     * Article body text size in sp, persisted under "size" with 18 as the default. The settings
     * slider covers 15 to 25.
     */
    public float fontSize = 18.0F;

    /**
     * Parallel arrays: categoryNames[i] is the label for categoryIds[i], and their order is the
     * chip order. Id 0 comes first, so the all-categories chip is the first chip.
     */
    public static final int[] categoryIds = {0, 8, 9, 10, 7, 5, 6, 4, 3};
    public static final String[] categoryNames = {
            "\u0643\u0644 \u0627\u0644\u0623\u062e\u0628\u0627\u0631",
            "\u0642\u0636\u0627\u064a\u0627 \u0627\u0644\u0646\u0627\u0633",
            "\u062c\u0647\u0627\u062a \u0648\u0623\u0642\u0627\u0644\u064a\u0645",
            "\u0623\u062e\u0628\u0627\u0631 \u0648\u0637\u0646\u064a\u0629",
            "\u0627\u0644\u062a\u0646\u0645\u064a\u0629",
            "\u0645\u0642\u0627\u0637\u0639 \u0627\u0644\u0641\u064a\u062f\u064a\u0648",
            "\u0627\u0644\u0631\u064a\u0627\u0636\u0629",
            "\u0627\u0644\u0641\u0646 \u0648\u0627\u0644\u062b\u0642\u0627\u0641\u0629",
            "\u0627\u0644\u0623\u0646\u0634\u0637\u0629 \u0627\u0644\u0645\u0644\u0643\u064a\u0629"
    };

    /**
     * Twelve month labels indexed by month minus one in formatDate.
     */
    public static final String[] monthNames = {"\u064a\u0646\u0627\u064a\u0631", "\u0641\u0628\u0631\u0627\u064a\u0631", "\u0645\u0627\u0631\u0633", "\u0623\u0628\u0631\u064a\u0644", "\u0645\u0627\u064a", "\u064a\u0648\u0646\u064a\u0648", "\u064a\u0648\u0644\u064a\u0648\u0632", "\u063a\u0634\u062a", "\u0634\u062a\u0646\u0628\u0631", "\u0623\u0643\u062a\u0648\u0628\u0631", "\u0646\u0648\u0646\u0628\u0631", "\u062f\u062c\u0646\u0628\u0631"};

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The store, image loader and prefs are created before anything else because state
        // restoration and renderScreen both read them.
        super.onCreate(savedInstanceState);
        articleStore = new ArticleStore(this);
        imageLoader = new ImageLoader(this);
        prefs = getSharedPreferences("reader-prefs", MODE_PRIVATE);
        // Reads the stored text size, defaulting to 18.
        fontSize = prefs.getFloat("size", 18);
        if (savedInstanceState != null) {
            category = savedInstanceState.getInt("category");
            query = savedInstanceState.getString("query", "");
            feedScrollY = savedInstanceState.getInt("feedScroll");
            savedScrollY = savedInstanceState.getInt("savedScroll");
            // A missing key yields 0, so an absent mode falls back to the feed pane.
            mode = savedInstanceState.getInt("mode", 0);
            returnMode = savedInstanceState.getInt("returnMode", 0);
            previousPane = savedInstanceState.getInt("previousPane", 0);
            // The reader needs an article, so it is looked up by id among the saved posts plus the
            // unfiltered cached feed (category 0, empty query). The first match wins.
            if (mode == 2) {
                // -1 is used when no article id was saved, which onSaveInstanceState only stores
                // while an article is open.
                int id = savedInstanceState.getInt("articleId", -1);
                ArrayList<Post> candidates = articleStore.getSavedPosts();
                candidates.addAll(articleStore.getFilteredFeed(0, ""));
                for (int i = 0, n = candidates.size(); i < n; i++) {
                    Post candidate = candidates.get(i);
                    if (candidate.postId == id) {
                        openArticle = candidate;
                        break;
                    }
                }
                // If no cached or saved post matches, the activity falls back to the feed rather
                // than reopening the reader with nothing to show.
                if (openArticle == null) mode = 0;
            }
        }
        // Seeds the list from the cache for the restored category and query, so the first render
        // already has items while the network load runs.
        articles.addAll(articleStore.getFilteredFeed(category, query));
        renderScreen();
        // A reset load bumps requestId and requests page 1.
        loadArticles(true);
    }

    @Override
    public final void onDestroy() {
        // The flag is set before the executors stop, so work that checks it can tell the activity
        // is gone.
        destroyed = true;
        // shutdownNow interrupts running tasks and discards queued ones.
        executor.shutdownNow();
        // The image loader has its own executor, which needs a separate shutdown.
        if (imageLoader != null) imageLoader.executor.shutdownNow();
        // A null token removes every callback and message posted to this handler.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Captures the current list pane's scroll offset before it is written to the bundle.
        saveScrollPosition();
        outState.putInt("mode", mode);
        outState.putInt("category", category);
        outState.putString("query", query);
        outState.putInt("returnMode", returnMode);
        outState.putInt("previousPane", previousPane);
        outState.putInt("feedScroll", feedScrollY);
        outState.putInt("savedScroll", savedScrollY);
        // The article id is written only while an article is open; onCreate reads -1 when it is
        // absent.
        if (openArticle != null) outState.putInt("articleId", openArticle.postId);
        super.onSaveInstanceState(outState);
    }

    public final void renderScreen() {
        // Rebuilds the whole window from scratch and recomputes the palette on every call, so
        // theme changes take effect on the next render.
        String theme = prefs.getString(PREF_THEME, "auto");
        boolean systemDark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Example: a stored value of "auto" with the system in night mode gives dark. "light" is
        // never dark, even at night.
        boolean dark = theme.equals("dark") || (theme.equals("auto") && systemDark);
        palette = new ThemeColors(dark);
        // The bars and header use fixed colors in every theme.
        getWindow().setStatusBarColor(0xFF092838);
        getWindow().setNavigationBarColor(0xFF092838);
        // Inset handling is applied only on API 30 and up; the root's InsetsListener and the
        // system-bar appearance call below are gated the same way.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsHelper.disableFitsSystemWindows(getWindow());
        }

        rootLayout = createColumn();
        rootLayout.setBackgroundColor(0xFF092838);
        // Focusable in touch mode so that requestFocus at the end of this method can place focus
        // on the root.
        rootLayout.setFocusableInTouchMode(true);
        if (Build.VERSION.SDK_INT >= 30) rootLayout.setOnApplyWindowInsetsListener(new InsetsListener());

        LinearLayout toolbar = createRow();
        setPaddingDp(toolbar, 16, 10, 14, 10);
        toolbar.setBackgroundColor(0xFF092838);
        // The reader and settings panes get a back button in the first slot; the list panes show
        // the app icon there instead.
        if (mode == 2 || mode == 3) {
            TextView back = makeButton("\u203a", 0xFF173B4B, 0xFFF2F8FB, 0, 10,
                    new ActionRunnable(this, ActionRunnable.ACTION_HANDLE_BACK));
            back.setContentDescription("\u0631\u062c\u0648\u0639");
            toolbar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(46)));
        } else {
            ImageView logo = new ImageView(this);
            logo.setImageResource(R.drawable.nass_icon);
            logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            logo.setBackground(roundedBackground(0xFF173B4B, 0, 12));
            logo.setClipToOutline(true);
            toolbar.addView(logo, new LinearLayout.LayoutParams(dp(46), dp(46)));
        }
        // The title column is added with weight 1, so it takes the toolbar width left over by the
        // button or logo and the optional action.
        LinearLayout titles = createColumn();
        setPaddingDp(titles, 10, 0, 4, 0);
        String title = mode == 3 ? "\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0642\u0631\u0627\u0621\u0629" : "\u0627\u0644\u0645\u062f\u0627\u0631";
        TextView titleView = createTextView(title, 21, 0xFFF2F8FB, true);
        markAsHeading(titleView);
        titles.addView(titleView);
        String subtitle = mode == 2 ? "\u0642\u0627\u0631\u0626 \u0627\u0644\u0623\u062e\u0628\u0627\u0631"
                : mode == 3 ? "\u0627\u0644\u0645\u0638\u0647\u0631 \u0648\u0627\u0644\u0646\u0635"
                : "\u0642\u0636\u0627\u064a\u0627 \u0627\u0644\u0646\u0627\u0633 \u0623\u0648\u0644\u0627\u064b  \u2022  \u0627\u0644\u0645\u063a\u0631\u0628";
        titles.addView(createTextView(subtitle, 11, 0xFFCEE3EC, false));
        addWeightedView(toolbar, titles);
        // The extra toolbar button is added only on the feed pane.
        if (mode == 0) toolbar.addView(makeButton("\u062a\u062d\u062f\u064a\u062b", 0xFF173B4B,
                0xFFF2F8FB, 0, 10, new ActionRunnable(this, ActionRunnable.ACTION_REFRESH)));
        rootLayout.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));

        // Height 0 with weight 1 makes the content area fill the space between the toolbar and the
        // bottom tabs.
        contentLayout = createColumn();
        contentLayout.setBackgroundColor(palette.primaryBackground);
        rootLayout.addView(contentLayout, new LinearLayout.LayoutParams(-1, 0, 1));

        // The bottom tabs appear only on the feed and saved panes. The three tabs map, in order,
        // to modes 0, 1 and 3.
        if (mode == 0 || mode == 1) {
            LinearLayout nav = createRow();
            setPaddingDp(nav, 12, 5, 12, 7);
            nav.setBackgroundColor(0xFF092838);
            String[] labels = {"\u0627\u0644\u0623\u062e\u0628\u0627\u0631", "\u0627\u0644\u0645\u062d\u0641\u0648\u0638\u0627\u062a", "\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a"};
            int[] navModes = {0, 1, 3};
            for (int i = 0; i < 3; i++) {
                int tabMode = navModes[i];
                boolean active = mode == tabMode;
                TextView tab = makeButton(labels[i], active ? 0xFF6AD4B4 : 0xFF092838,
                        0xFFF2F8FB, 0, 10, new StateUpdateRunnable(this, tabMode, StateUpdateRunnable.STATE_UPDATE_MODE));
                // The active tab is filled with the highlight color, gets dark text and is marked
                // selected for accessibility services.
                if (active) {
                    tab.setTextColor(0xFF092838);
                    tab.setSelected(true);
                }
                // Zero width with equal weights splits the row into three equal tabs.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                params.setMarginStart(dp(3)); params.setMarginEnd(dp(3));
                nav.addView(tab, params);
            }
            rootLayout.addView(nav, new LinearLayout.LayoutParams(-1, -2));
        }

        // Replaces any previous view tree, which is why each pane method rebuilds its views.
        setContentView(rootLayout);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
            if (controller != null) WindowInsetsHelper.clearLightSystemBars(controller);
        }
        // Moves focus to the new root so no new view starts focused.
        rootLayout.requestFocus();
        rootLayout.requestApplyInsets();
        // Dispatch order matters only for clarity: modes 2, 3 and 1 return early, and any other
        // value renders the feed.
        if (mode == 2) { renderArticle(); return; }
        if (mode == 3) { renderSettings(); return; }
        if (mode == 1) { renderSavedArticles(); return; }
        renderFeed();
    }

    public final void renderFeed() {
        // renderFeed runs on every load start and finish and recreates the EditText, so it records
        // whether the old field had focus and where its cursor was.
        boolean restoreSearch = searchField != null && searchField.isAttachedToWindow() && searchField.hasFocus();
        // -1 when there is nothing to restore; it is clamped later before use.
        int selectionStart = restoreSearch ? searchField.getSelectionStart() : -1;
        contentLayout.removeAllViews();

        LinearLayout topPanel = createColumn();
        setPaddingDp(topPanel, 14, 10, 14, 2);
        LinearLayout searchRow = createRow();
        searchRow.setBackground(roundedBackground(palette.surfaceColor, palette.borderColor, 12));
        setPaddingDp(searchRow, 6, 1, 5, 1);
        searchField = new EditText(this);
        searchField.setSingleLine(true);
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        searchField.setTextColor(palette.textColor);
        searchField.setHintTextColor(palette.hintColor);
        searchField.setHint("\u0627\u0628\u062d\u062b \u0641\u064a \u0627\u0644\u0645\u062f\u0627\u0631");
        searchField.setContentDescription("\u0643\u0644\u0645\u0627\u062a \u0627\u0644\u0628\u062d\u062b");
        searchField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT);
        searchField.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        // Caps typed search text at 100 characters.
        searchField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        searchField.setMinimumHeight(dp(48));
        searchField.setBackgroundColor(Color.TRANSPARENT);
        // lastQuery takes precedence when set, so unsubmitted text survives a rebuild.
        searchField.setText(lastQuery != null ? lastQuery : query);
        searchField.addTextChangedListener(new SearchTextWatcher(this));
        searchField.setOnEditorActionListener(new SearchSubmitListener(this));
        addWeightedView(searchRow, searchField);
        searchRow.addView(makeButton("\u0628\u062d\u062b", palette.accentBackground, palette.accentColor, 0, 9,
                new ActionRunnable(this, ActionRunnable.ACTION_SUBMIT_SEARCH)));
        // The clear button appears only while a committed query exists, not while text is merely
        // typed.
        if (!query.isEmpty()) {
            TextView clear = makeButton("\u00d7", palette.surfaceColor, palette.textColor, 0, 9,
                    new ActionRunnable(this, ActionRunnable.ACTION_CLEAR_SEARCH));
            clear.setContentDescription("\u0645\u0633\u062d \u0627\u0644\u0628\u062d\u062b");
            searchRow.addView(clear);
        }
        addWithMargins(topPanel, searchRow, 0, 8);

        // Chips sit in a right-to-left horizontal scroller, so the first category starts at the
        // right edge.
        HorizontalScrollView categoriesScroll = new HorizontalScrollView(this);
        categoriesScroll.setHorizontalScrollBarEnabled(false);
        categoriesScroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout chips = createRow();
        TextView selectedChip = null;
        for (int i = 0; i < categoryIds.length; i++) {
            int id = categoryIds[i];
            boolean active = id == category;
            // The active chip uses accent fill with no border. Its text is dark when the accent is
            // that specific teal and white otherwise, and inactive chips use the card fill with a
            // border.
            TextView chip = makeButton(categoryNames[i], active ? palette.accentColor : palette.surfaceColor,
                    active ? (palette.accentColor == 0xFF75E0C6 ? 0xFF092838 : Color.WHITE) : palette.textColor,
                    active ? 0 : palette.borderColor, 22,
                    new StateUpdateRunnable(this, id, StateUpdateRunnable.STATE_UPDATE_CATEGORY));
            chip.setSelected(active);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMarginEnd(dp(7));
            chips.addView(chip, params);
            if (active) selectedChip = chip;
        }
        categoriesScroll.addView(chips);
        topPanel.addView(categoriesScroll);
        // Posted so the action runs after the chip row has been laid out, once the selected chip
        // has a position to scroll to.
        if (selectedChip != null) {
            categoriesScroll.post(new ActionRunnable(selectedChip, 9));
        }
        contentLayout.addView(topPanel);

        buildScrollPane();
        // Heading rule: a search heading whenever a query is set, otherwise a latest-news heading
        // for category 0, otherwise the category's name.
        String heading = query.isEmpty()
                ? (category == 0 ? "\u0622\u062e\u0631 \u0627\u0644\u0623\u062e\u0628\u0627\u0631" : categoryName(category))
                : "\u0646\u062a\u0627\u0626\u062c \u0627\u0644\u0628\u062d\u062b";
        TextView headingView = createTextView(heading, 23, palette.textColor, true);
        markAsHeading(headingView);
        addWithMargins(contentColumn, headingView, 5, 3);
        if (!query.isEmpty()) addWithMargins(contentColumn, createTextView("\u0627\u0644\u0628\u062d\u062b: " + query,
                13, palette.hintColor, false), 0, 5);
        // The cache notice is shown only when there is no fresh data but cached items are visible;
        // its wording depends on whether a load is still in progress.
        if (!online && !articles.isEmpty()) {
            TextView notice = createTextView(loading
                    ? "\u062a\u062d\u062f\u064a\u062b \u0627\u0644\u0623\u062e\u0628\u0627\u0631\u2026 \u062a\u0639\u0631\u0636 \u062d\u0627\u0644\u064a\u0627\u064b \u0622\u062e\u0631 \u0646\u0633\u062e\u0629 \u0645\u062d\u0641\u0648\u0638\u0629"
                    : "\u062a\u0639\u0630\u0631 \u062c\u0644\u0628 \u0627\u0644\u062c\u062f\u064a\u062f\u061b \u062a\u0639\u0631\u0636 \u0622\u062e\u0631 \u0646\u0633\u062e\u0629 \u0645\u062d\u0641\u0648\u0638\u0629",
                    13, palette.accentColor, true);
            notice.setBackground(roundedBackground(palette.accentBackground, 0, 9));
            setPaddingDp(notice, 10, 7, 10, 7);
            addWithMargins(contentColumn, notice, 4, 7);
        }

        // The empty-list state is chosen in order: still loading, then offline (with a retry
        // button), then online with no matches.
        if (articles.isEmpty()) {
            if (loading) {
                showMessage("\u062c\u0627\u0631\u064d \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0623\u062e\u0628\u0627\u0631",
                        "\u0644\u062d\u0638\u0627\u062a \u0648\u062a\u0638\u0647\u0631 \u0645\u0648\u0627\u062f \u0627\u0644\u0645\u062f\u0627\u0631.",
                        null, null);
            } else if (!online) {
                showMessage("\u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d",
                        "\u0644\u0627 \u062a\u0648\u062c\u062f \u0646\u0633\u062e\u0629 \u0645\u062d\u0641\u0648\u0638\u0629 \u0644\u0647\u0630\u0627 \u0627\u0644\u0642\u0633\u0645 \u0623\u0648 \u0627\u0644\u0628\u062d\u062b.",
                        "\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629", new ActionRunnable(this, ActionRunnable.ACTION_LOAD_ARTICLES));
            } else {
                showMessage("\u0644\u0627 \u062a\u0648\u062c\u062f \u0646\u062a\u0627\u0626\u062c",
                        "\u062c\u0631\u0651\u0628 \u0643\u0644\u0645\u0627\u062a \u0623\u062e\u0631\u0649 \u0623\u0648 \u0627\u062e\u062a\u0631 \u0642\u0633\u0645\u0627\u064b \u0645\u062e\u062a\u0644\u0641\u0627\u064b.",
                        null, null);
            }
        } else {
            for (int i = 0; i < articles.size(); i++) {
                // Only the first item on the unfiltered, unsearched feed is drawn as the large
                // featured card.
                addArticleCard(articles.get(i), i == 0 && category == 0 && query.isEmpty(), contentColumn);
            }
            // Footer choice: a loading line; a "load more" button while online with pages left; a
            // retry button when offline; nothing when online on the last page.
            if (loading) {
                addWithMargins(contentColumn, createTextView("\u062c\u0627\u0631\u064d \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0623\u062e\u0628\u0627\u0631\u2026",
                        14, palette.hintColor, false), 5, 5);
            } else if (online && page < totalPages) {
                addWithMargins(contentColumn, makeButton("\u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0645\u0632\u064a\u062f",
                        palette.accentBackground, palette.accentColor, 0, 12, new ActionRunnable(this, ActionRunnable.ACTION_LOAD_MORE)), 5, 8);
            } else if (!online) {
                addWithMargins(contentColumn, makeButton("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629",
                        palette.accentBackground, palette.accentColor, 0, 12, new ActionRunnable(this, ActionRunnable.ACTION_REFRESH_FETCH_ONLY)), 5, 8);
            }
        }
        // The offset is copied to locals and applied in a posted runnable, after the new content
        // is laid out; 0 needs no restore.
        final int restoreY = feedScrollY;
        final ScrollView pane = scrollView;
        if (restoreY > 0) pane.post(new StateUpdateRunnable(pane, restoreY, 2));
        if (restoreSearch) {
            searchField.requestFocus();
            searchField.setSelection(Math.min(Math.max(selectionStart, 0), searchField.length()));
        }
    }

    private void renderSavedArticles() {
        // Rebuilds the saved pane, rereading the saved posts from the store each time so saves
        // made in the reader show up.
        contentLayout.removeAllViews();
        buildScrollPane();
        ArrayList<Post> saved = articleStore.getSavedPosts();
        TextView savedHeading = createTextView("\u0627\u0644\u0645\u0642\u0627\u0644\u0627\u062a \u0627\u0644\u0645\u062d\u0641\u0648\u0638\u0629", 24, palette.textColor, true);
        markAsHeading(savedHeading);
        addWithMargins(contentColumn, savedHeading, 8, 3);
        addWithMargins(contentColumn, createTextView("\u0646\u0635\u0648\u0635 \u0627\u0644\u0645\u0642\u0627\u0644\u0627\u062a \u0627\u0644\u0645\u062d\u0641\u0648\u0638\u0629 \u0645\u062a\u0627\u062d\u0629 \u062d\u062a\u0649 \u0645\u0646 \u062f\u0648\u0646 \u0627\u062a\u0635\u0627\u0644.",
                14, palette.hintColor, false), 3, 6);
        if (saved.isEmpty()) {
            showMessage("\u0644\u0627 \u062a\u0648\u062c\u062f \u0645\u0642\u0627\u0644\u0627\u062a \u0645\u062d\u0641\u0648\u0638\u0629",
                    "\u0627\u0641\u062a\u062d \u062e\u0628\u0631\u0627\u064b \u0648\u0627\u0636\u063a\u0637 \u0639\u0644\u0649 \u00ab\u062d\u0641\u0638\u00bb \u0644\u064a\u0638\u0647\u0631 \u0647\u0646\u0627.",
                    null, null);
        } else {
            for (int i = 0, n = saved.size(); i < n; i++) {
                addArticleCard(saved.get(i), false, contentColumn);
            }
        }
        // Restores the saved list's own scroll offset, kept separately from the feed's.
        final int restoreY = savedScrollY;
        final ScrollView pane = scrollView;
        if (restoreY > 0) pane.post(new StateUpdateRunnable(pane, restoreY, 2));
    }

    private void renderSettings() {
        // Rebuilds the settings pane. The local mode string inside the loop shadows the mode field
        // and holds a theme value.
        contentLayout.removeAllViews();
        buildScrollPane();
        TextView appearanceHeading = createTextView("\u0627\u0644\u0645\u0638\u0647\u0631", 22, palette.textColor, true);
        markAsHeading(appearanceHeading);
        addWithMargins(contentColumn, appearanceHeading, 10, 4);
        String[] themes = {"auto", "light", "dark"};
        String[] labels = {"\u062d\u0633\u0628 \u0627\u0644\u0646\u0638\u0627\u0645", "\u0641\u0627\u062a\u062d", "\u062f\u0627\u0643\u0646"};
        for (int i = 0; i < 3; i++) {
            String mode = themes[i];
            // The stored theme is reread for each button; the matching one gets a check mark,
            // accent colors and the selected state.
            String current = prefs.getString(PREF_THEME, "auto");
            boolean active = mode.equals(current);
            TextView choice = makeButton(labels[i] + (active ? "  \u2713" : ""),
                    active ? palette.accentBackground : palette.surfaceColor,
                    active ? palette.accentColor : palette.textColor, palette.borderColor, 9,
                    new ThemeOrUrlAction(this, mode, 0));
            choice.setSelected(active);
            addWithMargins(contentColumn, choice, 3, 3);
        }

        TextView textHeading = createTextView("\u062d\u062c\u0645 \u0646\u0635 \u0627\u0644\u0645\u0642\u0627\u0644", 21, palette.textColor, true);
        markAsHeading(textHeading);
        addWithMargins(contentColumn, textHeading, 16, 4);
        TextView preview = createTextView("\u0646\u0642\u0631\u0623 \u0642\u0636\u0627\u064a\u0627 \u0627\u0644\u0646\u0627\u0633 \u0643\u0645\u0627 \u0647\u064a.",
                fontSize, palette.hintColor, false);
        SeekBar slider = new SeekBar(this);
        // Progress 0..10 maps to text sizes 15..25.
        slider.setMax(10);
        // Worked example: a fontSize of 18 rounds to 18, giving progress 3, and progress 10
        // corresponds to 25.
        slider.setProgress(Math.round(fontSize) - 15);
        slider.setContentDescription("\u062d\u062c\u0645 \u0646\u0635 \u0627\u0644\u0645\u0642\u0627\u0644 \u0645\u0646 15 \u0625\u0644\u0649 25");
        // The listener receives the preview TextView that is built above and added below the
        // slider.
        slider.setOnSeekBarChangeListener(new TextSizeSeekListener(this, preview));
        addWithMargins(contentColumn, slider, 2, 0);
        addWithMargins(contentColumn, preview, 5, 10);

        // Info card whose button carries action code 2, followed by a separate button with action
        // code 3.
        showMessage("\u0627\u0644\u0645\u062f\u0627\u0631 \u00b7 1.0.0",
                "\u0627\u0644\u0623\u062e\u0628\u0627\u0631 \u062a\u0623\u062a\u064a \u0645\u0646 \u0627\u0644\u0645\u062f\u0627\u0631. \u0644\u0627 \u064a\u0644\u0632\u0645 \u062d\u0633\u0627\u0628 \u0644\u0644\u0642\u0631\u0627\u0621\u0629\u061b \u062a\u064f\u062d\u0641\u0638 \u0627\u0644\u0645\u0642\u0627\u0644\u0627\u062a \u0627\u0644\u0645\u062e\u062a\u0627\u0631\u0629 \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632.",
                "\u0633\u064a\u0627\u0633\u0629 \u0627\u0644\u062e\u0635\u0648\u0635\u064a\u0629 \u0648\u0627\u0644\u062a\u0648\u0627\u0635\u0644",
                new ActionRunnable(this, ActionRunnable.ACTION_OPEN_PRIVACY));
        addWithMargins(contentColumn, makeButton("\u0632\u064a\u0627\u0631\u0629 \u0645\u0648\u0642\u0639 \u0627\u0644\u0645\u062f\u0627\u0631",
                palette.surfaceColor, palette.textColor, palette.borderColor, 9, new ActionRunnable(this, ActionRunnable.ACTION_OPEN_SITE_URL)), 6, 5);
    }

    private void renderArticle() {
        // Builds the reader for openArticle. A null article gets a message card and nothing else.
        contentLayout.removeAllViews();
        buildScrollPane();
        if (openArticle == null) {
            showMessage("\u0627\u0644\u0645\u0642\u0627\u0644 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d",
                    "\u0627\u0631\u062c\u0639 \u0625\u0644\u0649 \u0627\u0644\u0642\u0627\u0626\u0645\u0629 \u0644\u0625\u0639\u0627\u062f\u0629 \u0641\u062a\u062d\u0647.",
                    null, null);
            return;
        }
        Post article = openArticle;
        // The section label is the first known category of the post, falling back to a fixed
        // label.
        String section = sectionName(article);
        String content = article.content;
        String caption = article.caption;
        String alt = article.altText;
        String imageUrl = article.imageUrl;

        TextView kicker = createTextView(section, 13, palette.accentColor, true);
        addWithMargins(contentColumn, kicker, 7, 1);
        TextView articleTitle = createTextView(article.title, 26, palette.textColor, true);
        markAsHeading(articleTitle);
        addWithMargins(contentColumn, articleTitle, 2, 4);
        TextView date = createTextView("\u0627\u0644\u0645\u062f\u0627\u0631  \u2022  " + formatDate(article.date), 13, palette.hintColor, true);
        addWithMargins(contentColumn, date, 0, 8);

        LinearLayout actionRow = createRow();
        // Saved state is read while holding the store's monitor, the same lock addArticleCard uses
        // for the same map.
        boolean saved;
        synchronized (articleStore) {
            saved = articleStore.savedPosts.containsKey(article.postId);
        }
        // The button is built with a no-op action and then given a SaveToggleClickListener. That
        // second call replaces the listener makeButton installed, and the new listener receives
        // both the article and the button itself.
        TextView save = makeButton(saved
                        ? "\u0625\u0632\u0627\u0644\u0629 \u0645\u0646 \u0627\u0644\u0645\u062d\u0641\u0648\u0638\u0627\u062a"
                        : "\u062d\u0641\u0638",
                palette.accentBackground, palette.accentColor, 0, 9, new EmptyRunnable());
        save.setOnClickListener(new SaveToggleClickListener(this, article, save));
        // The share button's action carries the article with selector 0; the bottom link button
        // uses selector 1.
        TextView share = makeButton("\u0645\u0634\u0627\u0631\u0643\u0629", palette.surfaceColor, palette.textColor,
                palette.borderColor, 9, new ArticleActionRunnable(this, article, 0));
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, -2, 1);
        saveParams.setMarginEnd(dp(6));
        actionRow.addView(save, saveParams);
        addWeightedView(actionRow, share);
        addWithMargins(contentColumn, actionRow, 0, 12);

        // The image block is added only when the post has an image URL; the caption appears only
        // under an image, and blank alt text falls back to a generic description.
        if (!imageUrl.isEmpty()) {
            AspectRatioImageView image = new AspectRatioImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setBackground(roundedBackground(0xFF092838, 0, 12));
            image.setClipToOutline(true);
            image.setContentDescription(alt.isEmpty() ? "\u0635\u0648\u0631\u0629 \u0627\u0644\u0645\u0642\u0627\u0644" : alt);
            contentColumn.addView(image);
            imageLoader.display(image, imageUrl);
            if (!caption.isEmpty()) {
                addWithMargins(contentColumn, createTextView(caption, 12, palette.hintColor, false), 3, 6);
            }
        }

        // Protected or empty content shows an explanatory card instead of a body. The button
        // linking to the full article below is added in every case.
        if (article.isProtected || content.isEmpty()) {
            showMessage("\u0646\u0633\u062e\u0629 \u0627\u0644\u0646\u0635 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d\u0629",
                    "\u064a\u0645\u0643\u0646\u0643 \u0641\u062a\u062d \u0627\u0644\u0645\u0642\u0627\u0644 \u0627\u0644\u0623\u0635\u0644\u064a \u0644\u0642\u0631\u0627\u0621\u0629 \u0645\u062d\u062a\u0648\u0627\u0647 \u0639\u0644\u0649 \u0627\u0644\u0645\u0648\u0642\u0639.",
                    null, null);
        } else {
            TextView body = createTextView("", fontSize, palette.textColor, false);
            // Drop embedded scripts, styles and frames before rendering the HTML.
            String safeHtml = content.replaceAll("(?is)<(script|style|iframe|object)\\b[^>]*>.*?</\\1\\s*>", "");
            // Flag 0 is Html.FROM_HTML_MODE_LEGACY.
            Spanned spanned = Html.fromHtml(safeHtml, 0);
            // Copied into a SpannableString so spans can be removed and added below.
            SpannableString spannable = new SpannableString(spanned);
            // Replace every link with one that only opens sanitized URLs.
            for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
                // The span's range and flags are read before removal so a replacement link can
                // cover the same text. A URL that sanitizes to an empty string leaves the text in
                // place without a link.
                int start = spannable.getSpanStart(span), end = spannable.getSpanEnd(span), flags = spannable.getSpanFlags(span);
                spannable.removeSpan(span);
                String safeUrl = HttpHelper.sanitizeHttpsUrl(span.getURL());
                if (!safeUrl.isEmpty()) spannable.setSpan(new LinkSpan(this, safeUrl), start, end, flags);
            }
            body.setText(spannable);
            body.setLinkTextColor(palette.accentColor);
            // LinkMovementMethod is what makes the spans respond to taps.
            body.setMovementMethod(LinkMovementMethod.getInstance());
            // Adds 4dp of extra spacing on top of a 1.22 line-height multiplier.
            body.setLineSpacing(dp(4), 1.22f);
            body.setBackground(roundedBackground(palette.surfaceColor, palette.borderColor, 12));
            setPaddingDp(body, 14, 14, 14, 14);
            addWithMargins(contentColumn, body, 6, 12);
        }
        addWithMargins(contentColumn, makeButton("\u0641\u062a\u062d \u0627\u0644\u0645\u0642\u0627\u0644 \u0627\u0644\u0623\u0635\u0644\u064a \u0639\u0644\u0649 \u0627\u0644\u0645\u062f\u0627\u0631",
                palette.surfaceColor, palette.textColor, palette.borderColor, 10,
                new ArticleActionRunnable(this, article, 1)), 0, 8);
    }

    public final void addArticleCard(Post article, boolean featured, LinearLayout parent) {
        // Featured cards put a full-width image on top and show a larger title plus an excerpt.
        // Other cards show a 100x58dp thumbnail at the row's end, so each card shows at most one
        // image.
        LinearLayout card = createColumn();
        card.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2688BEAE), roundedBackground(palette.surfaceColor,
                palette.borderColor, 13), null));
        card.setClipToOutline(true);
        String section = sectionName(article);
        String imageUrl = article.imageUrl;
        String excerpt = article.excerpt;
        if (featured && !imageUrl.isEmpty()) {
            AspectRatioImageView image = new AspectRatioImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setBackgroundColor(0xFF092838);
            // Card images are hidden from accessibility services; the card's text carries its
            // meaning.
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            card.addView(image, new LinearLayout.LayoutParams(-1, -2));
            imageLoader.display(image, imageUrl);
        }
        LinearLayout row = createRow();
        setPaddingDp(row, 11, 10, 11, featured ? 13 : 10);
        LinearLayout text = createColumn();
        addWeightedView(row, text);
        text.addView(createTextView(section + "  \u2022  " + formatDate(article.date), 12, palette.accentColor, true));
        TextView titleView = createTextView(article.title, featured ? 23 : 17, palette.textColor, true);
        // Titles are capped at four lines and excerpts at three, each ending in an ellipsis.
        titleView.setMaxLines(4);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addWithMargins(text, titleView, 3, 2);
        if (featured && !excerpt.isEmpty()) {
            TextView excerptView = createTextView(excerpt, 14, palette.hintColor, false);
            excerptView.setMaxLines(3);
            excerptView.setEllipsize(TextUtils.TruncateAt.END);
            addWithMargins(text, excerptView, 3, 1);
        }
        boolean saved;
        // Same lock as in renderArticle.
        synchronized (articleStore) {
            saved = articleStore.savedPosts.containsKey(article.postId);
        }
        // A small saved label is added only for posts in the store's saved map.
        if (saved) {
            addWithMargins(text, createTextView("\u0645\u062d\u0641\u0648\u0638", 11, palette.hintColor, false), 3, 0);
        }
        if (!featured && !imageUrl.isEmpty()) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setBackground(roundedBackground(palette.imageBackground, 0, 6));
            image.setClipToOutline(true);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(100), dp(58));
            params.setMarginStart(dp(9));
            row.addView(image, params);
            imageLoader.display(image, imageUrl);
        }
        card.addView(row);
        // The whole card is focusable and clickable, and tapping it opens the article through
        // ArticleOpenClickListener.
        card.setFocusable(true);
        card.setClickable(true);
        card.setOnClickListener(new ArticleOpenClickListener(this, article));
        addWithMargins(parent, card, 4, 5);
    }

    public final void buildScrollPane() {
        // Every pane calls this after clearing contentLayout and before adding anything.
        // addWithMargins calls on contentColumn and showMessage write into the column created
        // here.
        scrollView = new ScrollView(this);
        // fillViewport lets short content stretch to the pane height.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        contentLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
        contentColumn = createColumn();
        setPaddingDp(contentColumn, 14, 5, 14, 18);
        scrollView.addView(contentColumn, new FrameLayout.LayoutParams(-1, -2));
    }

    public final TextView makeButton(String label, int background, int color, int strokeColor, int radius, Runnable action) {
        // Shared button factory: 14sp bold label, centered, at least 46dp tall, with a ripple over
        // a rounded fill. A strokeColor of 0 means no border.
        TextView button = createTextView(label, 14, color, true);
        button.setGravity(Gravity.CENTER);
        button.setMinimumHeight(dp(46)); setPaddingDp(button, 12, 6, 12, 6);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2688BEAE),
                roundedBackground(background, strokeColor, radius), null));
        button.setClickable(true); button.setFocusable(true);
        // The Runnable is wrapped as the click listener; callers may replace it later, as
        // renderArticle does for the save button.
        button.setOnClickListener(new RunnableClickListener(action));
        button.setAccessibilityDelegate(new ButtonAccessibilityDelegate());
        return button;
    }

    public final void openLink(String url, boolean ask) {
        // Links are opened only after sanitizing; an empty result means the link is dropped
        // silently.
        String safeUrl = HttpHelper.sanitizeHttpsUrl(url);
        if (safeUrl.isEmpty()) return;
        ThemeOrUrlAction open = new ThemeOrUrlAction(this, safeUrl, 1);
        // When ask is true, a dialog shows only the host of the sanitized URL, and confirming runs
        // the same action that the non-asking path runs immediately.
        if (ask) new AlertDialog.Builder(this).setTitle("\u0641\u062a\u062d \u0645\u0635\u062f\u0631 \u062e\u0627\u0631\u062c\u064a")
                .setMessage("\u0633\u064a\u0641\u062a\u062d \u0647\u0630\u0627 \u0627\u0644\u0631\u0627\u0628\u0637 \u0641\u064a \u0627\u0644\u0645\u062a\u0635\u0641\u062d: " + Uri.parse(safeUrl).getHost())
                .setNegativeButton("\u0625\u0644\u063a\u0627\u0621", null).setPositiveButton("\u0641\u062a\u062d", new DialogConfirmListener(open)).show();
        else open.run();
    }

    public static void addWeightedView(LinearLayout parent, View view) {
        // Zero width with weight 1 makes the view take the row's remaining horizontal space.
        parent.addView(view, new LinearLayout.LayoutParams(0, -2, 1));
    }

    /**
     * Adds a full-width, wrap-height child with top and bottom margins given in dp.
     */
    public final void addWithMargins(LinearLayout parent, View view, int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top); params.bottomMargin = dp(bottom);
        parent.addView(view, params);
    }

    public final TextView createTextView(String text, float size, int color, boolean bold) {
        // Size is in sp. First-strong RTL means text with no strong directional characters lays
        // out right to left.
        TextView view = new TextView(this);
        view.setTextColor(color); view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size); view.setText(text);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL); view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Simple breaking avoids the layout cost of balanced line breaking on the many text views
        // rebuilt per render.
        view.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    public final LinearLayout createColumn() {
        // Vertical layout with right-to-left direction, so start alignment and start margins fall
        // on the right.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return layout;
    }

    public final LinearLayout createRow() {
        // Horizontal right-to-left row whose children are centered vertically.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public final GradientDrawable roundedBackground(int fill, int stroke, int radiusDp) {
        // Corner radius is in dp. A stroke of 0 skips the border; any other value draws a 1dp
        // border in that color.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    public final void setPaddingDp(View view, int start, int top, int end, int bottom) {
        // Relative padding, so start and end swap sides under the right-to-left layouts used
        // throughout.
        view.setPaddingRelative(dp(start), dp(top), dp(end), dp(bottom));
    }

    public final int dp(float value) {
        // Worked example: at density 2.75, 46dp gives 126.5, which Math.round turns into 127
        // pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onBackPressed() {
        // All back handling goes through handleBack, which falls back to the platform only when
        // nothing is left to unwind.
        handleBack();
    }

    public final void saveScrollPosition() {
        // Only the two list panes keep an offset; before the first render there is no scroll view
        // to read.
        if (scrollView == null) return;
        if (mode == 0) feedScrollY = Math.max(0, scrollView.getScrollY());
        else if (mode == 1) savedScrollY = Math.max(0, scrollView.getScrollY());
    }

    public final void reloadFeed() {
        // Resets the feed for new filters: scroll goes to the top and the list is reseeded from
        // the cache for the new category and query.
        feedScrollY = 0;
        articles.clear();
        articles.addAll(articleStore.getFilteredFeed(category, query));
        // These are cleared before loadArticles runs, so the render it triggers shows cached items
        // with the loading notice and no stale pagination.
        online = false; page = 0; totalPages = 1;
        loadArticles(true);
    }

    public final void submitSearch() {
        if (searchField == null) return;
        // Trims the text and collapses whitespace runs, for example "  a   b " becomes "a b".
        String normalized = searchField.getText().toString().trim().replaceAll("\\s+", " ");
        hideKeyboard();
        // A changed query reloads the feed from the cache first; an unchanged one just repeats the
        // reset network load.
        if (!query.equals(normalized)) { query = normalized; reloadFeed(); return; }
        loadArticles(true);
    }

    public final void hideKeyboard() {
        // Hides the soft keyboard for whichever view has focus and drops that focus; nothing
        // happens when no view is focused.
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
        }
    }

    public final void showMessage(String title, String body, String actionText, Runnable action) {
        // Appends a titled card to contentColumn. actionText is used only when action is non-null.
        LinearLayout card = createColumn();
        setPaddingDp(card, 15, 14, 15, 14);
        card.setBackground(roundedBackground(palette.surfaceColor, palette.borderColor, 13));
        TextView titleView = createTextView(title, 18, palette.textColor, true);
        markAsHeading(titleView);
        card.addView(titleView);
        addWithMargins(card, createTextView(body, 14, palette.hintColor, false), 4, 0);
        if (action != null) addWithMargins(card, makeButton(actionText, palette.accentBackground, palette.accentColor, 0, 10, action), 10, 0);
        addWithMargins(contentColumn, card, 10, 8);
    }

    public final void loadArticles(boolean reset) {
        // A non-reset call made while a load is running is ignored. Reset calls always proceed,
        // and the new request number tells them apart from the earlier one.
        if (loading && !reset) return;
        if (reset) requestId += 1;
        final int request = requestId;
        // Example: with page 3, a non-reset call requests page 4, while a reset requests page 1.
        final int nextPage = reset ? 1 : page + 1;
        // Category and query are copied now, so later changes do not alter what this request asks
        // for.
        final int requestedCategory = category;
        final String requestedQuery = query;
        loading = true;
        // The feed is redrawn only when it is on screen, so the loading state appears at once.
        if (mode == 0) renderFeed();
        executor.execute(new FetchPostsTask(this, nextPage, requestedCategory, requestedQuery, request, reset));
    }

    /**
     * Unwinds one step per back press: reader, settings, saved list, active search, selected
     * category, and finally the platform default.
     */
    public final void handleBack() {

        hideKeyboard();

        if (mode == 2) {
            // openArticle is cleared before rendering, so the destination pane starts without an
            // open article.
            mode = returnMode;
            openArticle = null;
            renderScreen();
            return;
        }

        if (mode == 3) {
            mode = previousPane;
            renderScreen();
            return;
        }

        if (mode == 1) {
            // Saves the saved list's scroll offset before leaving for the feed.
            saveScrollPosition();
            mode = 0;
            renderScreen();
            return;
        }

        if (!query.isEmpty()) {
            query = "";
            // lastQuery is cleared as well, otherwise renderFeed would put the old text back into
            // the field.
            lastQuery = "";
            reloadFeed();
            return;
        }

        if (category != 0) {
            category = 0;
            reloadFeed();
            return;
        }

        super.onBackPressed();
    }

    public static String categoryName(int id) {
        // Linear lookup in the parallel arrays; an unknown id gives an empty string.
        for (int i = 0; i < categoryIds.length; i++) if (categoryIds[i] == id) return categoryNames[i];
        return "";
    }

    public static String sectionName(Post post) {
        // Uses the first non-zero id that has a known name. Example: categories {0, 9} yield the
        // name at index 2, because 0 is skipped.
        for (int id : post.categories) if (id != 0 && !categoryName(id).isEmpty()) return categoryName(id);
        return "\u0623\u062e\u0628\u0627\u0631 \u0627\u0644\u0645\u062f\u0627\u0631";
    }

    public static String formatDate(String iso) {
        // Expects a year-month-day prefix with the year at 0–3, the month at 5–6 and the day at
        // 8–9; anything shorter gives an empty string.
        if (iso == null || iso.length() < 10) return "";
        try {
            int month = Integer.parseInt(iso.substring(5, 7));
            if (month < 1 || month > 12) return "";
            // The day is parsed as an int, so "07" is shown as 7; a month outside 1–12 returns an
            // empty string before the array is indexed.
            return Integer.parseInt(iso.substring(8, 10)) + " " + monthNames[month - 1] + " " + iso.substring(0, 4);
        } catch (RuntimeException ignored) { return ""; }
    }

    public static void markAsHeading(TextView view) {
        // The heading flag is applied only on API 28 and up; older versions get no heading marker.
        if (Build.VERSION.SDK_INT >= 28) AccessibilityHelper.markAsHeading(view);
    }
}
