// Stand-in for Distant Horizons' EDhApiWorldGeneratorReturnType: which generate method DH calls.
package com.seibel.distanthorizons.api.enums.worldGeneration;

/** What a world generator hands back, which decides the generate method DH calls on it. */
public enum EDhApiWorldGeneratorReturnType {
    VANILLA_CHUNKS,
    API_DATA_SOURCES
}
