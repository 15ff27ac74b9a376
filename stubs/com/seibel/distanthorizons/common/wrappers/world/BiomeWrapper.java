// Stand-in for Distant Horizons' biome wrapper: one per biome holder.
package com.seibel.distanthorizons.common.wrappers.world;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/** Wraps a {@code Holder<Biome>}; one instance per holder. */
public final class BiomeWrapper implements IBiomeWrapper {

    private static final Map<Holder<Biome>, BiomeWrapper> WRAPPERS = new ConcurrentHashMap<>();

    private final Holder<Biome> biome;

    private BiomeWrapper(final Holder<Biome> biome) {
        this.biome = biome;
    }

    public static BiomeWrapper getBiomeWrapper(final Holder<Biome> biome) {
        return WRAPPERS.computeIfAbsent(biome, BiomeWrapper::new);
    }

    @Override
    public Object getWrappedMcObject() {
        return biome;
    }
}
