package mobius.seedrenderer.dh;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What each vanilla overworld biome looks like from afar: its surface and filler blocks above and
 * under water, clay bands, kelp, frozen water, snow and trees. An instance remembers the biomes it
 * has resolved, so it belongs to one thread, and it serves one level, whose sea level it is bound to.
 */
public final class SurfaceBlocks {
    /** Air cools above this height, so high ground snows in biomes that are mild below. */
    private static final int SNOW_COOLING_FROM_Y = 80;
    /** Temperature lost per block above {@link #SNOW_COOLING_FROM_Y}. */
    private static final float COOLING_PER_BLOCK = 0.00125f;
    /** Below this temperature water freezes and snow settles. */
    private static final float FREEZING = 0.15f;
    /** Badlands show bare clay bands from this far above sea level up. */
    private static final int BANDS_ABOVE_SEA = 11;
    /** Wooded badlands wear soil and trees from this far above sea level up. */
    private static final int WOODED_ABOVE_SEA = 34;
    /** Floating species sit on water of any depth. */
    private static final int ANY_DEPTH = Integer.MAX_VALUE;
    /** Kelp reaches at most this many blocks up from the sea floor. */
    private static final int KELP_MAX_HEIGHT = 20;

    private static volatile boolean lithosphereShores;
    /** The sea level last told; every noise-based level passes through, the Nether and the End too. */
    private static volatile int toldSeaLevel = 63;

    private static final Map<ResourceKey<Biome>, Surface> BY_BIOME = new HashMap<>();
    /** What beaches become when Lithosphere's stony shores are in force. */
    private static final Surface STONY_SHORE;

    private final Map<Holder<Biome>, Surface> resolved = new HashMap<>();
    private int seaLevel = toldSeaLevel;

    /**
     * Sets, for the level about to be generated, whether shores follow Lithosphere's stony rule and
     * where sea level is.
     */
    public static void useLithosphereShores(boolean stonyShores, int levelSeaLevel) {
        lithosphereShores = stonyShores;
        toldSeaLevel = levelSeaLevel;
    }

    /**
     * Binds this palette to its own level's sea level, which the statics cannot hold once several
     * levels are loaded. {@link AnchorGround} does this as it is built for the palette's thread.
     */
    void bindSeaLevel(int levelSeaLevel) {
        if (levelSeaLevel != seaLevel) {
            seaLevel = levelSeaLevel;
            resolved.clear();
        }
    }

    /** The surface of a biome; biomes of other mods get plain grassland without trees. */
    public Surface surfaceFor(Holder<Biome> biome) {
        Surface surface = resolved.get(biome);
        if (surface == null) {
            Surface entry = biome.unwrapKey().map(BY_BIOME::get).orElse(null);
            if (entry == null) {
                // A biome this table does not know is grassland that snows as its own climate says.
                entry = grass(biome.value().getBaseTemperature());
            }
            // Lithosphere turns sandy beaches into stony shores.
            if (lithosphereShores && (biome.is(Biomes.BEACH) || biome.is(Biomes.SNOWY_BEACH))) {
                entry = STONY_SHORE;
            }
            surface = new Surface(entry, seaLevel);
            resolved.put(biome, surface);
        }
        return surface;
    }

    /** How a biome's surface changes with height. */
    private enum Kind {
        PLAIN,
        /** Red sand low down, clay bands from {@link #BANDS_ABOVE_SEA} up. */
        BADLANDS,
        /** Badlands whose high ground, from {@link #WOODED_ABOVE_SEA} up, is soil with trees. */
        WOODED_BADLANDS
    }

    /** One biome's blocks and features at one level's sea level. Built once, then only read. */
    public static final class Surface {
        private final BlockState top;
        private final BlockState filler;
        private final BlockState floor;
        private final BlockState floorFiller;
        private final float temperature;
        private Kind kind = Kind.PLAIN;
        private TreeCover.Rule trees;
        // Land trees grow on any dry surface, the block just above the water's top included.
        private int minTreeAboveSea = -1;
        private int kelpMaxHeight;
        private int maxFeatureWaterDepth;
        private float frozenChance;
        private final int seaLevel;

