// Stand-in for Distant Horizons' IDhApiBiomeWrapper: a wrapped biome.
package com.seibel.distanthorizons.api.interfaces.block;

import com.seibel.distanthorizons.api.interfaces.IDhApiUnsafeWrapper;

/** A biome as DH sees it. */
public interface IDhApiBiomeWrapper extends IDhApiUnsafeWrapper {
}
