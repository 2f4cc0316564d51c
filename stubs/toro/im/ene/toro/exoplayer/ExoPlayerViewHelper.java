/*
 * Stands in for toro's ExoPlayerViewHelper (im.ene.toro.exoplayer): plays one uri for a ToroPlayer
 * into the PlayerView the player reports, through a Playable made with the given ExoCreator.
 */
package im.ene.toro.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.ui.PlayerView;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

public class ExoPlayerViewHelper {
    private final ToroPlayer player;
    private final Playable playable;

    /**
     * This stub passes playbackInfo to Playable, which reads it in prepare, so a null one fails
     * there; toro's helper takes a null playbackInfo and then starts from the beginning.
     */
    public ExoPlayerViewHelper(ToroPlayer player, Uri uri, String fileExt, ExoCreator creator) {
        this.player = player;
        this.playable = new Playable(creator, uri, fileExt);
    }

    public void initialize(Container container, PlaybackInfo playbackInfo) {
        playable.setPlaybackInfo(playbackInfo);
        playable.prepare();
        playable.setPlayerView((PlayerView) player.getPlayerView());
    }

    public void play() {
        playable.play();
    }

    public void pause() {
        playable.pause();
    }

    public boolean isPlaying() {
        return playable.isPlaying();
    }

    public void release() {
        playable.release();
    }

    public float getVolume() {
        return playable.getVolume();
    }

    public void setVolume(float volume) {
        playable.setVolume(volume);
    }

    public PlaybackInfo getLatestPlaybackInfo() {
        return playable.getPlaybackInfo();
    }

    public void addEventListener(Playable.EventListener listener) {
        playable.addEventListener(listener);
    }

    public void removeEventListener(Playable.EventListener listener) {
        playable.removeEventListener(listener);
    }
}
