// Stand-in End biome source: per chunk, the central island, then highlands to small islands by the game's thresholds.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/** The End's biomes, from the distance to the origin and the island value (the erosion field). */
public final class TheEndBiomeSource extends BiomeSource {
    private static final List<ResourceKey<Biome>> KEYS = List.of(Biomes.THE_END, Biomes.END_HIGHLANDS,
            Biomes.END_MIDLANDS, Biomes.SMALL_END_ISLANDS, Biomes.END_BARRENS);

    private final Registry<Biome> biomes;

    public TheEndBiomeSource(Registry<Biome> biomes) {
        this.biomes = biomes;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        long chunkX = quartX >> 2;
        long chunkZ = quartZ >> 2;
        if (chunkX * chunkX + chunkZ * chunkZ <= 64L * 64L) {
            return biomes.getOrThrow(Biomes.THE_END);
        }
        // The whole chunk takes the island value at its centre block (quart 2 of its 4).
        double island = sampler.sample((int) chunkX * 4 + 2, quartY, (int) chunkZ * 4 + 2).erosion();
        ResourceKey<Biome> key = island > 0.25 ? Biomes.END_HIGHLANDS
                : island >= -0.0625 ? Biomes.END_MIDLANDS
                : island < -0.21875 ? Biomes.SMALL_END_ISLANDS : Biomes.END_BARRENS;
        return biomes.getOrThrow(key);
    }

    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> all = new LinkedHashSet<>();
        KEYS.forEach(key -> all.add(biomes.getOrThrow(key)));
        return all;
    }
}
