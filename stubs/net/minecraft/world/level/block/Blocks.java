// Stand-in for Minecraft's Blocks: the vanilla blocks Seed Renderer, its palettes and its templates name.
package net.minecraft.world.level.block;

import java.lang.reflect.Field;
import java.util.Locale;

import net.minecraft.resources.Identifier;

/** Vanilla blocks, each registered as {@code minecraft:<field name in lower case>} when this class loads. */
public final class Blocks {
    public static final Block AIR = b(), CAVE_AIR = b(), VOID_AIR = b(), STONE = b(), GRANITE = b(), DIORITE = b(),
            ANDESITE = b(), TUFF = b(), CALCITE = b(), DEEPSLATE = b(), COBBLED_DEEPSLATE = b(),
            DRIPSTONE_BLOCK = b(), BEDROCK = b(), DIRT = b(), COARSE_DIRT = b(), ROOTED_DIRT = b(),
            GRASS_BLOCK = b(), PODZOL = b(), MYCELIUM = b(), MUD = b(), MOSS_BLOCK = b(), MOSS_CARPET = b(),
            FARMLAND = b(), DIRT_PATH = b(), SAND = b(), RED_SAND = b(), SANDSTONE = b(), RED_SANDSTONE = b(),
            SMOOTH_SANDSTONE = b(), CUT_SANDSTONE = b(), SMOOTH_RED_SANDSTONE = b(), GRAVEL = b(), CLAY = b(),
            TERRACOTTA = b(), WHITE_TERRACOTTA = b(), ORANGE_TERRACOTTA = b(), MAGENTA_TERRACOTTA = b(),
            LIGHT_BLUE_TERRACOTTA = b(), YELLOW_TERRACOTTA = b(), LIME_TERRACOTTA = b(), PINK_TERRACOTTA = b(),
            GRAY_TERRACOTTA = b(), LIGHT_GRAY_TERRACOTTA = b(), CYAN_TERRACOTTA = b(), PURPLE_TERRACOTTA = b(),
            BLUE_TERRACOTTA = b(), BROWN_TERRACOTTA = b(), GREEN_TERRACOTTA = b(), RED_TERRACOTTA = b(),
            BLACK_TERRACOTTA = b(), SNOW = b(), SNOW_BLOCK = b(), POWDER_SNOW = b(), ICE = b(), PACKED_ICE = b(),
            BLUE_ICE = b(), WATER = b(), LAVA = b(), BUBBLE_COLUMN = b(), KELP = b(), KELP_PLANT = b(),
            SEAGRASS = b(), TALL_SEAGRASS = b(), SEA_PICKLE = b(), OAK_LOG = b(), SPRUCE_LOG = b(), BIRCH_LOG = b(),
            JUNGLE_LOG = b(), ACACIA_LOG = b(), DARK_OAK_LOG = b(), MANGROVE_LOG = b(), CHERRY_LOG = b(),
            PALE_OAK_LOG = b(), OAK_WOOD = b(), SPRUCE_WOOD = b(), BIRCH_WOOD = b(), JUNGLE_WOOD = b(),
            ACACIA_WOOD = b(), DARK_OAK_WOOD = b(), MANGROVE_WOOD = b(), CHERRY_WOOD = b(), PALE_OAK_WOOD = b(),
            OAK_LEAVES = b(), SPRUCE_LEAVES = b(), BIRCH_LEAVES = b(), JUNGLE_LEAVES = b(), ACACIA_LEAVES = b(),
            DARK_OAK_LEAVES = b(), MANGROVE_LEAVES = b(), CHERRY_LEAVES = b(), PALE_OAK_LEAVES = b(),
            AZALEA_LEAVES = b(), FLOWERING_AZALEA_LEAVES = b(), MANGROVE_ROOTS = b(), MUDDY_MANGROVE_ROOTS = b(),
            PALE_MOSS_BLOCK = b(), PALE_MOSS_CARPET = b(), PALE_HANGING_MOSS = b(), OAK_PLANKS = b(),
            SPRUCE_PLANKS = b(), BIRCH_PLANKS = b(), JUNGLE_PLANKS = b(), ACACIA_PLANKS = b(), DARK_OAK_PLANKS = b(),
            MANGROVE_PLANKS = b(), CHERRY_PLANKS = b(), PALE_OAK_PLANKS = b(), BAMBOO_PLANKS = b(),
            BAMBOO_BLOCK = b(), BAMBOO = b(), CACTUS = b(), VINE = b(), GLOW_LICHEN = b(), SUGAR_CANE = b(),
            PUMPKIN = b(), MELON = b(), MUSHROOM_STEM = b(), RED_MUSHROOM_BLOCK = b(), BROWN_MUSHROOM_BLOCK = b(),
            RED_MUSHROOM = b(), BROWN_MUSHROOM = b(), SHORT_GRASS = b(), TALL_GRASS = b(), FERN = b(),
            LARGE_FERN = b(), DEAD_BUSH = b(), DANDELION = b(), POPPY = b(), SUNFLOWER = b(), LILY_PAD = b(),
            NETHERRACK = b(), SOUL_SAND = b(), SOUL_SOIL = b(), BASALT = b(), POLISHED_BASALT = b(),
            SMOOTH_BASALT = b(), BLACKSTONE = b(), MAGMA_BLOCK = b(), CRIMSON_NYLIUM = b(), WARPED_NYLIUM = b(),
            CRIMSON_STEM = b(), WARPED_STEM = b(), CRIMSON_HYPHAE = b(), WARPED_HYPHAE = b(),
            NETHER_WART_BLOCK = b(), WARPED_WART_BLOCK = b(), SHROOMLIGHT = b(), GLOWSTONE = b(),
            NETHER_BRICKS = b(), RED_NETHER_BRICKS = b(), NETHER_BRICK_FENCE = b(), NETHER_BRICK_STAIRS = b(),
            CRIMSON_ROOTS = b(), WARPED_ROOTS = b(), NETHER_SPROUTS = b(), WEEPING_VINES = b(), TWISTING_VINES = b(),
            CRIMSON_FUNGUS = b(), WARPED_FUNGUS = b(), FIRE = b(), SOUL_FIRE = b(), END_STONE = b(),
            END_STONE_BRICKS = b(), OBSIDIAN = b(), CRYING_OBSIDIAN = b(), PURPUR_BLOCK = b(), PURPUR_PILLAR = b(),
            PURPUR_STAIRS = b(), PURPUR_SLAB = b(), CHORUS_PLANT = b(), CHORUS_FLOWER = b(), END_ROD = b(),
            END_GATEWAY = b(), END_PORTAL = b(), IRON_BARS = b(), COBBLESTONE = b(), MOSSY_COBBLESTONE = b(),
            COBBLESTONE_WALL = b(), COBBLESTONE_STAIRS = b(), STONE_BRICKS = b(), MOSSY_STONE_BRICKS = b(),
            CRACKED_STONE_BRICKS = b(), CHISELED_STONE_BRICKS = b(), STONE_BRICK_STAIRS = b(), STONE_SLAB = b(),
            SMOOTH_STONE = b(), PRISMARINE = b(), PRISMARINE_BRICKS = b(), DARK_PRISMARINE = b(), SEA_LANTERN = b(),
            GLASS = b(), GLASS_PANE = b(), HAY_BLOCK = b(), BRICKS = b(), TORCH = b(), LANTERN = b(),
            WHITE_WOOL = b(), WHITE_CARPET = b(), OAK_STAIRS = b(), OAK_SLAB = b(), OAK_FENCE = b(), OAK_DOOR = b(),
            OAK_TRAPDOOR = b(), SPRUCE_STAIRS = b(), SPRUCE_SLAB = b(), SPRUCE_FENCE = b(), BIRCH_STAIRS = b(),
            BIRCH_FENCE = b(), ACACIA_STAIRS = b(), ACACIA_FENCE = b(), JUNGLE_STAIRS = b(), DARK_OAK_FENCE = b(),
            STRIPPED_OAK_LOG = b(), STRIPPED_SPRUCE_LOG = b(), STRIPPED_DARK_OAK_LOG = b();

    static {
        // Registered after every field is set, in declaration order.
        try {
            for (Field field : Blocks.class.getDeclaredFields()) {
                if (field.getType() == Block.class) {
                    Block.register(Identifier.withDefaultNamespace(field.getName().toLowerCase(Locale.ROOT)),
                            (Block) field.get(null));
                }
            }
        } catch (IllegalAccessException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private Blocks() {
    }

    /** Loads this class, which registers every block above. */
    public static void bootstrap() {
        // Touching the class is enough.
    }

    private static Block b() {
        return new Block();
    }
}
