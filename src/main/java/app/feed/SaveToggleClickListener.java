/*
 * Toggles an article's saved state through the activity's article store, then relabels the tapped
 * button and shows a matching toast. Both texts come from the store's return value, so the label
 * follows what was actually stored.
 */
package app.feed;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import ma.nasstv.readers.MainActivity;

public final class SaveToggleClickListener implements View.OnClickListener {
  public final MainActivity activity;
  public final Post article;
  public final TextView button;
  public SaveToggleClickListener(MainActivity activity, Post article, TextView button) {
    this.activity = activity;
    this.article = article;
    this.button = button;
  }
  @Override public void onClick(View v) {
                boolean nowSaved;

                try {

                  // The return value is the state after the toggle, so true means the article is
                  // now saved.
                  nowSaved = activity.articleStore.toggleSaved(article);

                } catch (IOException e) {

                  // Saving can fail when storage is full.

                  Toast.makeText(activity, "تعذر حفظ المقال. تأكّد من توفر مساحة أو أزل مقالاً قديماً.",

                    Toast.LENGTH_LONG).show();

                  // On failure the label is left untouched and still shows the previous state.
                  return;

                }

                button.setText(nowSaved ? "إزالة من المحفوظات" : "حفظ");

                Toast.makeText(activity, nowSaved ? "تم حفظ المقال" : "أُزيل من المحفوظات",

                  Toast.LENGTH_SHORT).show();
  }
}
