// Stand-in for toro (im.ene.toro3:toro): chooses which candidate players play.
package im.ene.toro;

import androidx.annotation.NonNull;

import im.ene.toro.widget.Container;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Picks, from the players that want to play (sorted by getPlayerOrder), the ones that should play.
 */
public interface PlayerSelector {

    @NonNull
    Collection<ToroPlayer> select(@NonNull Container container, @NonNull List<ToroPlayer> items);

    /** Plays the first candidate only. */
    PlayerSelector DEFAULT = new PlayerSelector() {
        @NonNull
        @Override
        public Collection<ToroPlayer> select(@NonNull Container container, @NonNull List<ToroPlayer> items) {
            return items.isEmpty() ? Collections.<ToroPlayer>emptyList() : Collections.singletonList(items.get(0));
        }
    };

    /** Plays nothing, so every player is paused. */
    PlayerSelector NONE = new PlayerSelector() {
        @NonNull
        @Override
        public Collection<ToroPlayer> select(@NonNull Container container, @NonNull List<ToroPlayer> items) {
            return Collections.emptyList();
        }
    };
}
