/*
 * Switches the activity to the article screen (mode 2) for the tapped article.
 */
package app.feed;

import android.view.View;

import ma.nasstv.readers.MainActivity;

public final class ArticleOpenClickListener implements View.OnClickListener {
  public final MainActivity activity;
  public final Post article;
  public ArticleOpenClickListener(MainActivity activity, Post article) {
    this.activity = activity;
    this.article = article;
  }
  @Override public void onClick(View v) {
    // Keep the current list's scroll position before switching to the article.
    activity.saveScrollPosition();
    activity.hideKeyboard();
    // This has to be read before mode is overwritten, or the screen being left is lost.
    activity.returnMode = activity.mode;
    activity.openArticle = article;
    activity.mode = 2;
    // Runs last so it sees openArticle and the new mode together.
    activity.renderScreen();
  }
}
