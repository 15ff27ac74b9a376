// Stand-in for Distant Horizons' IDhApiGraphicsConfig: the graphics settings Seed Renderer reads.
package com.seibel.distanthorizons.api.interfaces.config.client;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

/** DH's graphics settings. */
public interface IDhApiGraphicsConfig {

    /** The LOD render distance, in chunks. */
    IDhApiConfigValue<Integer> chunkRenderDistance();
}
