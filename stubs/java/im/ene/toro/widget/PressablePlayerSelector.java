// Stand-in for toro: plays the first item that wants to play, or the one the user long-pressed; while an
// item the user paused is in view, none plays.
package im.ene.toro.widget;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import im.ene.toro.PlayerSelector;
import im.ene.toro.ToroPlayer;

public class PressablePlayerSelector implements PlayerSelector, View.OnLongClickListener {
    private final Container container;
    private int toPlay = RecyclerView.NO_POSITION;
    private int toPause = RecyclerView.NO_POSITION;

    public PressablePlayerSelector(Container container) {
        this.container = container;
    }

    @Override
    public boolean onLongClick(View view) {
        RecyclerView.ViewHolder holder = container.findContainingViewHolder(view);
        if (!(holder instanceof ToroPlayer)) return false;
        ToroPlayer player = (ToroPlayer) holder;
        return player.isPlaying() ? toPause(player.getPlayerOrder()) : toPlay(player.getPlayerOrder());
    }

    @NonNull
    @Override
    public List<ToroPlayer> select(@NonNull Container container, @NonNull List<ToroPlayer> items) {
        for (ToroPlayer player : items) {
            if (player.getPlayerOrder() == toPlay) return Collections.singletonList(player);
        }
        for (ToroPlayer player : items) {
            if (player.getPlayerOrder() == toPause) return Collections.emptyList();
        }
        // The first candidate plays here; toro's selector hands this case to a delegate
        // PlayerSelector.
        return items.isEmpty() ? items : Collections.singletonList(items.get(0));
    }

    public boolean toPlay(int order) {
        toPlay = order;
        if (toPause == order) toPause = RecyclerView.NO_POSITION;
        container.onPlaybackUpdate();
        return true;
    }

    public boolean toPause(int order) {
        toPause = order;
        if (toPlay == order) toPlay = RecyclerView.NO_POSITION;
        container.onPlaybackUpdate();
        return true;
    }
}
