// Stand-in for toro: picks which of the players that want to play a Container plays.
package im.ene.toro;

import androidx.annotation.NonNull;

import java.util.List;

import im.ene.toro.widget.Container;

public interface PlayerSelector {
    /** items: the players that want to play, in list order. */
    @NonNull
    List<ToroPlayer> select(@NonNull Container container, @NonNull List<ToroPlayer> items);
}
