package mobius.seedrenderer.sample;

/** Which density a {@link SeedHeightSampler} searches for the surface. */
public enum SurfaceDensity {
    /** The router's terrain half, without caves, when the router has one. */
    TERRAIN,
    /** The router's full final density, caves included. */
    FULL
}
