package mobius.seedrenderer.dh;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Remembers the sections of one Distant Horizons level that have nothing left to generate, so
 * DH's lookup of what still needs generating can answer them without its database.
 *
 * <p>A DH mixin keeps one cache per DH data source provider, that is per level. A section DH once
 * found complete stays complete, because generation only ever adds data. The counts are shared
 * by every cache, for the [dhstats] line.
 */
public final class CompleteSectionCache {
    /** At this many sections the cache starts again rather than growing without end. */
    private static final int CAPACITY = 1 << 20;

    private static final AtomicLong HITS = new AtomicLong();
    private static final AtomicLong MISSES = new AtomicLong();

    /** Guarded by itself; DH looks sections up from several threads. */
    private final LongOpenHashSet complete = new LongOpenHashSet();

    /** Whether the section is known complete; counts the answer as a hit or a miss. */
    public boolean isComplete(final long sectionPos) {
        boolean known;
        synchronized (complete) {
            known = complete.contains(sectionPos);
        }
        (known ? HITS : MISSES).incrementAndGet();
        return known;
    }

    /**
     * Takes DH's answer for the section: an empty list means nothing is left to generate there. A
     * null answer says nothing and is not kept.
     */
    public void record(final long sectionPos, final LongArrayList positionsToRetrieve) {
        if (positionsToRetrieve == null || !positionsToRetrieve.isEmpty()) {
            return;
        }
        synchronized (complete) {
            if (complete.size() >= CAPACITY) {
                complete.clear();
            }
            complete.add(sectionPos);
        }
    }

    /** Lookups answered from a cache, skipping DH's database. */
    public static long hits() {
        return HITS.get();
    }

    /** Lookups that went on to DH's database. */
    public static long misses() {
        return MISSES.get();
    }
}
