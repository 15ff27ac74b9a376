package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiChunkModifiedEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import mobius.seedrenderer.sample.LodCaches;

/**
 * Records where the world's own terrain generation has produced chunks, as Distant Horizons
 * reports them through its chunk-modified event, so {@link DurableSaveGuard} can keep that real
 * terrain when SeedGen's approximation of the same place is saved.
 *
 * <p>Positions are kept for all levels together: DH's saved sections do not say which level they
 * belong to, and a chunk recorded in another level only ever keeps data that is already saved.
 */
public final class VisitedTerrainListener extends DhApiChunkModifiedEvent {
    /** Areas wider than this many chunks are searched through the recorded set instead. */
    private static final int AREA_SCAN_LIMIT = 64;

    /** Guarded by itself; DH fires the event from its own threads. */
    private static final LongOpenHashSet CHUNKS = new LongOpenHashSet();

    @Override
    public void onChunkModified(final DhApiEventParam<EventParam> input) {
        record(input.value.chunkX, input.value.chunkZ);
    }

    /** Notes that the world has produced the chunk. */
    public static void record(final int chunkX, final int chunkZ) {
        synchronized (CHUNKS) {
            CHUNKS.add(LodCaches.columnKey(chunkX, chunkZ));
        }
    }

    /**
     * The recorded chunks inside the square of {@code widthChunks} chunks starting at the given
     * chunk, packed as {@link LodCaches#columnKey}.
     */
    public static LongArrayList within(final long minChunkX, final long minChunkZ, final long widthChunks) {
        LongArrayList found = new LongArrayList();
        synchronized (CHUNKS) {
            if (CHUNKS.isEmpty()) {
                return found;
            }
            // A small square is cheaper to look up chunk by chunk; a large one (a coarse section
            // spans up to thousands of chunks a side) is cheaper to find by walking the set.
            if (widthChunks <= AREA_SCAN_LIMIT) {
                for (long x = minChunkX; x < minChunkX + widthChunks; x++) {
                    for (long z = minChunkZ; z < minChunkZ + widthChunks; z++) {
                        long key = LodCaches.columnKey((int) x, (int) z);
                        if (CHUNKS.contains(key)) {
                            found.add(key);
                        }
                    }
                }
            } else {
                for (long key : CHUNKS) {
                    long x = chunkX(key);
                    long z = chunkZ(key);
                    if (x >= minChunkX && x < minChunkX + widthChunks
                            && z >= minChunkZ && z < minChunkZ + widthChunks) {
                        found.add(key);
                    }
                }
            }
        }
        return found;
    }

    static int chunkX(final long packed) {
        return (int) (packed >> 32);
    }

    static int chunkZ(final long packed) {
        return (int) packed;
    }
}
