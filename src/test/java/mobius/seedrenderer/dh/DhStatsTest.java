/*
 * Checks three things behind the dhstats line. A saved section keeps a column of real terrain when
 * a generated section is merged over it. CompleteSectionCache answers completeness and counts
 * hits. QueueDepthProbe reads the queue of DH's world-gen executor. The first test calls
 * DurableSaveGuard.protect before updateFromDataSource, the same order DH's save takes. Sections
 * are built empty at POS and filled one column at a time by the column helper.
 */
package mobius.seedrenderer.dh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.api.enums.config.EDhApiWorldCompressionMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiChunkModifiedEvent;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.core.util.threading.PriorityTaskPicker;
import com.seibel.distanthorizons.core.util.threading.ThreadPoolUtil;
import com.seibel.distanthorizons.coreapi.DependencyInjection.ApiEventInjector;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/** What the [dhstats] line reports is fed by DH and measured. */
class DhStatsTest {

    /** Section (detail 6, x 5, z -3): blocks 320..383 by -192..-129, chunks 20..23 by -12..-9. */
    private static final long POS = 6L | (5L << 8) | ((long) -3 << 36);

    @Test
    void seedGenSectionKeepsRealTerrainWhenSaved() throws Exception {
        // Fires a chunk-modified event for chunk (21, -10) through DH's event bus, after
        // registering the listener that receives it.
        DhApiEventRegister.on(DhApiChunkModifiedEvent.class, new VisitedTerrainListener());
        ApiEventInjector.INSTANCE.fireAllEvents(DhApiChunkModifiedEvent.class,
                new DhApiChunkModifiedEvent.EventParam(null, 21, -10));
        FullDataSourceV2 saved = FullDataSourceV2.createEmpty(POS);
        // Real terrain at block (336, -160), the first column of chunk (21, -10).
        column(saved, 16, 32, 10, EDhApiWorldGenerationStep.LIGHT);
        FullDataSourceV2 incoming = FullDataSourceV2.createEmpty(POS);
        // Every incoming column is height 20 at the SURFACE step, against the saved column's
        // height 10 at the LIGHT step.
        for (int x = 0; x < FullDataSourceV2.WIDTH; x++) {
            for (int z = 0; z < FullDataSourceV2.WIDTH; z++) {
                column(incoming, x, z, 20, EDhApiWorldGenerationStep.SURFACE);
            }
        }
        // The order DH's save takes with the mixin applied: the guard, then the merge.
        DurableSaveGuard.protect(saved, incoming);
        saved.updateFromDataSource(incoming);
        // Only relative column (16, 32), block (336, -160) in chunk (21, -10), keeps height 10.
        // Column (15, 32) is block x 335 in chunk x 20. Column (16, 48) is block z -144 in chunk z
        // -9. Both lie outside the modified chunk, so both take the incoming 20.
        assertEquals(10, FullDataPointUtil.getHeight(saved.getColumnAtRelPos(16, 32).getLong(0)));
        assertEquals(20, FullDataPointUtil.getHeight(saved.getColumnAtRelPos(15, 32).getLong(0)));
        assertEquals(20, FullDataPointUtil.getHeight(saved.getColumnAtRelPos(16, 48).getLong(0)));
    }

    /**
     * Writes one data point of the given height as the whole column, at the given generation step.
     * Its mapping id comes from addIfNotPresentAndGetId(null, null), so repeated calls reuse the
     * same entry.
     */
    private static void column(FullDataSourceV2 source, int x, int z, int height, EDhApiWorldGenerationStep step)
            throws Exception {
        int id = source.mapping.addIfNotPresentAndGetId(null, null);
        source.setSingleColumn(LongArrayList.of(FullDataPointUtil.encode(id, height, 0, (byte) 0, (byte) 15)),
                x, z, step, EDhApiWorldCompressionMode.MERGE_SAME_BLOCKS);
    }

    @Test
    void completeSectionsAreAnsweredFromTheCache() {
        // Recording a non-empty list leaves key 1 incomplete, and an empty list makes key 3
        // complete. The hit counter is static and shared, so the test compares against its value
        // before: the two lookups add exactly one hit.
        CompleteSectionCache cache = new CompleteSectionCache();
        long hits = CompleteSectionCache.hits();
        cache.record(1L, LongArrayList.of(1L));
        cache.record(3L, new LongArrayList());
        assertFalse(cache.isComplete(1L));
        assertTrue(cache.isComplete(3L));
        assertEquals(hits + 1, CompleteSectionCache.hits());
    }

    @Test
    void queueDepthIsMeasuredOnDhsExecutor() throws Exception {
        ThreadPoolUtil.setupThreadPools();
        PriorityTaskPicker.Executor executor = ThreadPoolUtil.getWorldGenExecutor();
        CountDownLatch release = new CountDownLatch(1);
        // Submits the pool size plus five tasks that all block on the latch. Every thread is then
        // busy and five tasks wait in the queue.
        int threads = executor.getPoolSize();
        try {
            for (int i = 0; i < threads + 5; i++) {
                executor.execute(() -> {
                    try {
                        release.await();
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                });
            }
            // The queue only shrinks to five once each thread has taken a task, so the test polls
            // until then.
            while (executor.getQueueSize() > 5) {
                Thread.sleep(5);
            }
            assertTrue(QueueDepthProbe.summary().startsWith("dhQueue 5 queued on the world-gen executor"));
            assertTrue(QueueDepthProbe.threadUsage().endsWith("world-gen pool " + threads));
        } finally {
            // Counting the latch down in the finally lets the blocked pool threads finish even
            // when an assertion fails.
            release.countDown();
        }
    }
}
