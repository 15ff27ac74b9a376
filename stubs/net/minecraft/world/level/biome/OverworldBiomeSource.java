// Stand-in overworld biome source (own rules, not the game's biome table): vanilla biome keys from the climate.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.NoiseRouterData;

/**
 * Picks overworld biomes from the six climate values: continentalness decides ocean, shore or land; the
 * surface height the same values give decides peaks and slopes; temperature and humidity pick the rest from
 * a five-by-five table, with weirdness choosing the rarer variants.
 */
public final class OverworldBiomeSource extends BiomeSource {
    /**
     * Matches Minecraft's middle-biome table except the hottest row, which Minecraft fills with
     * desert only and gets badlands from a separate rule.
     */
    private static final ResourceKey<Biome>[][] MIDDLE = table(
            row(Biomes.SNOWY_PLAINS, Biomes.SNOWY_PLAINS, Biomes.SNOWY_PLAINS, Biomes.SNOWY_TAIGA, Biomes.SNOWY_TAIGA),
            row(Biomes.PLAINS, Biomes.PLAINS, Biomes.FOREST, Biomes.TAIGA, Biomes.OLD_GROWTH_SPRUCE_TAIGA),
            row(Biomes.FLOWER_FOREST, Biomes.PLAINS, Biomes.FOREST, Biomes.BIRCH_FOREST, Biomes.DARK_FOREST),
            row(Biomes.SAVANNA, Biomes.SAVANNA, Biomes.FOREST, Biomes.JUNGLE, Biomes.JUNGLE),
            row(Biomes.DESERT, Biomes.DESERT, Biomes.BADLANDS, Biomes.BADLANDS, Biomes.BADLANDS));
    private static final ResourceKey<Biome>[][] VARIANT = table(
            row(Biomes.ICE_SPIKES, null, null, null, null),
            row(null, null, null, null, Biomes.OLD_GROWTH_PINE_TAIGA),
            row(null, Biomes.SUNFLOWER_PLAINS, null, Biomes.OLD_GROWTH_BIRCH_FOREST, Biomes.PALE_GARDEN),
            row(Biomes.SAVANNA_PLATEAU, null, null, Biomes.SPARSE_JUNGLE, Biomes.BAMBOO_JUNGLE),
            row(null, null, Biomes.ERODED_BADLANDS, Biomes.WOODED_BADLANDS, Biomes.ERODED_BADLANDS));

    private final Registry<Biome> biomes;
    private final Holder<Biome> foreign;

    /**
     * @param foreign a biome from another mod's namespace, placed rarely in warm wet lowlands; may be null
     */
    public OverworldBiomeSource(Registry<Biome> biomes, Holder<Biome> foreign) {
        this.biomes = biomes;
        this.foreign = foreign;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        Climate.TargetPoint p = sampler.sample(quartX, quartY, quartZ);
        float t = (float) p.temperature();
        float h = (float) p.humidity();
        float c = (float) p.continentalness();
        float e = (float) p.erosion();
        float w = (float) p.weirdness();
        if (foreign != null && t > 0.2F && h > 0.3F && e > 0.5F && w > 0.6F) {
            return foreign;
        }
        return biomes.getOrThrow(pick(t, h, c, e, w));
    }

    /** The biome for one climate. */
    static ResourceKey<Biome> pick(float t, float h, float c, float e, float w) {
        int ti = t < -0.45F ? 0 : t < -0.15F ? 1 : t < 0.2F ? 2 : t < 0.55F ? 3 : 4;
        int hi = h < -0.35F ? 0 : h < -0.1F ? 1 : h < 0.1F ? 2 : h < 0.3F ? 3 : 4;
        // Mushroom fields start below -0.95 here; Minecraft's overworld biome builder places them
        // only below -1.05 continentalness.
        if (c < -0.95F) {
            return Biomes.MUSHROOM_FIELDS;
        }
        if (c < -0.455F) {
            return pickOf(ti, Biomes.DEEP_FROZEN_OCEAN, Biomes.DEEP_COLD_OCEAN, Biomes.DEEP_OCEAN,
                    Biomes.DEEP_LUKEWARM_OCEAN, Biomes.WARM_OCEAN);
        }
        if (c < -0.19F) {
            return pickOf(ti, Biomes.FROZEN_OCEAN, Biomes.COLD_OCEAN, Biomes.OCEAN, Biomes.LUKEWARM_OCEAN,
                    Biomes.WARM_OCEAN);
        }
        double height = NoiseRouterData.overworldSurface(c, e, w);
        // Rivers come from a riverness value here, where Minecraft places them in a narrow band of
        // weirdness around zero.
        if (NoiseRouterData.riverness(c, e, w) > 0.5) {
            return ti == 0 ? Biomes.FROZEN_RIVER : Biomes.RIVER;
        }
        if (c < -0.11F) {
            return e < -0.3F || height > 75 ? Biomes.STONY_SHORE : ti == 0 ? Biomes.SNOWY_BEACH : Biomes.BEACH;
        }
        if (height > 165) {
            return ti >= 3 ? Biomes.STONY_PEAKS : ti == 0 && w < 0 ? Biomes.FROZEN_PEAKS : Biomes.JAGGED_PEAKS;
        }
        if (height > 125) {
            if (ti <= 1) {
                return hi <= 1 ? Biomes.SNOWY_SLOPES : Biomes.GROVE;
            }
            if (ti == 4) {
                return Biomes.WOODED_BADLANDS;
            }
            return hi >= 3 && w > 0 ? Biomes.CHERRY_GROVE : Biomes.MEADOW;
        }
        if (e > 0.55F && height < 72 && ti >= 1) {
            return ti >= 3 ? Biomes.MANGROVE_SWAMP : Biomes.SWAMP;
        }
        if (e > 0.3F && e < 0.55F && Math.abs(w) > 0.55F && height > 75) {
            return switch (ti) {
                case 0, 1 -> hi <= 1 ? Biomes.WINDSWEPT_GRAVELLY_HILLS : Biomes.WINDSWEPT_HILLS;
                case 2 -> Biomes.WINDSWEPT_FOREST;
                default -> Biomes.WINDSWEPT_SAVANNA;
            };
        }
        ResourceKey<Biome> variant = VARIANT[ti][hi];
        // Savanna plateaus need height; the other variants need positive weirdness.
        boolean useVariant = variant != null && (variant == Biomes.SAVANNA_PLATEAU ? height > 95 : w > 0.25F);
        return useVariant ? variant : MIDDLE[ti][hi];
    }

    @SafeVarargs
    private static ResourceKey<Biome> pickOf(int index, ResourceKey<Biome>... keys) {
        return keys[index];
    }

    @SafeVarargs
    private static ResourceKey<Biome>[] row(ResourceKey<Biome>... keys) {
        return keys;
    }

    @SafeVarargs
    private static ResourceKey<Biome>[][] table(ResourceKey<Biome>[]... rows) {
        return rows;
    }

    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> all = new LinkedHashSet<>();
        // The surface biomes are declared from plains to mushroom fields.
        List<ResourceKey<Biome>> keys = Biomes.all();
        keys.subList(keys.indexOf(Biomes.PLAINS), keys.indexOf(Biomes.MUSHROOM_FIELDS) + 1)
                .forEach(key -> all.add(biomes.getOrThrow(key)));
        if (foreign != null) {
            all.add(foreign);
        }
        return all;
    }
}
