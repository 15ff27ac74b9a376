package mobius.seedrenderer.gpu;

import java.nio.IntBuffer;
import java.util.Arrays;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import mobius.seedrenderer.SeedRenderer;

import org.lwjgl.system.MemoryUtil;

/**
 * Proves the compute culler on this driver before anything relies on it: a small section
 * holding every case the shader tells apart is culled on the GPU and, by the same rules,
 * on the CPU, and the GPU path is trusted only if both give exactly the same quads.
 */
public final class GpuSelfTest {

    private static final int SLICES = 3;
    /** Above 0, so a lost shift in the block coordinates cannot pass unnoticed. */
    private static final int DETAIL = 1;
    private static final int MAX_SEG = 24;
    private static final int FULL_LIGHT = 15;
    private static final int COVERED = -1;
    private static final int AIR_MATERIAL = 14;
    private static final int OPAQUE = 0xFF;
    private static final int WATER = 0x80;

    private static boolean ran;
    /** Null until a self-test has run to the end. */
    private static volatile Boolean result;

    private GpuSelfTest() {
    }

    /** Runs the self-test the first time it is called with compute shaders present. */
    public static void runOnce() {
        if (ran) {
            return;
        }
        ran = true;
        if (!GlCapabilities.computeAvailable()) {
            SeedRenderer.LOGGER.info("SeedGen GPU: self-test not run without compute shaders; staying on the CPU mesher");
            return;
        }
        result = run();
    }

    /** @return whether the GPU agreed with the CPU, or {@code null} if the self-test has not run. */
    public static Boolean result() {
        return result;
    }

    private static boolean run() {
        long[] data = new long[64 * 64 * SLICES];
        // Neighbour rows N, S, W at 2 datapoints per column; the east neighbour is absent.
        long[] neighbours = new long[3 * 64 * 2];
        int[] base = {0, 128, 256, -1};
        int[] slices = {2, 2, 2, 0};

        // Inside neighbours: a taller east one with an overhang, a transparent south one lending
        // the sky of what is under it, an air-topped west one covering, an empty north one.
        put(data, 10, 10, dp(60, 64, 15, 0, OPAQUE, 1), dp(40, 60, 0, 7, OPAQUE, 1));
        put(data, 11, 10, dp(62, 70, 15, 0, OPAQUE, 1), dp(30, 50, 4, 0, OPAQUE, 1));
        put(data, 10, 11, dp(55, 62, 15, 0, WATER, 3), dp(45, 55, 0, 0, OPAQUE, 1));
        put(data, 9, 10, dp(64, 200, 15, 0, 0, AIR_MATERIAL), dp(0, 64, 0, 0, OPAQUE, 1));
        // A zero-height datapoint ends the column: nothing under it is drawn.
        put(data, 20, 20, dp(70, 80, 15, 0, OPAQUE, 1), 15L, dp(10, 30, 0, 0, OPAQUE, 1));
        // Transparent over the void counts as opaque: it keeps its dimmed faces and it covers.
        put(data, 30, 30, dp(50, 52, 15, 0, WATER, 3));
        put(data, 30, 31, dp(0, 51, 15, 0, WATER, 3));
        put(data, 31, 30, dp(51, 60, 0, 0, OPAQUE, 1), dp(0, 40, 6, 0, OPAQUE, 1));
        // A column starting zero-height is skipped, and its neighbour sees no render source.
        put(data, 40, 40, 15L, dp(0, 25, 0, 0, OPAQUE, 1));
        put(data, 41, 40, dp(20, 30, 15, 0, OPAQUE, 1));
        put(data, 50, 50, dp(0, 40, 15, 0, 0, AIR_MATERIAL));

        // Borders: a lit west neighbour lends its light, an unlit one covers, the gap between
        // lends sky; the east one is absent; north lends a block-lit neighbour's sky; south has a
        // zero-height neighbour and a transparent one.
        put(data, 0, 5, dp(60, 90, 15, 2, OPAQUE, 1));
        putAt(neighbours, 256 + 5 * 2, dp(70, 100, 9, 0, OPAQUE, 1), dp(0, 65, 0, 0, OPAQUE, 1));
        put(data, 63, 5, dp(60, 70, 15, 0, OPAQUE, 1));
        put(data, 5, 0, dp(40, 70, 15, 0, OPAQUE, 1));
        putAt(neighbours, 5 * 2, dp(50, 80, 0, 6, OPAQUE, 1));
        put(data, 5, 63, dp(40, 60, 15, 0, OPAQUE, 1));
        putAt(neighbours, 128 + 5 * 2, 15L);
        put(data, 6, 63, dp(40, 60, 15, 0, OPAQUE, 1));
        putAt(neighbours, 128 + 6 * 2, dp(50, 58, 15, 0, WATER, 3), dp(20, 50, 3, 0, OPAQUE, 1));

        try (SectionCuller culler = SectionCuller.create()) {
            if (culler == null) {
                SeedRenderer.LOGGER.warn("SeedGen GPU: self-test failed, the culler did not build");
                return false;
            }
            int[] gpuQuads = take(culler.cull(data, SLICES, DETAIL, neighbours, base, slices));
            if (gpuQuads == null) {
                return false;
            }
            int[] cpuQuads = cpuCull(data, SLICES, DETAIL, neighbours, base, slices);
            boolean agree = sameQuads(gpuQuads, cpuQuads);
            SeedRenderer.LOGGER.info("SeedGen GPU: self-test {}: {} quads on the GPU, {} on the CPU",
                    agree ? "agrees with the CPU" : "DISAGREES with the CPU; staying on the CPU mesher",
                    gpuQuads.length / 8, cpuQuads.length / 8);
            return agree;
        }
    }

