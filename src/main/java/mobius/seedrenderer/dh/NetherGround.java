package mobius.seedrenderer.dh;

import mobius.seedrenderer.sample.LodCaches;
import mobius.seedrenderer.sample.SeedColumnSampler;

/**
 * The Nether's floor under a column, for the features that stand on it.
 *
 * <p>The floor is the top of the highest solid run under the ceiling, found by marching the column with
 * {@link NetherColumns#floorOf}. Each answer is kept in a small direct-mapped cache, since a feature asks for its
 * centre's floor once for every column it covers and neighbouring sections ask again.
 */
public final class NetherGround {
    private static final int SIZE = 1 << 10;
    private static final int MASK = SIZE - 1;

    /** Sentinel for a column with no floor above the lava. */
    public static final int NONE = Integer.MIN_VALUE;

    private final SeedColumnSampler sampler;
    private final int minY;
    private final int maxY;
    /** The fortress layer, shared with {@link NetherFeatures}. */
    private final NetherFeatures.Complexes complexes;
    /**
     * The ground's own march scratch: the column being built keeps its profile while features ask for floors.
     */
    private final NetherColumns.Profile profile = new NetherColumns.Profile();
    private final long[] keys = new long[SIZE];
    private final int[] floors = new int[SIZE];
    private final boolean[] primed = new boolean[SIZE];

    public NetherGround(SeedColumnSampler sampler, int minY, int maxY, NetherFeatures.Complexes complexes) {
        this.sampler = sampler;
        this.minY = minY;
        this.maxY = maxY;
        this.complexes = complexes;
    }

    /** The fortress layer this ground was built with. */
    NetherFeatures.Complexes complexes() {
        return complexes;
    }

    /** Top block of the floor at a column, or {@link #NONE} where only lava or nothing lies under the ceiling. */
    public int floorAt(int blockX, int blockZ) {
        long key = LodCaches.columnKey(blockX, blockZ);
        int slot = EndGround.mix(key) & MASK;
        // An unused slot's key is 0, which is also column (0, 0)'s key, hence the primed flag.
        if (primed[slot] && keys[slot] == key) {
            return floors[slot];
        }
        int floor = NetherColumns.floorOf(sampler, profile, blockX, blockZ, minY, maxY);
        keys[slot] = key;
        floors[slot] = floor;
        primed[slot] = true;
        return floor;
    }
}
