// Stand-in for Distant Horizons' server level wrapper: what DH hands to events for a ServerLevel.
package com.seibel.distanthorizons.common.wrappers.world;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

/** One wrapper per level, so DH's per-level maps keyed by wrapper find it again. */
public final class ServerLevelWrapper implements IDhApiLevelWrapper {

    private static final Map<ServerLevel, ServerLevelWrapper> WRAPPERS = new ConcurrentHashMap<>();

    private final ServerLevel level;

    private ServerLevelWrapper(final ServerLevel level) {
        this.level = level;
    }

    /** The wrapper DH uses for the level. */
    public static ServerLevelWrapper getWrapper(final ServerLevel level) {
        return WRAPPERS.computeIfAbsent(level, ServerLevelWrapper::new);
    }

    @Override
    public Object getWrappedMcObject() {
        return level;
    }

    @Override
    public String getDimensionName() {
        return level.dimension().identifier().toString();
    }

    @Override
    public boolean hasCeiling() {
        return level.dimensionType().hasCeiling();
    }
}
