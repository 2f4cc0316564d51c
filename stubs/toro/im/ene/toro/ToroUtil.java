/*
 * Stands in for toro's ToroUtil (im.ene.toro): the share of a player's view that is visible
 * inside its container.
 */
package im.ene.toro;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class ToroUtil {

    private ToroUtil() {
    }

    /**
     * Visible area of the player's view inside the parent, over its whole area: 0 when it is out
     * of sight or not laid out, 1 when all of it shows.
     */
    public static float visibleAreaOffset(ToroPlayer player, ViewParent parent) {
        View playerView = player.getPlayerView();
        if (playerView == null || !(parent instanceof ViewGroup)) return 0f;
        int area = playerView.getWidth() * playerView.getHeight();
        if (area <= 0) return 0f;
        ViewGroup group = (ViewGroup) parent;
        Rect rect = new Rect(0, 0, playerView.getWidth(), playerView.getHeight());
        try {
            group.offsetDescendantRectToMyCoords(playerView, rect);
        } catch (IllegalArgumentException notADescendant) {
            return 0f;
        }
        if (!rect.intersect(0, 0, group.getWidth(), group.getHeight())) return 0f;
        return rect.width() * rect.height() / (float) area;
    }
}
