// Stand-in for toro: the PlayerView's play and pause buttons go through the selector, so the Container decides.
package im.ene.toro.exoplayer;

import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;

import im.ene.toro.ToroPlayer;
import im.ene.toro.widget.PressablePlayerSelector;

public class ExoPlayerDispatcher extends DefaultControlDispatcher {
    private final PressablePlayerSelector selector;
    private final ToroPlayer toroPlayer;

    public ExoPlayerDispatcher(PressablePlayerSelector selector, ToroPlayer toroPlayer) {
        this.selector = selector;
        this.toroPlayer = toroPlayer;
    }

    @Override
    public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
        int order = toroPlayer.getPlayerOrder();
        return playWhenReady ? selector.toPlay(order) : selector.toPause(order);
    }
}
