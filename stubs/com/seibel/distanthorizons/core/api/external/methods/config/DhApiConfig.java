// Stand-in for Distant Horizons' API config: the settings groups DH exposes through DhApi.Delayed.configs.
package com.seibel.distanthorizons.core.api.external.methods.config;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;

/** DH's settings; the LOD render distance is in chunks, default 256. */
public final class DhApiConfig implements IDhApiConfig {

    private final DhApiConfigValue<Integer> chunkRenderDistance;
    private final IDhApiGraphicsConfig graphics;

    public DhApiConfig() {
        this(true);
    }

    /** A DH whose render distance other mods may not override passes {@code false}. */
    public DhApiConfig(final boolean renderDistanceOverridable) {
        this.chunkRenderDistance = new DhApiConfigValue<>(256, renderDistanceOverridable);
        this.graphics = () -> chunkRenderDistance;
    }

    @Override
    public IDhApiGraphicsConfig graphics() {
        return graphics;
    }
}
