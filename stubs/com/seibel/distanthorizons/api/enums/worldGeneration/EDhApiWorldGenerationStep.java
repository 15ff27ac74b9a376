// Stand-in for Distant Horizons' EDhApiWorldGenerationStep: the generation step stored per column.
package com.seibel.distanthorizons.api.enums.worldGeneration;

/** How far a column's generation got; {@link #value} is what a data source stores per column. */
public enum EDhApiWorldGenerationStep {
    DOWN_SAMPLED(-1),
    EMPTY(0),
    STRUCTURE_START(1),
    STRUCTURE_REFERENCE(2),
    BIOMES(3),
    NOISE(4),
    SURFACE(5),
    CARVERS(6),
    LIQUID_CARVERS(7),
    FEATURES(8),
    LIGHT(9);

    public final byte value;

    EDhApiWorldGenerationStep(final int value) {
        this.value = (byte) value;
    }
}
