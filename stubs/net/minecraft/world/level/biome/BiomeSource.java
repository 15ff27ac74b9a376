// Stand-in for Minecraft's BiomeSource: picks a biome per quart from the climate.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;

/** Where biomes go. */
public abstract class BiomeSource {

    /** The biome at a quart position (block coordinate / 4), from the climate the sampler reads there. */
    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);

    /** Every biome this source can place. */
    public abstract Set<Holder<Biome>> possibleBiomes();
}
