// Stand-in for Minecraft's Biomes: the vanilla biome keys.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Vanilla biome keys, in declaration order. */
public final class Biomes {
    private static final List<ResourceKey<Biome>> ALL = new ArrayList<>();

    /**
     * Unlike Minecraft's Biomes, there are no the_void, dripstone_caves, lush_caves or deep_dark
     * keys, so all() and any registry filled from it lack them.
     */
    public static final ResourceKey<Biome> PLAINS = key("plains"),
            SUNFLOWER_PLAINS = key("sunflower_plains"), SNOWY_PLAINS = key("snowy_plains"),
            ICE_SPIKES = key("ice_spikes"), DESERT = key("desert"), SWAMP = key("swamp"),
            MANGROVE_SWAMP = key("mangrove_swamp"), FOREST = key("forest"), FLOWER_FOREST = key("flower_forest"),
            BIRCH_FOREST = key("birch_forest"), DARK_FOREST = key("dark_forest"), PALE_GARDEN = key("pale_garden"),
            OLD_GROWTH_BIRCH_FOREST = key("old_growth_birch_forest"),
            OLD_GROWTH_PINE_TAIGA = key("old_growth_pine_taiga"),
            OLD_GROWTH_SPRUCE_TAIGA = key("old_growth_spruce_taiga"), TAIGA = key("taiga"),
            SNOWY_TAIGA = key("snowy_taiga"), SAVANNA = key("savanna"), SAVANNA_PLATEAU = key("savanna_plateau"),
            WINDSWEPT_HILLS = key("windswept_hills"), WINDSWEPT_GRAVELLY_HILLS = key("windswept_gravelly_hills"),
            WINDSWEPT_FOREST = key("windswept_forest"), WINDSWEPT_SAVANNA = key("windswept_savanna"),
            JUNGLE = key("jungle"), SPARSE_JUNGLE = key("sparse_jungle"), BAMBOO_JUNGLE = key("bamboo_jungle"),
            BADLANDS = key("badlands"), ERODED_BADLANDS = key("eroded_badlands"),
            WOODED_BADLANDS = key("wooded_badlands"), MEADOW = key("meadow"), CHERRY_GROVE = key("cherry_grove"),
            GROVE = key("grove"), SNOWY_SLOPES = key("snowy_slopes"), FROZEN_PEAKS = key("frozen_peaks"),
            JAGGED_PEAKS = key("jagged_peaks"), STONY_PEAKS = key("stony_peaks"), RIVER = key("river"),
            FROZEN_RIVER = key("frozen_river"), BEACH = key("beach"), SNOWY_BEACH = key("snowy_beach"),
            STONY_SHORE = key("stony_shore"), WARM_OCEAN = key("warm_ocean"), LUKEWARM_OCEAN = key("lukewarm_ocean"),
            DEEP_LUKEWARM_OCEAN = key("deep_lukewarm_ocean"), OCEAN = key("ocean"), DEEP_OCEAN = key("deep_ocean"),
            COLD_OCEAN = key("cold_ocean"), DEEP_COLD_OCEAN = key("deep_cold_ocean"),
            FROZEN_OCEAN = key("frozen_ocean"), DEEP_FROZEN_OCEAN = key("deep_frozen_ocean"),
            MUSHROOM_FIELDS = key("mushroom_fields"), NETHER_WASTES = key("nether_wastes"),
            WARPED_FOREST = key("warped_forest"), CRIMSON_FOREST = key("crimson_forest"),
            SOUL_SAND_VALLEY = key("soul_sand_valley"), BASALT_DELTAS = key("basalt_deltas"),
            THE_END = key("the_end"), END_HIGHLANDS = key("end_highlands"), END_MIDLANDS = key("end_midlands"),
            SMALL_END_ISLANDS = key("small_end_islands"), END_BARRENS = key("end_barrens");

    private Biomes() {
    }

    /** Every key above, for the host filling a biome registry. */
    public static List<ResourceKey<Biome>> all() {
        return Collections.unmodifiableList(ALL);
    }

    private static ResourceKey<Biome> key(String name) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
        ALL.add(key);
        return key;
    }
}
