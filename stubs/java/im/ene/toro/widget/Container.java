// Stand-in for toro: a RecyclerView that readies the players of its items, plays those its PlayerSelector picks once
// scrolling stops, pauses the others, releases those that leave the screen, and keeps their positions by CacheManager key.
package im.ene.toro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import im.ene.toro.CacheManager;
import im.ene.toro.PlayerSelector;
import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;

public class Container extends RecyclerView {
    private PlayerSelector playerSelector;
    private CacheManager cacheManager;
    private final Map<Object, PlaybackInfo> playbackInfos = new HashMap<>();
    private final Set<ToroPlayer> initialized = new LinkedHashSet<>();
    private final Runnable update = this::onPlaybackUpdate;

    public Container(@NonNull Context context) {
        super(context);
    }

    public Container(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerSelector(PlayerSelector playerSelector) {
        this.playerSelector = playerSelector;
        onPlaybackUpdate();
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) onPlaybackUpdate();
    }

    @Override
    public void onChildAttachedToWindow(@NonNull View child) {
        super.onChildAttachedToWindow(child);
        removeCallbacks(update);
        post(update);
    }

    @Override
    public void onChildDetachedFromWindow(@NonNull View child) {
        super.onChildDetachedFromWindow(child);
        ViewHolder holder = getChildViewHolder(child);
        if (holder instanceof ToroPlayer && initialized.remove(holder)) {
            ToroPlayer player = (ToroPlayer) holder;
            savePlaybackInfo(player);
            player.release();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Nothing is paused when hidden, unlike toro's Container, which pauses its players when
        // its window becomes invisible.
        if (visibility == VISIBLE) post(update);
    }

    /**
     * Readies the player of each item in the list, plays what the selector picks among the items that want to play,
     * and pauses the rest.
     */
    void onPlaybackUpdate() {
        if (playerSelector == null || getScrollState() != SCROLL_STATE_IDLE) return;
        List<ToroPlayer> candidates = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (!(holder instanceof ToroPlayer)) continue;
            ToroPlayer player = (ToroPlayer) holder;
            if (initialized.add(player)) {
                Object key = cacheManager != null ? cacheManager.getKeyForOrder(player.getPlayerOrder()) : null;
                // Gives null when nothing is cached, where toro's Container gives a new
                // PlaybackInfo.
                player.initialize(this, key != null ? playbackInfos.get(key) : null);
            }
            if (player.wantsToPlay()) candidates.add(player);
        }
        candidates.sort((a, b) -> Integer.compare(a.getPlayerOrder(), b.getPlayerOrder()));
        List<ToroPlayer> selected = playerSelector.select(this, candidates);
        for (ToroPlayer player : initialized) {
            if (!selected.contains(player) && player.isPlaying()) {
                savePlaybackInfo(player);
                player.pause();
            }
        }
        for (ToroPlayer player : selected) {
            if (!player.isPlaying()) player.play();
        }
    }

    private void savePlaybackInfo(ToroPlayer player) {
        if (cacheManager == null) return;
        Object key = cacheManager.getKeyForOrder(player.getPlayerOrder());
        if (key != null) playbackInfos.put(key, player.getCurrentPlaybackInfo());
    }
}
