// Stand-in for Minecraft's SurfaceSystem: the part Seed Renderer calls, the badlands clay bands (own pattern).
package net.minecraft.world.level.levelgen;

import java.util.SplittableRandom;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.synth.GradientNoise;

/** Badlands clay bands: a seeded, repeating stack of terracotta colours, waved up and down by a gentle noise. */
public final class SurfaceSystem {
    private static final int BAND_COUNT = 192;
    private static final BlockState[] COLOURS = {Blocks.ORANGE_TERRACOTTA.defaultBlockState(),
        Blocks.YELLOW_TERRACOTTA.defaultBlockState(), Blocks.BROWN_TERRACOTTA.defaultBlockState(),
        Blocks.RED_TERRACOTTA.defaultBlockState(), Blocks.WHITE_TERRACOTTA.defaultBlockState(),
        Blocks.LIGHT_GRAY_TERRACOTTA.defaultBlockState()};

    private final BlockState[] bands = new BlockState[BAND_COUNT];
    private final GradientNoise offset;

    public SurfaceSystem(long seed) {
        SplittableRandom random = new SplittableRandom(seed ^ 0x5DEECE66DL);
        // Plain terracotta between runs of one to three blocks of a colour; white and light grey are rarer.
        for (int y = 0; y < BAND_COUNT; ) {
            for (int gap = random.nextInt(1, 5); gap > 0 && y < BAND_COUNT; gap--) {
                bands[y++] = Blocks.TERRACOTTA.defaultBlockState();
            }
            BlockState colour = COLOURS[random.nextInt(random.nextInt(4) == 0 ? COLOURS.length : 4)];
            for (int run = random.nextInt(1, 4); run > 0 && y < BAND_COUNT; run--) {
                bands[y++] = colour;
            }
        }
        this.offset = new GradientNoise(seed, "clay_bands_offset", 2);
    }

    /** The band block at a position. */
    public BlockState getBand(int x, int y, int z) {
        int shift = (int) Math.round(offset.getValue(x / 512.0, z / 512.0) * 4.0);
        return bands[Math.floorMod(y + shift, BAND_COUNT)];
    }
}
