package com.cyberel.socialapp.utils;

import android.view.View;

/**
 * Small view animations: the speed-dial menus of AddPost, the "new posts" pill of the feed and
 * the floating buttons that hide while a list scrolls.
 */
public class ViewAnimation {
    private static final long DURATION = 200;

    /**
     * Puts a speed-dial item in its hidden state (gone, transparent, shifted down) without
     * animating, so that showIn can bring it in later.
     */
    public static void initShowOut(final View v) {
        v.animate().cancel();
        v.setVisibility(View.GONE);
        v.setTranslationY(v.getHeight());
        v.setAlpha(0f);
    }

    /**
     * Fades a speed-dial item in while it slides up to its place.
     */
    public static void showIn(final View v) {
        v.animate().cancel();
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f);
        v.setTranslationY(v.getHeight());
        v.animate().setDuration(DURATION).translationY(0).alpha(1f).start();
    }

    /**
     * Fades a speed-dial item out while it slides down, then hides it.
     */
    public static void showOut(final View v) {
        v.animate().cancel();
        v.setVisibility(View.VISIBLE);
        v.animate().setDuration(DURATION).translationY(v.getHeight()).alpha(0f)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.GONE);
                    }
                }).start();
    }

    /**
     * Turns a button to 135 degrees (open, "+" becomes "x") or back to 0, and returns the state
     * it was turned to.
     */
    public static boolean rotateFab(final View v, boolean rotate) {
        v.animate().setDuration(DURATION).rotation(rotate ? 135f : 0f).start();
        return rotate;
    }

    /**
     * Slides a view up out of sight above its place (hides the feed's "new posts" pill).
     */
    public static void animateTop(final View v) {
        v.animate().cancel();
        v.animate().setDuration(300).translationY(-2f * v.getHeight()).start();
    }

    /**
     * Slides a view down from above back into its place (shows the feed's "new posts" pill).
     */
    public static void animateOutTop(final View v) {
        v.animate().cancel();
        v.setVisibility(View.VISIBLE);
        v.animate().setDuration(300).translationY(0).start();
    }

    /**
     * Grows a floating button back in.
     */
    public static void showFab(final View v) {
        if (v == null) {
            return;
        }
        v.animate().cancel();
        v.setVisibility(View.VISIBLE);
        v.animate().setDuration(DURATION).scaleX(1f).scaleY(1f).alpha(1f).start();
    }

    /**
     * Shrinks a floating button away, then makes it invisible so it takes no taps.
     */
    public static void hideFab(final View v) {
        if (v == null) {
            return;
        }
        v.animate().cancel();
        v.animate().setDuration(DURATION).scaleX(0f).scaleY(0f).alpha(0f)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.INVISIBLE);
                    }
                }).start();
    }
}
