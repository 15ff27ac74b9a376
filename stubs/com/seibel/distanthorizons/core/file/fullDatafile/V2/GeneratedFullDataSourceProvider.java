// Stand-in for Distant Horizons' GeneratedFullDataSourceProvider (2.4.x): its queueing limit and generation lookup.
package com.seibel.distanthorizons.core.file.fullDatafile.V2;

import com.seibel.distanthorizons.core.generation.WorldGenerationQueue;
import com.seibel.distanthorizons.core.util.threading.PriorityTaskPicker;
import com.seibel.distanthorizons.core.util.threading.ThreadPoolUtil;

import it.unimi.dsi.fastutil.longs.LongArrayList;

/**
 * One level's requests to the world-gen queue. This stand-in holds what
 * SeedGen's mixins target: the queueing limit and the lookup of what still needs generating.
 */
public class GeneratedFullDataSourceProvider {

    public static final int MAX_WORLD_GEN_REQUESTS_PER_THREAD = 20;

    private final WorldGenerationQueue worldGenQueue;

    public GeneratedFullDataSourceProvider(final WorldGenerationQueue worldGenQueue) {
        this.worldGenQueue = worldGenQueue;
    }

    /** Whether the queue may take another request: at most 20 waiting per thread. */
    public boolean canQueueRetrievalNow() {
        PriorityTaskPicker.Executor executor = ThreadPoolUtil.getWorldGenExecutor();
        int numberOfThreads = executor == null ? 1 : executor.getPoolSize();
        return worldGenQueue.getWaitingTaskCount() < MAX_WORLD_GEN_REQUESTS_PER_THREAD * numberOfThreads;
    }

    /** The positions still to generate for a section: this stand-in keeps no database, so the section itself. */
    public LongArrayList getPositionsToRetrieve(final long pos) {
        LongArrayList positions = new LongArrayList();
        positions.add(pos);
        return positions;
    }
}
