// Stand-in for Distant Horizons' WorldGenerationQueue (2.4.x): only its task maps and busy check.
package com.seibel.distanthorizons.core.generation;

import com.seibel.distanthorizons.core.util.threading.PriorityTaskPicker;
import com.seibel.distanthorizons.core.util.threading.ThreadPoolUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The queue of world-generation tasks by section position. This stand-in holds what SeedGen's
 * mixins target: the waiting and in-progress task maps and the busy check that bounds them.
 */
public class WorldGenerationQueue {

    /** Task values are DH's retrieval tasks, which nothing here reads. */
    private final ConcurrentHashMap<Long, Object> waitingTasks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Object> inProgressGenTasksByLodPos = new ConcurrentHashMap<>();

    /** Waiting tasks, for the data source provider's queueing limit. */
    public int getWaitingTaskCount() {
        return waitingTasks.size();
    }

    /** Busy once more tasks are in progress than there are threads (at least one). */
    private boolean isGeneratorBusy() {
        PriorityTaskPicker.Executor executor = ThreadPoolUtil.getWorldGenExecutor();
        int numberOfThreads = executor == null ? 1 : executor.getPoolSize();
        return inProgressGenTasksByLodPos.size() > Math.max(numberOfThreads, 1);
    }
}