        private Surface(Block top, Block filler, Block floor, Block floorFiller, float temperature) {
            this.top = top.defaultBlockState();
            this.filler = filler.defaultBlockState();
            this.floor = floor.defaultBlockState();
            this.floorFiller = floorFiller.defaultBlockState();
            this.temperature = temperature;
            // Water freezes over where the biome is cold at sea level.
            this.frozenChance = temperature < FREEZING ? 1.0f : 0.0f;
            // Table entries are only copied, each copy at its level's sea level.
            this.seaLevel = 0;
        }

        /** The table's entry at a level's sea level. */
        private Surface(Surface entry, int seaLevel) {
            this.top = entry.top;
            this.filler = entry.filler;
            this.floor = entry.floor;
            this.floorFiller = entry.floorFiller;
            this.temperature = entry.temperature;
            this.kind = entry.kind;
            this.trees = entry.trees;
            this.minTreeAboveSea = entry.minTreeAboveSea;
            this.kelpMaxHeight = entry.kelpMaxHeight;
            this.maxFeatureWaterDepth = entry.maxFeatureWaterDepth;
            this.frozenChance = entry.frozenChance;
            this.seaLevel = seaLevel;
        }

        /** The surface block at height {@code y}: the floor under water, snow where it is cold enough. */
        public BlockState surfaceAt(int y) {
            if (y < seaLevel - 1) {
                return floor;
            }
            if (kind == Kind.BADLANDS || kind == Kind.WOODED_BADLANDS) {
                return kind == Kind.WOODED_BADLANDS && y >= seaLevel + WOODED_ABOVE_SEA
                        ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.RED_SAND.defaultBlockState();
            }
            // Ice stays ice; everything else is snowed over where the air is freezing.
            if (!top.is(Blocks.PACKED_ICE) && temperatureAt(y) < FREEZING) {
                return Blocks.SNOW_BLOCK.defaultBlockState();
            }
            return top;
        }

        /** The blocks just under the surface at height {@code y}. */
        public BlockState fillerAt(int y) {
            if (y < seaLevel - 1) {
                return floorFiller;
            }
            if (kind == Kind.WOODED_BADLANDS && y >= seaLevel + WOODED_ABOVE_SEA) {
                return Blocks.DIRT.defaultBlockState();
            }
            return filler;
        }

        /** Whether a column with its surface at {@code y} shows clay bands instead of surface and filler. */
        public boolean bandedAt(int y) {
            return switch (kind) {
                case PLAIN -> false;
                case BADLANDS -> y >= seaLevel + BANDS_ABOVE_SEA;
                case WOODED_BADLANDS -> y >= seaLevel + BANDS_ABOVE_SEA && y < seaLevel + WOODED_ABOVE_SEA;
            };
        }

        /** The tallest kelp grows, or 0 where none does. */
        public int kelpMaxHeight() {
            return kelpMaxHeight;
        }

        /** The deepest water trees or floating features stand in, 0 for dry land only. */
        public int maxFeatureWaterDepth() {
            return maxFeatureWaterDepth;
        }

        /** The biome's trees, or {@code null} for none. */
        public TreeCover.Rule trees() {
            return trees;
        }

        /** The share of the water surface frozen over: 0 never, 1 always. */
        public float frozenChance() {
            return frozenChance;
        }

        /** Whether snow settles on the biome's trees. */
        public boolean snowCapped() {
            return temperature < FREEZING;
        }

        /** The lowest surface height land trees grow from. */
        public int minTreeY() {
            return minTreeAboveSea == Integer.MAX_VALUE ? Integer.MAX_VALUE : seaLevel + minTreeAboveSea;
        }

