// Stand-in for Distant Horizons' core IBiomeWrapper: the biome type DH's id map stores.
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;

/** DH's own biome wrapper; API biome wrappers are cast to this. */
public interface IBiomeWrapper extends IDhApiBiomeWrapper {
}
