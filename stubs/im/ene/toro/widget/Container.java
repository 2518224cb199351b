// Stand-in for toro (im.ene.toro3:toro): RecyclerView that plays its ToroPlayer items.
package im.ene.toro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import im.ene.toro.PlayerSelector;
import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A RecyclerView whose ViewHolders may be ToroPlayers. Attached players are initialized (resuming
 * from where they were released), detached ones are released, and when the scroll settles the
 * PlayerSelector picks which of the players that want to play should play; the rest are paused.
 */
@SuppressWarnings("rawtypes")
public class Container extends RecyclerView {

    private PlayerSelector playerSelector = PlayerSelector.DEFAULT;
    /** Players that have been initialized and not yet released. */
    private final Set<ToroPlayer> players = new LinkedHashSet<>();
    /** Last playback info of released players, by player order. */
    private final SparseArray<PlaybackInfo> savedInfo = new SparseArray<>();

    private final Runnable dispatchRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchPlayback();
        }
    };

    /** Saved positions belong to adapter positions, so any data change drops them. */
    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            savedInfo.clear();
            schedulePlayback();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }
    };

    public Container(@NonNull Context context) {
        super(context);
    }

    public Container(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Container(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** DEFAULT plays the first candidate, NONE (or null) pauses every player. */
    public void setPlayerSelector(@Nullable PlayerSelector selector) {
        this.playerSelector = selector;
        schedulePlayback();
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        watch(adapter);
        super.setAdapter(adapter);
    }

    @Override
    public void swapAdapter(@Nullable Adapter adapter, boolean removeAndRecycleExistingViews) {
        watch(adapter);
        super.swapAdapter(adapter, removeAndRecycleExistingViews);
    }

    private void watch(@Nullable Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(dataObserver);
        }
        savedInfo.clear();
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
    }

    @Override
    public void onChildAttachedToWindow(@NonNull View child) {
        super.onChildAttachedToWindow(child);
        if (playerOf(child) != null) {
            schedulePlayback();
        }
    }

    @Override
    public void onChildDetachedFromWindow(@NonNull View child) {
        super.onChildDetachedFromWindow(child);
        ToroPlayer player = playerOf(child);
        if (player != null && players.remove(player)) {
            release(player);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            schedulePlayback();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        schedulePlayback();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedulePlayback();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(dispatchRunnable);
        List<ToroPlayer> all = new ArrayList<>(players);
        players.clear();
        for (ToroPlayer player : all) {
            release(player);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        schedulePlayback();
    }

    /** A hidden window (activity stopped) pauses every player; showing it again re-selects. */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE && players != null) {
            removeCallbacks(dispatchRunnable);
            for (ToroPlayer player : players) {
                if (player.isPlaying()) {
                    player.pause();
                }
            }
        } else {
            schedulePlayback();
        }
    }

    private void schedulePlayback() {
        if (dispatchRunnable == null) {
            // Called from the View constructor, before this class's fields exist.
            return;
        }
        removeCallbacks(dispatchRunnable);
        post(dispatchRunnable);
    }

    /** The child's holder if it is a ToroPlayer. A child being recycled may already have no parent. */
    @Nullable
    private ToroPlayer playerOf(View child) {
        if (child == null || (child.getParent() != null && child.getParent() != this)) {
            return null;
        }
        ViewHolder holder = getChildViewHolder(child);
        return holder instanceof ToroPlayer ? (ToroPlayer) holder : null;
    }

    private void release(ToroPlayer player) {
        if (player.isPlaying()) {
            player.pause();
        }
        int order = player.getPlayerOrder();
        if (order >= 0) {
            savedInfo.put(order, new PlaybackInfo(player.getCurrentPlaybackInfo()));
        }
        player.release();
    }

    /** Initializes new players, then plays the selected ones and pauses the others. */
    private void dispatchPlayback() {
        if (getScrollState() != SCROLL_STATE_IDLE) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            ToroPlayer player = playerOf(getChildAt(i));
            if (player != null && players.add(player)) {
                PlaybackInfo info = savedInfo.get(player.getPlayerOrder());
                player.initialize(this, info != null ? new PlaybackInfo(info) : new PlaybackInfo());
            }
        }

        PlayerSelector selector = playerSelector;
        Collection<ToroPlayer> toPlay = Collections.emptyList();
        if (selector != null && isShown()) {
            List<ToroPlayer> candidates = new ArrayList<>();
            for (ToroPlayer player : players) {
                if (player.wantsToPlay()) {
                    candidates.add(player);
                }
            }
            Collections.sort(candidates, new Comparator<ToroPlayer>() {
                @Override
                public int compare(ToroPlayer a, ToroPlayer b) {
                    return Integer.compare(a.getPlayerOrder(), b.getPlayerOrder());
                }
            });
            toPlay = selector.select(this, candidates);
        }

        for (ToroPlayer player : new ArrayList<>(players)) {
            if (!toPlay.contains(player) && player.isPlaying()) {
                player.pause();
            }
        }
        for (ToroPlayer player : toPlay) {
            if (players.contains(player) && !player.isPlaying()) {
                player.play();
            }
        }
    }
}