        private float temperatureAt(int y) {
            return y > SNOW_COOLING_FROM_Y ? temperature - (y - SNOW_COOLING_FROM_Y) * COOLING_PER_BLOCK : temperature;
        }

        private Surface trees(TreeCover.Rule rule) {
            this.trees = rule;
            return this;
        }

        private Surface kind(Kind kind) {
            this.kind = kind;
            return this;
        }

        private Surface treesFrom(int aboveSea) {
            this.minTreeAboveSea = aboveSea;
            return this;
        }

        private Surface kelp(int height) {
            this.kelpMaxHeight = height;
            return this;
        }

        private Surface inWater(int depth) {
            this.maxFeatureWaterDepth = depth;
            return this;
        }

        private Surface frozen(float chance) {
            this.frozenChance = chance;
            return this;
        }
    }

    private static Surface grass(float temperature) {
        return new Surface(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.DIRT, Blocks.DIRT, temperature);
    }

    private static Surface of(Block top, Block filler, Block floor, float temperature) {
        return new Surface(top, filler, floor, floor, temperature);
    }

    private static TreeCover.Rule single(double perChunk, TreeSpecies species) {
        return TreeCover.Rule.single(perChunk, species);
    }

    private static TreeCover.Rule mix(double perChunk, TreeSpecies[] species, double... weights) {
        return TreeCover.Rule.of(perChunk, species, weights);
    }

    private static void put(ResourceKey<Biome> biome, Surface surface) {
        BY_BIOME.put(biome, surface);
    }

