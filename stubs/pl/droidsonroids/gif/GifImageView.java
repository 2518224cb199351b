// Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif): the ImageView that item_feed_gif.xml declares.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** A plain ImageView; the app sets its GifDrawable on it like any other drawable. */
public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
