/*
 * Binds one feed item to a Toro-managed video player. The adapter creates the holder and calls
 * bind with a media URI, and the Toro container then drives it through wantsToPlay, initialize,
 * play, pause and release. initialize builds a LoopingPlayerHelper on a shared cache the first
 * time, and release discards it so the next initialize builds a fresh one. A thumbnail image
 * covers the video until playback starts and is refreshed with the current frame on pause. Sound
 * plays only when setAudio enabled it and the adapter's mute flag is off.
 */
package com.welledor.ig.views;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.R;
import com.welledor.ig.adapters.FeedAdapter;
import com.welledor.ig.helpers.LoopingPlayerHelper;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import de.hdodenhof.circleimageview.CircleImageView;

import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.exoplayer.ExoPlayerDispatcher;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;
import im.ene.toro.widget.PressablePlayerSelector;

public class ToroViewHolder extends RecyclerView.ViewHolder implements ToroPlayer {

    @Nullable
    LoopingPlayerHelper playerHelper;
    PlayerView playerView;
    public ImageView img_thumb;
    public ImageView img_source;
    public ImageView img_audio;
    public CircleImageView img_user;
    public TextView txt_name;
    public FrameLayout mainView;
    public LinearLayout lastView;
    public TextView txt_link;
    public Bitmap thumbBitmap;
    FeedAdapter adapter;
    boolean audioEnabled = false;
    /**
     * Holds the last mute value read from the adapter; setAudioLevel refreshes it on each call.
     */
    boolean muted = true;
    @Nullable
    private Uri mediaUri;
    /**
     * Only onPlaying acts: it hides the thumbnail once frames are playing, so the image covers the
     * video until then.
     */
    private final ToroPlayer.EventListener toroPlayerEventListener = new ToroPlayer.EventListener() {
        @Override
        public void onBuffering() {
        }

        @Override
        public void onPlaying() {
            img_thumb.setVisibility(View.GONE);
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onFirstFrameRendered() {
        }
    };

    /**
     * selector may be null, in which case the PlayerView keeps its default control dispatcher.
     */
    public ToroViewHolder(View itemView, PressablePlayerSelector selector, FeedAdapter adapter) {
        super(itemView);
        PlayerView playerView = itemView.findViewById(R.id.player);
        if (selector != null) {
            // Use an ExoPlayerDispatcher as the ControlDispatcher of the PlayerView.
            playerView.setControlDispatcher(new ExoPlayerDispatcher(selector, this));
        }
        this.playerView = playerView;

        img_thumb = itemView.findViewById(R.id.img_thumb);

        img_source = itemView.findViewById(R.id.img_source);
        img_audio = itemView.findViewById(R.id.img_audio);
        img_user = itemView.findViewById(R.id.img_user);
        txt_name = itemView.findViewById(R.id.txt_name);

        mainView = itemView.findViewById(R.id.mainView);

        lastView = itemView.findViewById(R.id.lastView);
        txt_link = itemView.findViewById(R.id.txt_link);

        this.adapter = adapter;

    }

    private void logText(String msg) {
    }

    /**
     * Must run before initialize, which does nothing while mediaUri is null; passing null clears
     * any earlier URI.
     */
    public void bind(@Nullable String uri) {
        if (uri == null) {
            this.mediaUri = null;
            return;
        }
        mediaUri = Uri.parse(uri);
    }

    @Override
    @NonNull
    public PlaybackInfo getCurrentPlaybackInfo() {
        // Without a helper, a fresh default PlaybackInfo is returned instead of null.
        return playerHelper != null ? playerHelper.getLatestPlaybackInfo() : new PlaybackInfo();
    }

    @Override
    public int getPlayerOrder() {
        // The adapter position is the order Toro uses to rank this player against the others.
        return getAdapterPosition();
    }

    @Override
    @NonNull
    public View getPlayerView() {
        return playerView;
    }

    @Override
    public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {

        if (mediaUri != null) {
            // The helper is reused across repeated initialize calls and is built again only after
            // release nulls it, so the listener is added once per helper, matching its removal in
            // release.
            if (playerHelper == null) {
                SimpleCache videoCache = LoopingPlayerHelper.getCache(playerView.getContext());
                playerHelper = new LoopingPlayerHelper(this, mediaUri, videoCache);
                playerHelper.addPlayerEventListener(toroPlayerEventListener);
            }
            playerHelper.initialize(container, playbackInfo);
        }
    }

    @Override
    public boolean isPlaying() {
        return playerHelper != null && playerHelper.isPlaying();
    }

    @Override
    public void pause() {
        if (playerHelper != null) {
            playerHelper.pause();

            // Keep the current frame as thumbnail while paused
            if (playerView.getPlayer().getCurrentPosition() > 0) {
                thumbBitmap = ((TextureView) playerView.getVideoSurfaceView()).getBitmap();
                img_thumb.setImageBitmap(thumbBitmap);
            }
            img_thumb.setVisibility(View.VISIBLE);
            logText("pause");
        }
    }


    @Override
    public void play() {
        if (playerHelper != null) {
            playerHelper.play();
            // Audio-enabled items show the audio icon and take their volume from the adapter's
            // mute flag; other items are forced silent with the icon hidden.
            if (audioEnabled) {
                img_audio.setVisibility(View.VISIBLE);
                setAudioLevel();
            } else {
                img_audio.setVisibility(View.GONE);
                playerHelper.setVolume(0f);
            }
            logText("play");
        }
    }

    @Override
    public void release() {
        if (playerHelper != null) {
            playerHelper.removePlayerEventListener(toroPlayerEventListener);
            playerHelper.release();
            playerHelper = null;
        }
    }

    @Override
    public boolean wantsToPlay() {
        // Asks to play only when at least 85% of the item is visible within its parent.
        return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
    }


    /**
     * Only 1 enables audio and every other value disables it; the setting takes effect on the next
     * play.
     */
    public void setAudio(int audiostatus) {
        if (audiostatus == 1) {
            audioEnabled = true;

        } else {
            audioEnabled = false;
        }
    }

    /**
     * Reads the adapter's shared mute flag on each call, so the adapter can call this on every
     * playing holder after the flag changes. Without a helper only the muted field is updated. Any
     * exception from the volume or icon update is printed rather than propagated.
     */
    public void setAudioLevel() {
        muted = adapter.mute;
        if (playerHelper != null) {
            try {
                if (muted) {
                    playerHelper.setVolume(0F);
                    img_audio.setImageResource(R.drawable.ic_audio_off);
                } else {
                    playerHelper.setVolume(1F);
                    img_audio.setImageResource(R.drawable.ic_audio_on);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }


}
