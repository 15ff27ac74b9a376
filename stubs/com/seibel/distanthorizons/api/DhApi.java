// Stand-in for Distant Horizons' DhApi: the world generator register, and the delayed parts.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGeneratorOverrideRegister;
import com.seibel.distanthorizons.api.methods.override.DhApiWorldGeneratorOverrideRegister;

/** DH's API entry point. */
public class DhApi {

    public static final IDhApiWorldGeneratorOverrideRegister worldGenOverrides = DhApiWorldGeneratorOverrideRegister.INSTANCE;

    /** Parts that exist only once DH has set itself up; null before that. */
    public static class Delayed {
        public static IDhApiConfig configs;
        public static IDhApiWrapperFactory wrapperFactory;
    }
}
