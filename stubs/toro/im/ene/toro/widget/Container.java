/*
 * Stands in for toro's Container (im.ene.toro.widget): a RecyclerView that drives the ToroPlayer
 * holders it shows. When scrolling stops (and after items come in), the first player, by player
 * order, that wants to play is initialized and played and the others are paused; a player that
 * leaves the screen is released, and its playback position kept for when it comes back.
 */
package im.ene.toro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;

/**
 * Unlike toro's Container, this stub has no PlayerSelector or CacheManager to set: the player that
 * plays is the first one that wants to play, taken by player order, and saved playback positions
 * are held only in memory.
 */
public class Container extends RecyclerView {
    private final List<ToroPlayer> players = new ArrayList<>();
    private final Set<ToroPlayer> initialized = new HashSet<>();
    private final Map<Integer, PlaybackInfo> savedInfo = new HashMap<>();
    private final Runnable selection = this::selectPlayer;

    public Container(Context context) {
        this(context, null);
    }

    public Container(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Container(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        ViewHolder holder = getChildViewHolder(child);
        if (holder instanceof ToroPlayer && !players.contains(holder)) {
            players.add((ToroPlayer) holder);
            postSelection();
        }
    }

    @Override
    public void onChildDetachedFromWindow(View child) {
        super.onChildDetachedFromWindow(child);
        ViewHolder holder = getChildViewHolder(child);
        if (holder instanceof ToroPlayer && players.remove(holder)) {
            releasePlayer((ToroPlayer) holder);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) postSelection();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(selection);
        for (ToroPlayer player : new ArrayList<>(players)) releasePlayer(player);
        players.clear();
        super.onDetachedFromWindow();
    }

    private void postSelection() {
        removeCallbacks(selection);
        post(selection);
    }

    private void releasePlayer(ToroPlayer player) {
        if (initialized.remove(player)) {
            savedInfo.put(player.getPlayerOrder(), player.getCurrentPlaybackInfo());
            player.pause();
            player.release();
        }
    }

    private void selectPlayer() {
        if (getScrollState() != SCROLL_STATE_IDLE) return;
        List<ToroPlayer> candidates = new ArrayList<>();
        for (ToroPlayer player : players) {
            if (player.wantsToPlay()) candidates.add(player);
        }
        Collections.sort(candidates, (a, b) -> Integer.compare(a.getPlayerOrder(), b.getPlayerOrder()));
        ToroPlayer chosen = candidates.isEmpty() ? null : candidates.get(0);
        for (ToroPlayer player : players) {
            if (player != chosen && initialized.contains(player) && player.isPlaying()) {
                savedInfo.put(player.getPlayerOrder(), player.getCurrentPlaybackInfo());
                player.pause();
            }
        }
        if (chosen == null) return;
        if (initialized.add(chosen)) {
            PlaybackInfo info = savedInfo.remove(chosen.getPlayerOrder());
            chosen.initialize(this, info != null ? info : new PlaybackInfo());
        }
        if (!chosen.isPlaying()) chosen.play();
    }
}
