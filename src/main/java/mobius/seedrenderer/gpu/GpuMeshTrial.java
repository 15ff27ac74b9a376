package mobius.seedrenderer.gpu;

import java.nio.IntBuffer;

import mobius.seedrenderer.SeedRenderer;

/**
 * One trial of the asynchronous path once the self-test has agreed: a full section goes
 * through {@link SectionCuller#dispatchInto} into a batch on the {@link GpuMeshQueue}, and
 * its quads are checked against the synchronous cull of the same input when the fence
 * signals. Timings use the CPU clock, since GL timer queries read near zero on software
 * renderers.
 */
public final class GpuMeshTrial {

    private static final int SLICES = 4;
    private static final int DETAIL = 2;
    /** DhSectionPos of the section at 0, 0: section detail (data detail + 6) in bits 0..7. */
    private static final long SECTION_POS = DETAIL + 6;
    private static final int SEA_LEVEL = 62;
    private static final int STONE = 2;
    private static final int DIRT = 5;
    private static final int SAND = 9;
    private static final int WATER = 12;
    private static final int GRASS = 13;
    private static final int AIR = 14;

    private static boolean started;

    private GpuMeshTrial() {
    }

    /** Starts the trial on the first tick after the self-test agreed; later calls do nothing. */
    public static void runPending() {
        if (started || !SeedGenGpu.meshingAvailable()) {
            return;
        }
        started = true;
        SectionCuller culler = SectionCuller.create();
        if (culler == null) {
            SeedRenderer.LOGGER.warn("SeedGen GPU: async trial not run, the culler did not build");
            return;
        }
        long[] data = new long[64 * 64 * SLICES];
        long[] neighbours = new long[4 * 64 * SLICES];
        for (int x = 0; x < 64; x++) {
            for (int z = 0; z < 64; z++) {
                column(data, (x * 64 + z) * SLICES, x, z);
            }
            // The rows facing us, N, S, W, E, each indexed along the shared edge.
            column(neighbours, x * SLICES, x, -1);
            column(neighbours, (64 + x) * SLICES, x, 64);
            column(neighbours, (128 + x) * SLICES, -1, x);
            column(neighbours, (192 + x) * SLICES, 64, x);
        }
        int[] base = {0, 64 * SLICES, 128 * SLICES, 192 * SLICES};
        int[] slices = {SLICES, SLICES, SLICES, SLICES};

        long start = System.nanoTime();
        IntBuffer sync = culler.cull(data, SLICES, DETAIL, neighbours, base, slices);
        long syncNanos = System.nanoTime() - start;
        int[] expected = GpuSelfTest.take(sync);

        AsyncCullBatch batch = new AsyncCullBatch();
        start = System.nanoTime();
        culler.dispatchInto(batch, SECTION_POS, data, SLICES, DETAIL, neighbours, base, slices);
        long dispatchNanos = System.nanoTime() - start;
        GpuMeshQueue.submit(batch, (done, quads) -> {
            culler.close();
            boolean same = expected != null && done.overflow() == 0 && GpuSelfTest.sameQuads(quads, expected);
            SeedRenderer.LOGGER.info("SeedGen GPU: async trial of section {}: {} quads (overflow {}), {} the "
                            + "synchronous cull ({} quads); dispatch returned in {} ms, fence signalled within {} ms, "
                            + "synchronous cull took {} ms",
                    done.sectionPos(), quads.length / 8, done.overflow(), same ? "agrees with" : "DIFFERS from",
                    expected == null ? "overflowed" : expected.length / 8, millis(dispatchNanos),
                    millis(done.fenceNanos()), millis(syncNanos));
        });
    }

    /**
     * Rolling terrain continuing across section borders: air over either water on sand or grass
     * on dirt, then stone, top-down as DH stores a column.
     */
    private static void column(long[] out, int at, int x, int z) {
        int h = SEA_LEVEL + (int) Math.round(10 * Math.sin(x * 0.21) + 8 * Math.cos(z * 0.17 + x * 0.05));
        int torch = (x + z) % 13 == 0 ? 5 : 0;
        if (h < SEA_LEVEL) {
            out[at] = DhDataFormat.create(255, SEA_LEVEL, 0x00000000, 15, 0, AIR);
            out[at + 1] = DhDataFormat.create(SEA_LEVEL, h, 0x803F76E4, 15, 0, WATER);
            out[at + 2] = DhDataFormat.create(h, h - 6, 0xFFDBD3A0, 0, 0, SAND);
            out[at + 3] = DhDataFormat.create(h - 6, 0, 0xFF7F7F7F, 0, torch, STONE);
        } else {
            out[at] = DhDataFormat.create(255, h, 0x00000000, 15, 0, AIR);
            out[at + 1] = DhDataFormat.create(h, h - 1, 0xFF7CBD6B, 15, 0, GRASS);
            out[at + 2] = DhDataFormat.create(h - 1, h - 4, 0xFF866043, 0, 0, DIRT);
            out[at + 3] = DhDataFormat.create(h - 4, 0, 0xFF7F7F7F, 0, torch, STONE);
        }
    }

    private static String millis(long nanos) {
        return String.format("%.2f", nanos / 1e6);
    }
}
