/*
 * Makes a span of text clickable and routes taps to the activity's openLink with its URL.
 */
package app.feed;

import android.text.style.ClickableSpan;
import android.view.View;

import ma.nasstv.readers.MainActivity;

public final class LinkSpan extends ClickableSpan {
  public final MainActivity activity;
  public final String url;
  public LinkSpan(MainActivity activity, String url) {
    this.activity = activity;
    this.url = url;
  }
  @Override public void onClick(View v) {
    // Links outside the allowed host are flagged as external.
    activity.openLink(url, HttpHelper.allowedNasstvUrl(url).isEmpty());
  }
}
