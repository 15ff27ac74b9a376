package mobius.seedrenderer.gpu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Batches dispatched through {@link SectionCuller#dispatchInto} and not yet read back.
 * Render thread only: the tick polls every fence without waiting and collects the
 * batches the GPU has finished, so no frame stalls on a dispatch.
 */
public final class GpuMeshQueue {

    private record Pending(AsyncCullBatch batch, BiConsumer<AsyncCullBatch, int[]> onReady) {
    }

    private static final List<Pending> PENDING = new ArrayList<>();

    private GpuMeshQueue() {
    }

    /**
     * Hands over a dispatched batch; {@code onReady} gets it with its quads (8 ints each) once its
     * fence has signalled, after which the batch is closed.
     */
    public static void submit(AsyncCullBatch batch, BiConsumer<AsyncCullBatch, int[]> onReady) {
        PENDING.add(new Pending(batch, onReady));
    }

    /** Reads back every batch whose fence has signalled; the rest wait for a later tick. */
    public static void drain() {
        for (Iterator<Pending> it = PENDING.iterator(); it.hasNext(); ) {
            Pending pending = it.next();
            if (!pending.batch().isDone()) {
                continue;
            }
            it.remove();
            try {
                pending.onReady().accept(pending.batch(), pending.batch().readBack());
            } finally {
                pending.batch().close();
            }
        }
    }
}
