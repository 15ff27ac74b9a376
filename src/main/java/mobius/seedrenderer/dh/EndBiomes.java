package mobius.seedrenderer.dh;

import mobius.seedrenderer.sample.SeedColumnSampler;

/**
 * The End's five biomes, picked per chunk the way the End's biome source picks them: the central island within 64
 * chunks of the origin, and beyond it by thresholds on the island field sampled at the chunk's centre.
 */
public enum EndBiomes {
    /** The central island. */
    THE_END,
    /** Island field above 0.25. */
    HIGHLANDS,
    /** Island field from -0.0625 to 0.25. */
    MIDLANDS,
    /** Island field from -0.21875 up to -0.0625. */
    BARRENS,
    /** Island field below -0.21875, mostly void. */
    SMALL_ISLANDS;

    /** Chunks whose squared distance from the origin chunk is at most this belong to the central island. */
    private static final long CENTRE_CHUNKS_SQUARED = 64L * 64L;

    private static final double HIGHLANDS_ABOVE = 0.25;
    private static final double MIDLANDS_FROM = -0.0625;
    private static final double BARRENS_FROM = -0.21875;

    /** The biome at a column. */
    public static EndBiomes at(SeedColumnSampler sampler, int blockX, int blockZ) {
        // Shifting floors, so block -1 is in chunk -1.
        long chunkX = blockX >> 4;
        long chunkZ = blockZ >> 4;
        if (chunkX * chunkX + chunkZ * chunkZ <= CENTRE_CHUNKS_SQUARED) {
            return THE_END;
        }
        // The whole chunk takes the field's value at its centre block.
        double island = sampler.endIslandValue((int) chunkX * 16 + 8, (int) chunkZ * 16 + 8);
        if (island > HIGHLANDS_ABOVE) {
            return HIGHLANDS;
        }
        if (island >= MIDLANDS_FROM) {
            return MIDLANDS;
        }
        return island < BARRENS_FROM ? SMALL_ISLANDS : BARRENS;
    }
}
