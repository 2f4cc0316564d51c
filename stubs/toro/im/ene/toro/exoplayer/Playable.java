/*
 * Stands in for toro's Playable (im.ene.toro.exoplayer): one media uri played by a SimpleExoPlayer
 * from an ExoCreator into a PlayerView, with its listeners, volume and playback position.
 * EventListener/DefaultEventListener are ExoPlayer Player.EventListeners.
 */
package im.ene.toro.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.LinkedHashSet;
import java.util.Set;

import im.ene.toro.media.PlaybackInfo;

/**
 * A concrete class in this stub; in toro, Playable is an interface, implemented by PlayableImpl
 * and ExoPlayable.
 */
public class Playable {

    /**
     * Extends only Player.EventListener here, while toro's Playable.EventListener also takes
     * video, text and metadata output callbacks.
     */
    public interface EventListener extends Player.EventListener {
    }

    public static class DefaultEventListener implements EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }
    }

    private final ExoCreator creator;
    private final Uri uri;
    private final String fileExt;
    private final Set<EventListener> listeners = new LinkedHashSet<>();
    private SimpleExoPlayer player;
    private PlayerView playerView;
    private PlaybackInfo playbackInfo = new PlaybackInfo();
    private float volume = 1f;

    public Playable(ExoCreator creator, Uri uri, String fileExt) {
        this.creator = creator;
        this.uri = uri;
        this.fileExt = fileExt;
    }

    /** Builds the player (once) and loads the media, resuming at the playback info's position. */
    public void prepare() {
        if (player != null) return;
        player = creator.createPlayer();
        player.setVolume(volume);
        for (EventListener listener : listeners) player.addListener(listener);
        if (playbackInfo.getResumeWindow() != C.INDEX_UNSET) {
            player.seekTo(playbackInfo.getResumeWindow(), Math.max(0, playbackInfo.getResumePosition()));
        }
        player.setMediaSource(creator.createMediaSource(uri, fileExt), false);
        player.prepare();
        if (playerView != null) playerView.setPlayer(player);
    }

    public void setPlayerView(PlayerView view) {
        if (playerView == view) return;
        if (playerView != null) playerView.setPlayer(null);
        playerView = view;
        if (playerView != null) playerView.setPlayer(player);
    }

    public void play() {
        if (player != null) player.setPlayWhenReady(true);
    }

    public void pause() {
        if (player != null) player.setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    public void release() {
        playbackInfo = getPlaybackInfo();
        setPlayerView(null);
        if (player != null) {
            for (EventListener listener : listeners) player.removeListener(listener);
            player.release();
            player = null;
        }
    }

    public PlaybackInfo getPlaybackInfo() {
        if (player == null) return playbackInfo;
        return new PlaybackInfo(player.getCurrentWindowIndex(), player.getCurrentPosition());
    }

    public void setPlaybackInfo(PlaybackInfo playbackInfo) {
        this.playbackInfo = playbackInfo;
        if (player != null && playbackInfo.getResumeWindow() != C.INDEX_UNSET) {
            player.seekTo(playbackInfo.getResumeWindow(), Math.max(0, playbackInfo.getResumePosition()));
        }
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) player.setVolume(volume);
    }

    public void addEventListener(EventListener listener) {
        if (listener != null && listeners.add(listener) && player != null) player.addListener(listener);
    }

    public void removeEventListener(EventListener listener) {
        if (listeners.remove(listener) && player != null) player.removeListener(listener);
    }
}
