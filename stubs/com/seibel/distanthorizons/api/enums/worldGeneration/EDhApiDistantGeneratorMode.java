// Stand-in for Distant Horizons' EDhApiDistantGeneratorMode: how far DH's own generation goes.
package com.seibel.distanthorizons.api.enums.worldGeneration;

/** How much of the world DH's distant generator builds. */
public enum EDhApiDistantGeneratorMode {
    FEATURES
}
