package mobius.seedrenderer.dh;

import mobius.seedrenderer.sample.SeedColumnSampler;

/**
 * The End's ground from noise instead of the world.
 *
 * <p>Each column's island top is solved once and kept in a small direct-mapped cache, since
 * neighbouring sections ask for the same columns again.
 */
public final class EndGround {
    private static final int SIZE = 1 << 10;
    private static final int MASK = SIZE - 1;

    /** Sentinel for a column with no island. */
    public static final int VOID = Integer.MIN_VALUE;

    private final SeedColumnSampler sampler;
    private final int minY;
    private final long[] keys = new long[SIZE];
    private final int[] heights = new int[SIZE];
    private final boolean[] primed = new boolean[SIZE];

    /** The city layer, shared with {@link EndFeatures}. */
    private final EndFeatures.Cities cities;

    public EndGround(SeedColumnSampler sampler, int minY, EndFeatures.Cities cities) {
        this.sampler = sampler;
        this.minY = minY;
        this.cities = cities;
    }

    /** The city layer this ground was built with. */
    EndFeatures.Cities cities() {
        return cities;
    }

    /** Top of the island surface at a column, or {@link #VOID} for open air. */
    public int surfaceAt(int blockX, int blockZ) {
        // Packs X into the high 32 bits and Z into the low 32; masking Z stops a negative Z from
        // sign-extending over X, so every column gets its own key.
        long key = ((long) blockX << 32) ^ (blockZ & 0xFFFF_FFFFL);
        // 1024 slots; a column that lands on a taken slot just evicts the previous one, so the
        // cache can only cost a re-solve, never give a wrong height.
        int slot = mix(key) & MASK;
        // The primed flag is needed because an unused slot's key is 0, which is also column (0,
        // 0)'s key.
        if (primed[slot] && keys[slot] == key) {
            return heights[slot];
        }
        int height = solve(blockX, blockZ);
        keys[slot] = key;
        heights[slot] = height;
        primed[slot] = true;
        return height;
    }

    private int solve(int blockX, int blockZ) {
        // Columns whose island value is this low are void; the cheap check saves the surface search.
        double islandValue = sampler.endIslandValue(blockX, blockZ);
        if (islandValue <= SeedColumnSampler.ISLAND_FLOOR + EndColumns.VOID_EPSILON) {
            return VOID;
        }
        int top = sampler.floatingSurfaceHeight(blockX, blockZ, EndColumns.scanCeilingFor(islandValue));
        // A surface found below the region's bottom counts as no island.
        return top < minY ? VOID : top;
    }

    /** A full 64-bit mix, so nearby keys spread over the slots. */
    static int mix(long key) {
        long h = key * 0xFF51AFD7ED558CCDL;
        h ^= h >>> 32;
        h *= 0xC4CEB9FE1A85EC53L;
        return (int) (h ^ (h >>> 32));
    }
}
