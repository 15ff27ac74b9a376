// Stand-in for Distant Horizons' EDhApiDetailLevel: the named detail levels.
package com.seibel.distanthorizons.api.enums;

/** A detail level: each data column covers 2^detailLevel blocks on a side. */
public enum EDhApiDetailLevel {
    BLOCK(0);

    public final byte detailLevel;

    EDhApiDetailLevel(final int detailLevel) {
        this.detailLevel = (byte) detailLevel;
    }
}