    /** The culler's quads as an array, its native buffer freed; null (an overflow) stays null. */
    static int[] take(IntBuffer quads) {
        if (quads == null) {
            return null;
        }
        int[] out = new int[quads.remaining()];
        quads.get(out);
        MemoryUtil.memFree(quads);
        return out;
    }

    private static long dp(int minY, int maxY, int sky, int block, int alpha, int material) {
        // A colour per extent, so records that swap colours cannot compare equal.
        int rgb = (minY * 0x10307 + maxY * 0x301) & 0xFFFFFF;
        return DhDataFormat.create(maxY, minY, alpha << 24 | rgb, sky, block, material);
    }

    private static void put(long[] data, int x, int z, long... column) {
        putAt(data, (x * 64 + z) * SLICES, column);
    }

    private static void putAt(long[] data, int at, long... column) {
        System.arraycopy(column, 0, data, at, column.length);
    }

    /**
     * The shader's rules on the CPU, record for record; only the order of records differs, since
     * the GPU takes output slots as its threads finish.
     */
    private static int[] cpuCull(long[] data, int slices, int detail, long[] neighbourData, int[] neighbourBase, int[] neighbourSlices) {
        IntArrayList out = new IntArrayList();
        int[] step = {0, -1, 0, 1, -1, 0, 1, 0};
        for (int tid = 0; tid < 64 * 64 * slices; tid++) {
            int slice = tid % slices;
            int relX = tid / slices / 64;
            int relZ = tid / slices % 64;
            if (!validUpTo(data, (relX * 64 + relZ) * slices, slice)) {
                continue;
            }
            long dp = data[tid];
            int yMin = DhDataFormat.depth(dp);
            int yMax = DhDataFormat.height(dp);
            if (yMax - yMin <= 0 || DhDataFormat.material(dp) == AIR_MATERIAL) {
                continue;
            }
            int width = 1 << detail;
            int block = DhDataFormat.block(dp);
            long below = slice + 1 < slices ? data[tid + 1] : 0L;
            boolean transparent = below != 0 && DhDataFormat.alphaNibble(dp) != 15;

            for (int d = 0; d < 4; d++) {
                int quadX = (relX << detail) + (d == 3 ? width : 0);
                int quadZ = (relZ << detail) + (d == 1 ? width : 0);
                int nx = relX + step[d * 2];
                int nz = relZ + step[d * 2 + 1];
                boolean inside = nx >= 0 && nx < 64 && nz >= 0 && nz < 64;
                long[] src = inside ? data : neighbourData;
                int adjCount = inside ? slices : neighbourSlices[d];
                int adjBase = inside ? (nx * 64 + nz) * slices
                        : neighbourBase[d] >= 0 ? neighbourBase[d] + (d < 2 ? relX : relZ) * adjCount : -1;
                if (adjBase < 0 || adjCount == 0 || DhDataFormat.zeroHeight(src[adjBase])) {
                    emit(out, quadX, yMin, quadZ, width, yMax - yMin, dp, d + 2, FULL_LIGHT, block);
                    continue;
                }
                int[][] seg = {new int[MAX_SEG], new int[MAX_SEG], new int[MAX_SEG]};
                seg[0][0] = yMin;
                seg[1][0] = yMax;
                seg[2][0] = FULL_LIGHT;
                int count = 1;
                boolean onBorder = d == 2 && quadX == 0 || d == 0 && quadZ == 0
                        || d == 3 && quadX == width * 64 || d == 1 && quadZ == width * 64;

                for (int a = 0; a < adjCount; a++) {
                    long adj = src[adjBase + a];
                    int adjMinY = DhDataFormat.depth(adj);
                    int adjMaxY = DhDataFormat.height(adj);
                    if (adj == 0 || DhDataFormat.zeroHeight(adj) || yMax <= adjMinY) {
                        continue;
                    }
                    int adjSky = DhDataFormat.sky(adj);
                    long adjBelow = a + 1 < adjCount ? src[adjBase + a + 1] : 0L;
                    int light;
                    if (adjBelow == 0 || DhDataFormat.alphaNibble(adj) == 15) {
                        // The shader's cave-culling floor is Integer.MIN_VALUE, so it never holds back.
                        boolean lit = adjSky != 0 || DhDataFormat.block(adj) != 0;
                        light = onBorder && lit ? adjSky : COVERED;
                    } else {
                        light = DhDataFormat.sky(adjBelow);
                    }
                    count = applyLight(seg, count, adjMinY, adjMaxY, light);
                    int aboveMinY = a == 0 ? 0 : DhDataFormat.depth(src[adjBase + a - 1]);
                    if (adjMaxY < aboveMinY) {
                        count = applyLight(seg, count, adjMaxY, aboveMinY, adjSky);
                    }
                }
                for (int i = 0; i < count; i++) {
                    int h = seg[1][i] - seg[0][i];
                    if (transparent && seg[2][i] != FULL_LIGHT || seg[2][i] < 0 || h <= 0) {
                        continue;
                    }
                    emit(out, quadX, seg[0][i], quadZ, width, h, dp, d + 2, seg[2][i], block);
                }
            }
        }
        return out.toIntArray();
    }

