// Stand-in for FadingTextView (com.tomer:fadingtextview): a TextView that cycles through texts with a fade.
package com.tomer.fadingtextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows each of its texts for a while, then fades out, switches to the next text (wrapping around)
 * and fades back in. setTexts shows the first text and cycles unless the view was paused or
 * stopped; restart starts over from the first text.
 */
public class FadingTextView extends TextView {

    private static final long SHOW_MILLIS = 3000;
    private static final long FADE_MILLIS = 400;

    private CharSequence[] texts = new CharSequence[0];
    private int position;
    private boolean stopped;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            fadeToNext();
        }
    };

    public FadingTextView(Context context) {
        super(context);
    }

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the texts to cycle through and shows the first one. */
    public void setTexts(String[] texts) {
        if (texts == null || texts.length == 0) {
            throw new IllegalArgumentException("There must be at least one text");
        }
        this.texts = texts.clone();
        position = 0;
        removeCallbacks(next);
        animate().cancel();
        setAlpha(1f);
        setText(this.texts[0]);
        schedule();
    }

    /** Stops cycling after the fade in progress, keeping the current text. */
    public void pause() {
        stopped = true;
        removeCallbacks(next);
    }

    /** Shows the first text again and starts cycling. */
    public void restart() {
        stopped = false;
        position = 0;
        removeCallbacks(next);
        animate().cancel();
        setAlpha(1f);
        if (texts.length > 0) {
            setText(texts[0]);
        }
        schedule();
    }

    /** Stops cycling at once and leaves the view fully visible, ready for a plain setText. */
    public void stop() {
        stopped = true;
        removeCallbacks(next);
        animate().cancel();
        setAlpha(1f);
    }

    private void schedule() {
        if (!stopped && texts.length > 1) {
            postDelayed(next, SHOW_MILLIS);
        }
    }

    private void fadeToNext() {
        animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction(new Runnable() {
            @Override
            public void run() {
                position = (position + 1) % texts.length;
                setText(texts[position]);
                animate().alpha(1f).setDuration(FADE_MILLIS).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        schedule();
                    }
                });
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancelled the cycle; a reattached view (e.g. a pager page) picks it up again.
        removeCallbacks(next);
        setAlpha(1f);
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        animate().cancel();
        super.onDetachedFromWindow();
    }
}
