/*
 * A RecyclerView row that acts as a Toro player: the Toro container calls initialize, play, pause
 * and release, and the holder passes them on to a LoopingPlayerHelper it creates lazily from the
 * media URI. setMediaUri must come before initialize, or no player is created. setAudioEnabled and
 * the FeedAdapter's shared muted flag drive the audio icon and the volume. Pausing copies the
 * current video frame into the thumbnail, and the listener hides it again once playback resumes.
 */
package com.welledor.ig;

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

import com.google.android.exoplayer2.ui.PlayerView;

import de.hdodenhof.circleimageview.CircleImageView;

import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.exoplayer.ExoPlayerDispatcher;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;
import im.ene.toro.widget.PressablePlayerSelector;

public class ToroViewHolder extends RecyclerView.ViewHolder implements ToroPlayer {

    PlayerView playerView;
    public ImageView img_thumb, img_source, img_audio;
    /**
     * audioEnabled says whether the clip gets an audio icon and volume control. muted is copied
     * from the adapter in applyVolume.
     */
    boolean audioEnabled = false;
    boolean muted = true;
    LoopingPlayerHelper playerHelper;
    CircleImageView userImage;
    TextView nameText;
    FrameLayout mainContainer;
    TextView linkText;
    Bitmap pausedFrame;
    FeedAdapter feedAdapter;
    LinearLayout lastContainer;

    @Nullable
    private Uri mediaUri;

    public ToroViewHolder(@NonNull View itemView, @Nullable PressablePlayerSelector selector, FeedAdapter feedAdapter) {
        super(itemView);

        playerView = itemView.findViewById(R.id.player);
        // With a null selector, the player view keeps its default control dispatch.
        if (selector != null) {
            playerView.setControlDispatcher(new ExoPlayerDispatcher(selector, this));
        }
        img_thumb = itemView.findViewById(R.id.img_thumb);
        img_source = itemView.findViewById(R.id.img_source);
        img_audio = itemView.findViewById(R.id.img_audio);
        userImage = itemView.findViewById(R.id.img_user);
        nameText = itemView.findViewById(R.id.txt_name);
        mainContainer = itemView.findViewById(R.id.mainView);
        lastContainer = itemView.findViewById(R.id.lastView);
        linkText = itemView.findViewById(R.id.txt_link);
        this.feedAdapter = feedAdapter;
    }

    private void logText(String text){
    }

    void setMediaUri(String uri) {
        // A null URI makes initialize create no player.
        if (uri == null) mediaUri = null;
        else mediaUri = Uri.parse(uri);
    }

    void setAudioEnabled(int isEnabled) {
        // Only 1 enables audio; values such as 0, 2 or -1 disable it.
        if (isEnabled == 1)
            audioEnabled = true;
        else audioEnabled = false;
    }

    void applyVolume(){

        // Reading the adapter's flag makes every row follow a single shared mute toggle.
        muted = feedAdapter.muted;

        if (playerHelper != null) {

            try {

                if (muted) {
                    playerHelper.setVolume(0);
                    img_audio.setImageResource(R.drawable.ic_audio_off);
                } else {
                    playerHelper.setVolume(1);
                    img_audio.setImageResource(R.drawable.ic_audio_on);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @NonNull
    @Override
    public PlaybackInfo getCurrentPlaybackInfo() {
        // Without a helper, a fresh PlaybackInfo is returned, which holds default values.
        return playerHelper != null ? playerHelper.getLatestPlaybackInfo() : new PlaybackInfo();
    }

    @Override
    public int getPlayerOrder() {
        // Toro uses this to rank the players it may start.
        return getAdapterPosition();
    }

    @NonNull
    @Override
    public View getPlayerView() {
        return playerView;
    }

    @Override
    public void initialize(@NonNull Container container, @Nullable PlaybackInfo pi) {
        if (mediaUri != null) {
            // The helper is built once and reused until release clears it. The listener is
            // attached only at creation, so repeated initialize calls do not add it twice.
            if (playerHelper == null) {
                playerHelper = new LoopingPlayerHelper(this, mediaUri);
                playerHelper.addPlayerEventListener(toroPlayerEventListener);
            }
            playerHelper.initialize(container, pi);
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
            // Keep the last frame visible as a thumbnail while paused
            pausedFrame = ((TextureView)playerView.getVideoSurfaceView()).getBitmap();
            img_thumb.setImageBitmap(pausedFrame);
            img_thumb.setVisibility(View.VISIBLE);
            logText("pause");
        }

    }

    @Override
    public void play() {

        if (playerHelper != null) {
            playerHelper.play();
            // A clip without audio hides the icon and is forced to volume 0 whatever the muted
            // flag says.
            if (audioEnabled){
                img_audio.setVisibility(View.VISIBLE);
                applyVolume();
            }
            else{
                img_audio.setVisibility(View.GONE);
                playerHelper.setVolume(0);
            }
            logText("play");
        }
    }

    @Override
    public void release() {
        if (playerHelper != null) {
            // The listener is removed before release, and the field is cleared so the next
            // initialize builds a new helper.
            playerHelper.removePlayerEventListener(toroPlayerEventListener);
            playerHelper.release();
            playerHelper = null;
        }
    }

    @Override
    public boolean wantsToPlay() {
        // The row asks to play only when at least 85% of it is visible; a value of 0.8 returns
        // false.
        return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
    }

    private EventListener toroPlayerEventListener = new EventListener() {
        @Override
        public void onFirstFrameRendered() {

        }

        @Override
        public void onPlaying() {
            // Hides the paused-frame thumbnail once video is playing again.
            img_thumb.setVisibility(View.GONE);
        }

        @Override
        public void onBuffering() {

        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onCompleted() {

        }
    };
}