    static {
        TreeSpecies[] oakBirch = {TreeSpecies.OAK, TreeSpecies.BIRCH};
        TreeSpecies[] spruceOak = {TreeSpecies.SPRUCE, TreeSpecies.OAK};
        TreeSpecies[] acaciaOak = {TreeSpecies.ACACIA, TreeSpecies.OAK};
        TreeSpecies[] bigSpruce = {TreeSpecies.MEGA_SPRUCE, TreeSpecies.SPRUCE};

        // Grassland and forests.
        put(Biomes.PLAINS, grass(0.8f).trees(single(0.08, TreeSpecies.OAK)));
        put(Biomes.SUNFLOWER_PLAINS, grass(0.8f).trees(single(0.12, TreeSpecies.OAK)));
        put(Biomes.MEADOW, grass(0.5f).trees(mix(0.1, oakBirch, 1, 1)));
        put(Biomes.FOREST, grass(0.7f).trees(mix(9, oakBirch, 4, 1)));
        put(Biomes.FLOWER_FOREST, grass(0.7f).trees(mix(5, oakBirch, 3, 1)));
        put(Biomes.BIRCH_FOREST, grass(0.6f).trees(single(9, TreeSpecies.BIRCH)));
        put(Biomes.OLD_GROWTH_BIRCH_FOREST, grass(0.6f).trees(single(9, TreeSpecies.BIRCH)));
        put(Biomes.DARK_FOREST, grass(0.7f).trees(mix(14, new TreeSpecies[]{TreeSpecies.DARK_OAK, TreeSpecies.OAK,
                TreeSpecies.BIRCH, TreeSpecies.RED_MUSHROOM, TreeSpecies.BROWN_MUSHROOM}, 16, 1, 1, 1, 1)));
        put(Biomes.PALE_GARDEN, grass(0.7f).trees(single(14, TreeSpecies.PALE_OAK)));
        put(Biomes.CHERRY_GROVE, grass(0.5f).trees(single(8, TreeSpecies.CHERRY)));

        // Taiga and the cold.
        put(Biomes.TAIGA, grass(0.25f).trees(single(9, TreeSpecies.SPRUCE)));
        put(Biomes.OLD_GROWTH_PINE_TAIGA, of(Blocks.PODZOL, Blocks.DIRT, Blocks.DIRT, 0.3f).trees(mix(10, bigSpruce, 1, 2)));
        put(Biomes.OLD_GROWTH_SPRUCE_TAIGA, of(Blocks.PODZOL, Blocks.DIRT, Blocks.DIRT, 0.25f).trees(mix(10, bigSpruce, 1, 2)));
        put(Biomes.SNOWY_TAIGA, grass(-0.5f).trees(single(6, TreeSpecies.SPRUCE)));
        put(Biomes.SNOWY_PLAINS, grass(0.0f).trees(single(0.08, TreeSpecies.SPRUCE)));
        put(Biomes.ICE_SPIKES, grass(0.0f).trees(single(2, TreeSpecies.ICE_SPIKE)));
        put(Biomes.GROVE, of(Blocks.SNOW_BLOCK, Blocks.DIRT, Blocks.DIRT, -0.2f).trees(single(8, TreeSpecies.SPRUCE)));
        put(Biomes.SNOWY_SLOPES, of(Blocks.SNOW_BLOCK, Blocks.STONE, Blocks.STONE, -0.3f));
        put(Biomes.JAGGED_PEAKS, of(Blocks.SNOW_BLOCK, Blocks.STONE, Blocks.STONE, -0.7f));
        put(Biomes.FROZEN_PEAKS, of(Blocks.PACKED_ICE, Blocks.STONE, Blocks.STONE, -0.7f));
        put(Biomes.STONY_PEAKS, of(Blocks.STONE, Blocks.STONE, Blocks.STONE, 1.0f));

        // Hills and savanna.
        put(Biomes.WINDSWEPT_HILLS, grass(0.2f).trees(mix(0.3, spruceOak, 2, 1)));
        put(Biomes.WINDSWEPT_GRAVELLY_HILLS, of(Blocks.GRAVEL, Blocks.GRAVEL, Blocks.GRAVEL, 0.2f).trees(mix(0.3, spruceOak, 2, 1)));
        put(Biomes.WINDSWEPT_FOREST, grass(0.2f).trees(mix(8, spruceOak, 2, 1)));
        put(Biomes.SAVANNA, grass(2.0f).trees(mix(1, acaciaOak, 4, 1)));
        put(Biomes.SAVANNA_PLATEAU, grass(2.0f).trees(mix(1.5, acaciaOak, 4, 1)));
        put(Biomes.WINDSWEPT_SAVANNA, grass(2.0f).trees(mix(2, acaciaOak, 4, 1)));

        // Jungles and wetlands.
        put(Biomes.JUNGLE, grass(0.95f).trees(mix(40, new TreeSpecies[]{TreeSpecies.MEGA_JUNGLE, TreeSpecies.JUNGLE,
                TreeSpecies.JUNGLE_BUSH}, 1, 4, 3)));
        put(Biomes.SPARSE_JUNGLE, grass(0.95f).trees(mix(2, new TreeSpecies[]{TreeSpecies.JUNGLE, TreeSpecies.JUNGLE_BUSH}, 2, 1)));
        put(Biomes.BAMBOO_JUNGLE, grass(0.95f).trees(mix(40, new TreeSpecies[]{TreeSpecies.BAMBOO, TreeSpecies.JUNGLE,
                TreeSpecies.MEGA_JUNGLE, TreeSpecies.JUNGLE_BUSH}, 4, 3, 1, 2)));
        put(Biomes.SWAMP, grass(0.8f).trees(single(2, TreeSpecies.SWAMP_OAK)).inWater(2));
        put(Biomes.MANGROVE_SWAMP, of(Blocks.MUD, Blocks.MUD, Blocks.MUD, 0.8f).trees(single(10, TreeSpecies.MANGROVE)).inWater(5));
        put(Biomes.MUSHROOM_FIELDS, of(Blocks.MYCELIUM, Blocks.DIRT, Blocks.DIRT, 0.9f).trees(mix(1,
                new TreeSpecies[]{TreeSpecies.ISLAND_RED_MUSHROOM, TreeSpecies.BROWN_MUSHROOM}, 1, 1)));

        // Dry land.
        put(Biomes.DESERT, new Surface(Blocks.SAND, Blocks.SANDSTONE, Blocks.SAND, Blocks.SANDSTONE, 2.0f)
                .trees(single(0.6, TreeSpecies.CACTUS)));
        put(Biomes.BADLANDS, badlands().trees(single(0.4, TreeSpecies.CACTUS)));
        put(Biomes.ERODED_BADLANDS, badlands().trees(single(0.3, TreeSpecies.CACTUS)));
        put(Biomes.WOODED_BADLANDS, badlands().kind(Kind.WOODED_BADLANDS).trees(single(5, TreeSpecies.OAK))
                .treesFrom(WOODED_ABOVE_SEA));

        // Shores and rivers.
        put(Biomes.BEACH, of(Blocks.SAND, Blocks.SAND, Blocks.SAND, 0.8f));
        put(Biomes.SNOWY_BEACH, of(Blocks.SAND, Blocks.SAND, Blocks.SAND, 0.05f));
        STONY_SHORE = new Surface(Blocks.STONE, Blocks.STONE, Blocks.GRAVEL, Blocks.STONE, 0.2f);
        put(Biomes.STONY_SHORE, STONY_SHORE);
        put(Biomes.RIVER, new Surface(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.SAND, Blocks.SAND, 0.5f));
        put(Biomes.FROZEN_RIVER, new Surface(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.GRAVEL, Blocks.GRAVEL, 0.0f));

        // Oceans: sandy in warm water, gravel in cold; sandy islets above the water.
        put(Biomes.WARM_OCEAN, ocean(Blocks.SAND, 0.5f));
        put(Biomes.LUKEWARM_OCEAN, ocean(Blocks.SAND, 0.5f).kelp(KELP_MAX_HEIGHT));
        put(Biomes.DEEP_LUKEWARM_OCEAN, ocean(Blocks.SAND, 0.5f).kelp(KELP_MAX_HEIGHT));
        put(Biomes.OCEAN, ocean(Blocks.GRAVEL, 0.5f).kelp(KELP_MAX_HEIGHT));
        put(Biomes.DEEP_OCEAN, ocean(Blocks.GRAVEL, 0.5f).kelp(KELP_MAX_HEIGHT));
        put(Biomes.COLD_OCEAN, ocean(Blocks.GRAVEL, 0.5f).kelp(KELP_MAX_HEIGHT));
        put(Biomes.DEEP_COLD_OCEAN, ocean(Blocks.GRAVEL, 0.5f).kelp(KELP_MAX_HEIGHT));
        // Frozen seas: sea ice in patches and icebergs floating on water of any depth.
        TreeCover.Rule icebergs = mix(0.06, new TreeSpecies[]{TreeSpecies.ICEBERG, TreeSpecies.BLUE_ICEBERG}, 10, 1);
        put(Biomes.FROZEN_OCEAN, ocean(Blocks.GRAVEL, 0.0f).trees(icebergs).inWater(ANY_DEPTH).frozen(0.5f));
        put(Biomes.DEEP_FROZEN_OCEAN, ocean(Blocks.GRAVEL, 0.0f).trees(icebergs).inWater(ANY_DEPTH).frozen(0.4f));
    }

    private static Surface badlands() {
        return new Surface(Blocks.RED_SAND, Blocks.ORANGE_TERRACOTTA, Blocks.RED_SAND, Blocks.ORANGE_TERRACOTTA, 2.0f)
                .kind(Kind.BADLANDS);
    }

    /** Ocean biomes grow no land trees, not even on their islets. */
    private static Surface ocean(Block floor, float temperature) {
        return new Surface(Blocks.SAND, Blocks.SAND, floor, floor, temperature).treesFrom(Integer.MAX_VALUE);
    }
}
