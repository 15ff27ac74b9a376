// Stand-in for Distant Horizons' EDhApiDistantGeneratorMode: how far DH's own generation goes.
package com.seibel.distanthorizons.api.enums.worldGeneration;

/** How much of the world DH's distant generator builds, by complexity. */
public enum EDhApiDistantGeneratorMode {
    PRE_EXISTING_ONLY(1),
    SURFACE(4),
    FEATURES(5),
    INTERNAL_SERVER(6);

    public final byte complexity;

    EDhApiDistantGeneratorMode(final int complexity) {
        this.complexity = (byte) complexity;
    }
}
