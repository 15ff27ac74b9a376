// Stand-in for Distant Horizons' IDhApiWorldGeneratorOverrideRegister: registers a generator for a level.
package com.seibel.distanthorizons.api.interfaces.override.worldGenerator;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;

/** Where a mod registers its world generator for one level. */
public interface IDhApiWorldGeneratorOverrideRegister {

    DhApiResult<Void> registerWorldGeneratorOverride(IDhApiLevelWrapper levelWrapper, IDhApiWorldGenerator worldGenerator);
}
