// Stand-in for Distant Horizons' EDhApiWorldGenerationStep: the generation step stored per column.
package com.seibel.distanthorizons.api.enums.worldGeneration;

/** How far a column's generation got; {@link #value} is what a data source stores per column. */
public enum EDhApiWorldGenerationStep {
    EMPTY(0),
    SURFACE(5),
    LIGHT(9);

    public final byte value;

    EDhApiWorldGenerationStep(final int value) {
        this.value = (byte) value;
    }
}
