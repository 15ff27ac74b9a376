// Stand-in for Distant Horizons' IDhApiWrapperFactory: turns Minecraft objects into DH wrappers.
package com.seibel.distanthorizons.api.interfaces.factories;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

/** Makes DH wrappers; the level wrapper must be one DH created. */
public interface IDhApiWrapperFactory {

    /** @param objectArray {@code [Holder<Biome>]} */
    IDhApiBiomeWrapper getBiomeWrapper(Object[] objectArray, IDhApiLevelWrapper levelWrapper) throws ClassCastException;

    /** @param objectArray {@code [BlockState]} */
    IDhApiBlockStateWrapper getBlockStateWrapper(Object[] objectArray, IDhApiLevelWrapper levelWrapper) throws ClassCastException;

    IDhApiBlockStateWrapper getAirBlockStateWrapper();
}
