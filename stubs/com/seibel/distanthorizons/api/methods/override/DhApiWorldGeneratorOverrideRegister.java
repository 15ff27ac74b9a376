// Stand-in for Distant Horizons' DhApiWorldGeneratorOverrideRegister: binds through WorldGeneratorInjector.
package com.seibel.distanthorizons.api.methods.override;

import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGeneratorOverrideRegister;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector;

/** Registers generators with {@link WorldGeneratorInjector}; a refused bind becomes a fail result. */
public class DhApiWorldGeneratorOverrideRegister implements IDhApiWorldGeneratorOverrideRegister {

    public static DhApiWorldGeneratorOverrideRegister INSTANCE = new DhApiWorldGeneratorOverrideRegister();

    private DhApiWorldGeneratorOverrideRegister() {
    }

    @Override
    public DhApiResult<Void> registerWorldGeneratorOverride(final IDhApiLevelWrapper levelWrapper,
            final IDhApiWorldGenerator worldGenerator) {
        try {
            WorldGeneratorInjector.INSTANCE.bind(levelWrapper, worldGenerator);
            return DhApiResult.createSuccess();
        } catch (Exception e) {
            return DhApiResult.createFail(e.getMessage());
        }
    }
}
