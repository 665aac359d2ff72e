// Stand-in for toro: one uri played by an ExoPlayer 2.14 SimpleExoPlayer shown in a PlayerView,
// reporting its states to toro's listeners.
package im.ene.toro.exoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;

public class ExoPlayable {
    private final Context context;
    private final Config config;
    private final Uri uri;
    @Nullable
    private final String fileExt;
    private final List<ToroPlayer.EventListener> listeners = new CopyOnWriteArrayList<>();
    private SimpleExoPlayer player;
    private PlaybackInfo playbackInfo = new PlaybackInfo();

    /**
     * Player errors reach no listener here; toro's playables pass them on to their error
     * listeners.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            for (ToroPlayer.EventListener listener : listeners) {
                if (state == Player.STATE_BUFFERING) listener.onBuffering();
                else if (state == Player.STATE_ENDED) listener.onCompleted();
                else if (state == Player.STATE_READY && playWhenReady) listener.onPlaying();
                else if (state == Player.STATE_READY) listener.onPaused();
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            for (ToroPlayer.EventListener listener : listeners) listener.onFirstFrameRendered();
        }
    };

    public ExoPlayable(Context context, Config config, Uri uri, @Nullable String fileExt) {
        this.context = context.getApplicationContext();
        this.config = config;
        this.uri = uri;
        this.fileExt = fileExt;
    }

    /** Creates the player once, starting where playbackInfo says, and shows it in playerView. */
    void prepare(PlayerView playerView, @Nullable PlaybackInfo playbackInfo) {
        if (player == null) {
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "toro"));
            if (config.cache != null) {
                dataSourceFactory = new CacheDataSource.Factory().setCache(config.cache).setUpstreamDataSourceFactory(dataSourceFactory);
            }
            // A new player is built for each playable and released in release; toro's ExoCreator
            // takes players from a shared pool and gives them back to it.
            player = new SimpleExoPlayer.Builder(context).build();
            player.addListener(playerListener);
            player.setMediaSource(config.mediaSourceBuilder.buildMediaSource(uri, fileExt, dataSourceFactory));
            if (playbackInfo != null) this.playbackInfo = playbackInfo;
            if (this.playbackInfo.getResumeWindow() != C.INDEX_UNSET) {
                player.seekTo(this.playbackInfo.getResumeWindow(), this.playbackInfo.getResumePosition());
            }
            player.prepare();
        }
        playerView.setPlayer(player);
    }

    void play() {
        if (player != null) player.setPlayWhenReady(true);
    }

    void pause() {
        if (player != null) player.setPlayWhenReady(false);
    }

    boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    void setVolume(float volume) {
        if (player != null) player.setVolume(volume);
    }

    PlaybackInfo getPlaybackInfo() {
        if (player != null) playbackInfo = new PlaybackInfo(player.getCurrentWindowIndex(), player.getCurrentPosition());
        return playbackInfo;
    }

    void addEventListener(ToroPlayer.EventListener listener) {
        listeners.add(listener);
    }

    void removeEventListener(ToroPlayer.EventListener listener) {
        listeners.remove(listener);
    }

    void release(PlayerView playerView) {
        if (player == null) return;
        getPlaybackInfo();
        if (playerView.getPlayer() == player) playerView.setPlayer(null);
        player.removeListener(playerListener);
        player.release();
        player = null;
    }
}
