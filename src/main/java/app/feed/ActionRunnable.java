/*
 * Dispatches one of several MainActivity actions chosen by an integer code, so a single class can
 * back both click listeners and posted callbacks. For every named code the target must be the
 * MainActivity; any other code treats the target as a TextView and scrolls it fully on screen.
 */
package app.feed;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.widget.TextView;

import ma.nasstv.readers.MainActivity;

public final class ActionRunnable implements Runnable {
    public static final int ACTION_HANDLE_BACK = 0;
    public static final int ACTION_REFRESH = 1;
    public static final int ACTION_OPEN_PRIVACY = 2;
    public static final int ACTION_OPEN_SITE_URL = 3;
    public static final int ACTION_SUBMIT_SEARCH = 4;
    public static final int ACTION_CLEAR_SEARCH = 5;
    public static final int ACTION_LOAD_ARTICLES = 6;
    public static final int ACTION_LOAD_MORE = 7;
    public static final int ACTION_REFRESH_FETCH_ONLY = 8;
    private static final String SITE = "https://news.example/";

    public final int action;
    public final KeyEvent.Callback target;

    public ActionRunnable(KeyEvent.Callback target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void run() {
        // Java matches case labels regardless of their order, so the default placed before
        // ACTION_LOAD_MORE and ACTION_REFRESH_FETCH_ONLY still runs only for unmatched codes.
        switch (action) {
            case ACTION_HANDLE_BACK:
                ((MainActivity) target).handleBack();
                break;
            case ACTION_REFRESH:
                MainActivity refreshActivity = (MainActivity) target;
                // The keyboard is hidden and the scroll position saved before loading starts.
                refreshActivity.hideKeyboard();
                refreshActivity.saveScrollPosition();
                refreshActivity.loadArticles(true);
                break;
            case ACTION_OPEN_PRIVACY:
                ((MainActivity) target).openLink(SITE + "?app_privacy=1", false);
                break;
            case ACTION_OPEN_SITE_URL:
                ((MainActivity) target).openLink(SITE, false);
                break;
            case ACTION_SUBMIT_SEARCH:
                ((MainActivity) target).submitSearch();
                break;
            case ACTION_CLEAR_SEARCH:
                MainActivity searchActivity = (MainActivity) target;
                // Both query fields are cleared before reloadFeed, so the reload runs without a
                // search.
                searchActivity.query = "";
                searchActivity.lastQuery = "";
                searchActivity.hideKeyboard();
                searchActivity.reloadFeed();
                break;
            case ACTION_LOAD_ARTICLES:
                ((MainActivity) target).loadArticles(true);
                break;
            default: /* scroll the search field into view */
                TextView view = (TextView) target;
                Rect visibleRect = new Rect(0, 0, view.getWidth(), view.getHeight());
                // The rectangle covers the whole view in its own coordinates; true asks for an
                // immediate scroll rather than an animated one.
                view.requestRectangleOnScreen(visibleRect, true);
                break;
            case ACTION_LOAD_MORE:
                MainActivity moreActivity = (MainActivity) target;
                moreActivity.saveScrollPosition();
                // Same as ACTION_REFRESH_FETCH_ONLY, except that loadArticles receives false.
                moreActivity.loadArticles(false);
                break;
            case ACTION_REFRESH_FETCH_ONLY:
                MainActivity fetchActivity = (MainActivity) target;
                fetchActivity.saveScrollPosition();
                fetchActivity.loadArticles(true);
                break;
        }
    }
}
