// Stand-in for toro: ties a ToroPlayer's PlayerView to an ExoPlayable.
package im.ene.toro.exoplayer;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ui.PlayerView;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

public class ExoPlayerViewHelper {
    private final PlayerView playerView;
    private final ExoPlayable playable;

    public ExoPlayerViewHelper(@NonNull ToroPlayer player, @NonNull Uri uri, @Nullable String fileExt, @NonNull Config config) {
        this(player, new ExoPlayable(player.getPlayerView().getContext(), config, uri, fileExt));
    }

    public ExoPlayerViewHelper(@NonNull ToroPlayer player, @NonNull ExoPlayable playable) {
        this.playerView = (PlayerView) player.getPlayerView();
        this.playable = playable;
    }

    /**
     * The container argument is ignored here, unlike toro's helper, which keeps a reference to it.
     */
    public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {
        playable.prepare(playerView, playbackInfo);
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

    public void setVolume(float volume) {
        playable.setVolume(volume);
    }

    @NonNull
    public PlaybackInfo getLatestPlaybackInfo() {
        return playable.getPlaybackInfo();
    }

    public void addPlayerEventListener(@NonNull ToroPlayer.EventListener listener) {
        playable.addEventListener(listener);
    }

    public void removePlayerEventListener(ToroPlayer.EventListener listener) {
        playable.removeEventListener(listener);
    }

    public void release() {
        playable.release(playerView);
    }
}
