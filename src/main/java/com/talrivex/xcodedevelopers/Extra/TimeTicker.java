package com.talrivex.xcodedevelopers.Extra;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shared minute ticker for "x min ago" style labels.
 * <p>
 * One global {@link Handler} ticks every 60s and calls {@link RefreshableTimes#refreshVisibleTimes(RecyclerView)}
 * on every registered RecyclerView and runs every registered subtitle runnable. Registered targets are held via
 * weak references and pruned once they have been garbage collected. The ticker stops when nothing is registered.
 */
public final class TimeTicker {

    private static final String TAG = "TimeTicker";
    private static final long TICK_INTERVAL_MS = 60_000L;

    /**
     * Created lazily. setInstance replaces it, and null makes the next getInstance build a new
     * one.
     */
    private static TimeTicker sInstance;

    public static synchronized TimeTicker getInstance() {
        if (sInstance == null) {
            sInstance = new TimeTicker();
        }
        return sInstance;
    }

    public static synchronized void setInstance(TimeTicker instance) {
        sInstance = instance;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdapterEntry> adapterEntries = new ArrayList<>();
    private final List<SubtitleEntry> subtitleEntries = new ArrayList<>();
    /**
     * True while a tick is posted. It is guarded by this object's lock, so repeated register calls
     * never post a second runnable.
     */
    private boolean ticking;

    private final Runnable tickerRunnable = new Runnable() {
        @Override public void run() {
            // Runs on the main looper under the same lock as register and unregister. Adapter and
            // subtitle callbacks run with this lock held.
            synchronized (TimeTicker.this) {
                // Prunes first so collected targets are not visited.
                pruneLocked();

                for (AdapterEntry entry : adapterEntries) {
                    RecyclerView rv = entry.recyclerView.get();
                    RefreshableTimes adapter = entry.adapter.get();
                    if (rv == null || adapter == null) continue;
                    try {
                        adapter.refreshVisibleTimes(rv);
                    } catch (Exception e) {
                        AppLog.e(TAG, "refreshVisibleTimes failed, dropping entry", e);
                        // Clearing the adapter makes the next prune drop this entry, so a failing
                        // adapter is not retried every minute.
                        entry.adapter.clear();
                    }
                }

                for (SubtitleEntry entry : subtitleEntries) {
                    Runnable tick = entry.tick.get();
                    if (tick == null) continue;
                    try {
                        tick.run();
                    } catch (Exception e) {
                        AppLog.e(TAG, "subtitle tick failed, dropping entry", e);
                        entry.tick.clear();
                    }
                }

                // Removes entries cleared by failures above, so a list emptied by errors stops the
                // ticker in this same pass.
                pruneLocked();

                // Once stopped, ticking restarts only on the next register or registerSubtitle.
                if (adapterEntries.isEmpty() && subtitleEntries.isEmpty()) {
                    ticking = false;
                    return;
                }
                handler.postDelayed(this, TICK_INTERVAL_MS);
            }
        }
    };

    private void ensureTickingLocked() {
        if (ticking) return;
        ticking = true;
        // The first tick comes a full minute after start, not immediately.
        handler.postDelayed(tickerRunnable, TICK_INTERVAL_MS);
        AppLog.d(TAG, "ticker started");
    }

    private void pruneLocked() {
        unregisterLocked(null);
        Iterator<SubtitleEntry> sIt = subtitleEntries.iterator();
        while (sIt.hasNext()) {
            if (sIt.next().tick.get() == null) sIt.remove();
        }
    }

    private void unregisterLocked(@Nullable RecyclerView recyclerView) {
        Iterator<AdapterEntry> it = adapterEntries.iterator();
        while (it.hasNext()) {
            AdapterEntry entry = it.next();
            RecyclerView rv = entry.recyclerView.get();
            RefreshableTimes adapter = entry.adapter.get();
            // With a null argument only entries whose view or adapter was collected match;
            // pruneLocked relies on this.
            boolean matches = rv == null || rv == recyclerView;
            if (matches || adapter == null) {
                it.remove();
            }
        }
    }

    public synchronized void register(@Nullable RecyclerView rv, @Nullable RefreshableTimes adapter) {
        if (rv == null || adapter == null) return;
        // Replaces any earlier entry for this view, so each RecyclerView is refreshed by one
        // adapter.
        unregisterLocked(rv);
        adapterEntries.add(new AdapterEntry(rv, adapter));
        ensureTickingLocked();
    }

    public synchronized void unregister(@Nullable RecyclerView rv) {
        if (rv == null) return;
        unregisterLocked(rv);
    }

    /**
     * Registers a subtitle refresh tick. Use the same key object on {@link #unregisterSubtitle(Object)}.
     */
    public synchronized void registerSubtitle(@Nullable Object key, @Nullable Runnable tick) {
        if (key == null || tick == null) return;
        // Re-registering a key replaces its earlier tick. Keys match by identity, not equals.
        unregisterSubtitle(key);
        subtitleEntries.add(new SubtitleEntry(key, tick));
        ensureTickingLocked();
    }

    public synchronized void unregisterSubtitle(@Nullable Object key) {
        if (key == null) return;
        Iterator<SubtitleEntry> it = subtitleEntries.iterator();
        while (it.hasNext()) {
            SubtitleEntry e = it.next();
            // Collected ticks are dropped in the same scan.
            if (e.tick.get() == null || e.key == key) {
                it.remove();
            }
        }
    }

    public static final class AdapterEntry {
        final WeakReference<RecyclerView> recyclerView;
        final WeakReference<RefreshableTimes> adapter;

        public AdapterEntry(RecyclerView recyclerView, RefreshableTimes adapter) {
            this.recyclerView = new WeakReference<>(recyclerView);
            this.adapter = new WeakReference<>(adapter);
        }
    }

    public static final class SubtitleEntry {
        final Object key;
        /**
         * Only the tick is weak; the key is held strongly. Callers must keep the runnable
         * reachable, or it is collected and silently dropped.
         */
        final WeakReference<Runnable> tick;

        public SubtitleEntry(Object key, Runnable tick) {
            this.key = key;
            this.tick = new WeakReference<>(tick);
        }
    }
}
