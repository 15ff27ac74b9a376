// Stand-in for Distant Horizons' EDhApiWorldCompressionMode: the compression mode stored per column.
package com.seibel.distanthorizons.api.enums.config;

/** How a column's data points were merged; {@link #value} is stored per column. */
public enum EDhApiWorldCompressionMode {
    MERGE_SAME_BLOCKS(0);

    public final byte value;

    EDhApiWorldCompressionMode(final int value) {
        this.value = (byte) value;
    }
}
