package mobius.seedrenderer.sample;

/**
 * How carefully {@link SeedColumnSampler#surfaceHeight} finds a column's surface: each step costs
 * more density evaluations and lands closer to the world's own surface.
 */
public enum SampleQuality {
    /** The preliminary surface-level field alone; no density search. */
    DRAFT,
    /** A search of the cave-free terrain density, started from the preliminary level. */
    STANDARD,
    /** A search of the full final density, caves included. */
    EXACT
}
