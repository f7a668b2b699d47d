/*
 * Performs a per-article action chosen by its code. It either sends the title and link through the
 * system share chooser or passes the link to the activity's openLink with the external flag false.
 */
package app.feed;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import ma.nasstv.readers.MainActivity;

// Action 0 shares the article; any other action opens its link.
public final class ArticleActionRunnable implements Runnable {
  public final MainActivity activity;
  public final Post article;
  public final int action;
  public ArticleActionRunnable(MainActivity activity, Post article, int action) {
    this.action = action;
    this.activity = activity;
    this.article = article;
  }
  @Override public void run() {
    switch (action) {
      case 0: {
        try {
          // The plain-text message uses the title as its subject and the title plus link on
          // separate lines as its body. If nothing can handle it, the exception is swallowed
          // silently.
          activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, article.title).putExtra(Intent.EXTRA_TEXT, article.title + "\n" + article.link), "مشاركة الخبر"));
        } catch (ActivityNotFoundException ignored) {}
        break;
      }

      default: {
        // Here false is passed whatever the link's host, unlike LinkSpan, which works the flag out
        // from the URL.
        activity.openLink(article.link, false);
      }
    }
  }
}
