package com.cyberel.socialapp.utils.storiesprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of timed segments, one per story, filled one after another. When a segment fills up the
 * next one starts and StoriesListener.onNext is called; after the last one onComplete is called.
 * The first story starts with startStories and gets no onNext. Segments are drawn in code.
 */
public class StoriesProgressView extends LinearLayout {

    public interface StoriesListener {
        void onNext();

        void onPrev();

        void onComplete();
    }

    private static final long FRAME_MS = 16;

    private final List<Segment> segments = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    private StoriesListener storiesListener;
    private long storyDuration = 4000;
    /** Index of the running story, -1 before startStories. */
    private int current = -1;
    /** Time the current segment ran before its last pause. */
    private long elapsedBefore;
    /** Uptime when the current segment last started running, -1 while paused or stopped. */
    private long runningSince = -1;
    private boolean complete;

    public StoriesProgressView(Context context) {
        this(context, null);
    }

    public StoriesProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StoriesProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    public void setStoriesListener(StoriesListener storiesListener) {
        this.storiesListener = storiesListener;
    }

    /**
     * Rebuilds the row with the given number of empty segments and stops any running story.
     */
    public void setStoriesCount(int storiesCount) {
        stopTicking();
        current = -1;
        complete = false;
        segments.clear();
        removeAllViews();
        int gap = dp(2);
        for (int i = 0; i < storiesCount; i++) {
            Segment segment = new Segment(getContext());
            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            if (i > 0) {
                lp.setMarginStart(gap);
            }
            segments.add(segment);
            addView(segment, lp);
        }
    }

    /**
     * Time in milliseconds each segment takes to fill.
     */
    public void setStoryDuration(long duration) {
        this.storyDuration = duration;
    }

    /**
     * Starts the first story.
     */
    public void startStories() {
        if (segments.isEmpty()) {
            return;
        }
        complete = false;
        for (Segment segment : segments) {
            segment.setProgress(0f);
        }
        startSegment(0);
    }

    /**
     * Holds the running segment where it is.
     */
    public void pause() {
        if (runningSince < 0) {
            return;
        }
        elapsedBefore += SystemClock.uptimeMillis() - runningSince;
        runningSince = -1;
        handler.removeCallbacks(tick);
    }

    /**
     * Continues a paused segment; does nothing when nothing is paused.
     */
    public void resume() {
        if (current < 0 || complete || runningSince >= 0) {
            return;
        }
        runningSince = SystemClock.uptimeMillis();
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /**
     * Goes back one story (onPrev). At the first story the segment restarts and no callback is
     * made.
     */
    public void reverse() {
        if (current < 0 || complete) {
            return;
        }
        stopTicking();
        segments.get(current).setProgress(0f);
        if (current > 0) {
            int previous = current - 1;
            startSegment(previous);
            if (storiesListener != null) {
                storiesListener.onPrev();
            }
        } else {
            startSegment(0);
        }
    }

    /**
     * Finishes the running segment at once and moves on as if it had filled up.
     */
    public void skip() {
        if (current < 0 || complete) {
            return;
        }
        stopTicking();
        segments.get(current).setProgress(1f);
        next();
    }

    /**
     * Drops the segment of the running story, after that story was deleted. The story that moved
     * into its place starts at once with onNext (the caller steps its index back first, so onNext
     * lands on it); when the deleted story was the last one, onComplete is called.
     */
    public void remove() {
        if (current < 0 || complete || current >= segments.size()) {
            return;
        }
        stopTicking();
        Segment removed = segments.remove(current);
        removeView(removed);
        // The new first segment must not keep the gap before it.
        if (current == 0 && !segments.isEmpty()) {
            LayoutParams lp = (LayoutParams) segments.get(0).getLayoutParams();
            lp.setMarginStart(0);
            segments.get(0).setLayoutParams(lp);
        }
        if (current < segments.size()) {
            startSegment(current);
            if (storiesListener != null) {
                storiesListener.onNext();
            }
        } else {
            finish();
        }
    }

    /**
     * Stops all timing and forgets the listener; call when the screen goes away.
     */
    public void destroy() {
        stopTicking();
        handler.removeCallbacksAndMessages(null);
        storiesListener = null;
        complete = true;
    }

    private void startSegment(int index) {
        current = index;
        elapsedBefore = 0;
        segments.get(index).setProgress(0f);
        runningSince = SystemClock.uptimeMillis();
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    private void stopTicking() {
        handler.removeCallbacks(tick);
        runningSince = -1;
        elapsedBefore = 0;
    }

    private void update() {
        if (current < 0 || runningSince < 0 || complete) {
            return;
        }
        long elapsed = elapsedBefore + (SystemClock.uptimeMillis() - runningSince);
        float progress = storyDuration <= 0 ? 1f : Math.min(1f, elapsed / (float) storyDuration);
        segments.get(current).setProgress(progress);
        if (progress >= 1f) {
            stopTicking();
            next();
        } else {
            handler.postDelayed(tick, FRAME_MS);
        }
    }

    private void next() {
        if (current + 1 < segments.size()) {
            startSegment(current + 1);
            if (storiesListener != null) {
                storiesListener.onNext();
            }
        } else {
            finish();
        }
    }

    private void finish() {
        stopTicking();
        complete = true;
        if (storiesListener != null) {
            storiesListener.onComplete();
        }
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    /**
     * One segment: a translucent track with a white bar filled to the progress (from the start
     * edge). Its height is 2dp unless the layout gives it another.
     */
    private static class Segment extends View {
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private float progress;

        Segment(Context context) {
            super(context);
            trackPaint.setColor(0x66FFFFFF);
            barPaint.setColor(0xFFFFFFFF);
        }

        void setProgress(float progress) {
            if (this.progress != progress) {
                this.progress = progress;
                invalidate();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    getResources().getDisplayMetrics()));
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    resolveSize(height, heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float radius = h / 2f;
            rect.set(0, 0, w, h);
            canvas.drawRoundRect(rect, radius, radius, trackPaint);
            if (progress > 0f) {
                float filled = w * progress;
                if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                    rect.set(w - filled, 0, w, h);
                } else {
                    rect.set(0, 0, filled, h);
                }
                canvas.drawRoundRect(rect, radius, radius, barPaint);
            }
        }
    }
}
