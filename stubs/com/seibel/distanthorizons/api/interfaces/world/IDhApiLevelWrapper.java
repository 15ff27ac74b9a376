// Stand-in for Distant Horizons' IDhApiLevelWrapper: the members Seed Renderer and the host use.
package com.seibel.distanthorizons.api.interfaces.world;

import com.seibel.distanthorizons.api.interfaces.IDhApiUnsafeWrapper;

/** A level as DH sees it. */
public interface IDhApiLevelWrapper extends IDhApiUnsafeWrapper {

    /** The dimension's resource location, e.g. {@code minecraft:overworld}. */
    String getDimensionName();

    boolean hasCeiling();
}
