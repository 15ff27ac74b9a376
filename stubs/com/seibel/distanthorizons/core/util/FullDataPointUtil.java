// Stand-in for Distant Horizons' FullDataPointUtil: packs a column run into one long.
package com.seibel.distanthorizons.core.util;

import com.seibel.distanthorizons.core.util.objects.DataCorruptedException;
import com.seibel.distanthorizons.coreapi.ModInfo;

/**
 * Bits 0-31 id (31 usable), 32-43 height in blocks, 44-55 bottom Y relative to the level's minimum Y,
 * 56-59 sky light, 60-63 block light.
 */
public final class FullDataPointUtil {

    /**
     * Each encode ORs masked fields into one long, and each getter shifts and masks one field back
     * out; outside dev builds an out-of-range value is cut without a check, so a height of 4097
     * (0x1001) reads back as 1.
     */
    private static final int HEIGHT_OFFSET = 32;
    private static final int MIN_Y_OFFSET = 44;
    private static final int SKY_LIGHT_OFFSET = 56;
    private static final int BLOCK_LIGHT_OFFSET = 60;
    private static final int MAX_WORLD_Y_SIZE = 2031 + 4064;

    private FullDataPointUtil() {
    }

    /** The arguments are checked only in DH's dev builds. */
    public static long encode(final int id, final int height, final int relMinY, final byte blockLight,
            final byte skyLight) throws DataCorruptedException {
        if (ModInfo.IS_DEV_BUILD && (id < 0 || relMinY < 0 || height <= 0 || relMinY + height > MAX_WORLD_Y_SIZE
                || (blockLight | skyLight) < 0 || blockLight > 15 || skyLight > 15)) {
            throw new DataCorruptedException("Invalid data point: id " + id + ", height " + height + ", min Y " + relMinY);
        }
        return (id & Integer.MAX_VALUE) | (long) (height & 0xFFF) << HEIGHT_OFFSET | (long) (relMinY & 0xFFF) << MIN_Y_OFFSET
                | (long) (skyLight & 0xF) << SKY_LIGHT_OFFSET | (long) (blockLight & 0xF) << BLOCK_LIGHT_OFFSET;
    }

    public static int getId(final long dataPoint) {
        return (int) (dataPoint & Integer.MAX_VALUE);
    }

    public static int getHeight(final long dataPoint) {
        return (int) (dataPoint >>> HEIGHT_OFFSET) & 0xFFF;
    }

    public static int getBottomY(final long dataPoint) {
        return (int) (dataPoint >>> MIN_Y_OFFSET) & 0xFFF;
    }

    public static int getSkyLight(final long dataPoint) {
        return (int) (dataPoint >>> SKY_LIGHT_OFFSET) & 0xF;
    }

    public static int getBlockLight(final long dataPoint) {
        return (int) (dataPoint >>> BLOCK_LIGHT_OFFSET) & 0xF;
    }
}
