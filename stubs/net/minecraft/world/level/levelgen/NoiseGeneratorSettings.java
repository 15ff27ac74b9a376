// Stand-in for Minecraft's NoiseGeneratorSettings: a noise generator's shape, blocks, router and sea level.
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * How a noise generator builds a dimension. The router is unseeded; {@link RandomState#create} seeds it.
 */
public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
                                     NoiseRouter noiseRouter, SurfaceRules.RuleSource surfaceRule,
                                     List<Climate.ParameterPoint> spawnTarget, int seaLevel) {

    /** Settings whose fields are all zero: the noise a non-noise generator's level carries. */
    public static NoiseGeneratorSettings dummy() {
        DensityFunction zero = DensityFunctions.constant(0.0);
        return new NoiseGeneratorSettings(new NoiseSettings(0, 256, 1, 2), Blocks.STONE.defaultBlockState(),
                Blocks.AIR.defaultBlockState(), new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero),
                SurfaceRules.sequence(), List.of(), 63);
    }
}
