// Stand-in for Distant Horizons' IDhApiConfig: the config groups Seed Renderer reads.
package com.seibel.distanthorizons.api.interfaces.config;

import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;

/** DH's settings, by group. */
public interface IDhApiConfig {

    IDhApiGraphicsConfig graphics();
}
