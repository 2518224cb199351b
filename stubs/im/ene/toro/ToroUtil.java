// Stand-in for toro (im.ene.toro3:toro): helpers for players.
package im.ene.toro;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;

/**
 * Static helpers for ToroPlayer implementations.
 */
public final class ToroUtil {

    private ToroUtil() {
    }

    /**
     * Fraction (0 to 1) of the player view's area that is visible on screen and inside the given
     * parent, when the parent is a View.
     */
    public static float visibleAreaOffset(@NonNull ToroPlayer player, ViewParent parent) {
        View view = player.getPlayerView();
        long area = (long) view.getWidth() * view.getHeight();
        if (area <= 0 || !view.isShown()) {
            return 0f;
        }
        Rect visible = new Rect();
        if (!view.getGlobalVisibleRect(visible)) {
            return 0f;
        }
        if (parent instanceof View) {
            Rect parentRect = new Rect();
            if (!((View) parent).getGlobalVisibleRect(parentRect) || !visible.intersect(parentRect)) {
                return 0f;
            }
        }
        return Math.min(1f, (float) visible.width() * visible.height() / area);
    }
}
