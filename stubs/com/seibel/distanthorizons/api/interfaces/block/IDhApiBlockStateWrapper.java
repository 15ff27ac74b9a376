// Stand-in for Distant Horizons' IDhApiBlockStateWrapper: a wrapped block state.
package com.seibel.distanthorizons.api.interfaces.block;

import com.seibel.distanthorizons.api.interfaces.IDhApiUnsafeWrapper;

/** A block state as DH sees it. */
public interface IDhApiBlockStateWrapper extends IDhApiUnsafeWrapper {

    boolean isAir();

    /** The block's registry name, e.g. {@code minecraft:stone}. */
    String getSerialString();
}
