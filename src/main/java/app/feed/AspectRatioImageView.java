/*
 * Image view whose height is derived from its measured width rather than from the image.
 */
package app.feed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

// Keeps a 16:9 height for the measured width.
public final class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context) { super(context); }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

      int width = View.MeasureSpec.getSize(widthMeasureSpec);

      // A zero width falls back to normal measuring. Otherwise, a width of 1080 gives a height of
      // round(607.5) = 608, set as EXACTLY.
      if (width > 0) {

        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(

          Math.round(width * 9f / 16f), View.MeasureSpec.EXACTLY));

      } else {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      }

    }

  }