    /** The column's datapoints 0..slice all exist with height; the vertical loop breaks at the first that does not. */
    private static boolean validUpTo(long[] data, int columnBase, int slice) {
        for (int i = 0; i <= slice; i++) {
            long p = data[columnBase + i];
            if (p == 0 || DhDataFormat.zeroHeight(p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The shader's applyLightToRange over segments (start, end, light): split at the range's
     * ends, take the lower light across the overlap, and drop what passes {@code MAX_SEG} as it does.
     */
    private static int applyLight(int[][] seg, int count, int start, int end, int light) {
        int[][] next = {new int[MAX_SEG], new int[MAX_SEG], new int[MAX_SEG]};
        int kept = 0;
        for (int i = 0; i < count; i++) {
            int st = seg[0][i];
            int en = seg[1][i];
            int li = seg[2][i];
            if (en <= start || st >= end) {
                kept = keep(next, kept, st, en, li);
                continue;
            }
            if (st < start) {
                kept = keep(next, kept, st, start, li);
            }
            kept = keep(next, kept, Math.max(st, start), Math.min(en, end), Math.min(light, li));
            if (en > end) {
                kept = keep(next, kept, end, en, li);
            }
        }
        for (int f = 0; f < 3; f++) {
            System.arraycopy(next[f], 0, seg[f], 0, kept);
        }
        return kept;
    }

    private static int keep(int[][] seg, int kept, int start, int end, int light) {
        if (kept >= MAX_SEG) {
            return kept;
        }
        seg[0][kept] = start;
        seg[1][kept] = end;
        seg[2][kept] = light;
        return kept + 1;
    }

    /** The shader's 8-word record: x, y, z, widths, colour word, face, then sky | block << 4. */
    private static void emit(IntArrayList out, int x, int y, int z, int width, int height, long dp,
                             int face, int sky, int block) {
        out.addElements(out.size(), new int[] {x, y, z, width, height, DhDataFormat.high(dp), face,
                (sky & 15) | (block & 15) << 4});
    }

    /** Whether two runs of 8-word records hold the same records, in any order. */
    static boolean sameQuads(int[] a, int[] b) {
        return a.length == b.length && Arrays.deepEquals(sorted(a), sorted(b));
    }

    private static int[][] sorted(int[] quads) {
        int[][] records = new int[quads.length / 8][];
        for (int i = 0; i < records.length; i++) {
            records[i] = Arrays.copyOfRange(quads, i * 8, i * 8 + 8);
        }
        Arrays.sort(records, Arrays::compare);
        return records;
    }
}
