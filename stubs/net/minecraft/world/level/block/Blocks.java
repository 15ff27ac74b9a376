// Stand-in for Minecraft's Blocks: the vanilla blocks Seed Renderer, its palettes and its templates name.
package net.minecraft.world.level.block;

import java.lang.reflect.Field;
import java.util.Locale;

import net.minecraft.resources.Identifier;

/** Vanilla blocks, each registered as {@code minecraft:<field name in lower case>} when this class loads. */
public final class Blocks {
    /**
     * Each block here is a bare Block with no properties, unlike the game, whose Blocks builds
     * each block with its own properties and registers it as that field is set.
     */
    public static final Block AIR = b(), CAVE_AIR = b(), VOID_AIR = b(), STONE = b(), BEDROCK = b(), DIRT = b(),
            COARSE_DIRT = b(), GRASS_BLOCK = b(), PODZOL = b(), MYCELIUM = b(), MUD = b(), SAND = b(),
            RED_SAND = b(), SANDSTONE = b(), GRAVEL = b(), TERRACOTTA = b(), WHITE_TERRACOTTA = b(),
            ORANGE_TERRACOTTA = b(), YELLOW_TERRACOTTA = b(), LIGHT_GRAY_TERRACOTTA = b(), BROWN_TERRACOTTA = b(),
            RED_TERRACOTTA = b(), SNOW_BLOCK = b(), ICE = b(), PACKED_ICE = b(), BLUE_ICE = b(), WATER = b(),
            LAVA = b(), KELP_PLANT = b(), OAK_LOG = b(), SPRUCE_LOG = b(), BIRCH_LOG = b(), JUNGLE_LOG = b(),
            ACACIA_LOG = b(), DARK_OAK_LOG = b(), MANGROVE_LOG = b(), CHERRY_LOG = b(), PALE_OAK_LOG = b(),
            OAK_LEAVES = b(), SPRUCE_LEAVES = b(), BIRCH_LEAVES = b(), JUNGLE_LEAVES = b(), ACACIA_LEAVES = b(),
            DARK_OAK_LEAVES = b(), MANGROVE_LEAVES = b(), CHERRY_LEAVES = b(), PALE_OAK_LEAVES = b(),
            OAK_PLANKS = b(), SPRUCE_PLANKS = b(), ACACIA_PLANKS = b(), DARK_OAK_PLANKS = b(), BAMBOO_BLOCK = b(),
            CACTUS = b(), MUSHROOM_STEM = b(), RED_MUSHROOM_BLOCK = b(), BROWN_MUSHROOM_BLOCK = b(),
            NETHERRACK = b(), SOUL_SAND = b(), SOUL_SOIL = b(), BASALT = b(), BLACKSTONE = b(), CRIMSON_NYLIUM = b(),
            WARPED_NYLIUM = b(), CRIMSON_STEM = b(), WARPED_STEM = b(), NETHER_WART_BLOCK = b(),
            WARPED_WART_BLOCK = b(), SHROOMLIGHT = b(), NETHER_BRICKS = b(), CRIMSON_ROOTS = b(), WARPED_ROOTS = b(),
            NETHER_SPROUTS = b(), CRIMSON_FUNGUS = b(), WARPED_FUNGUS = b(), FIRE = b(), END_STONE = b(),
            OBSIDIAN = b(), PURPUR_BLOCK = b(), CHORUS_PLANT = b(), CHORUS_FLOWER = b(), END_GATEWAY = b(),
            COBBLESTONE = b(), MOSSY_COBBLESTONE = b(), PRISMARINE = b();

    static {
        // Registered after every field is set, in declaration order.
        try {
            // The block ids come from the lower-cased field names, whereas the game's Blocks
            // passes each id explicitly to its register call.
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
