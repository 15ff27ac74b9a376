// Stand-in for Minecraft's NoiseBasedChunkGenerator: terrain where the noise router's final density is positive.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Solid where the final density is positive. */
public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    /** Scans the column down from the top of the world through the seeded final density, block by block. */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        NoiseSettings noise = settings.value().noiseSettings();
        int minY = Math.max(noise.minY(), level.getMinY());
        int top = Math.min(noise.minY() + noise.height(), level.getMaxY()) - 1;
        DensityFunction density = randomState.router().finalDensity();
        for (int y = top; y >= minY; y--) {
            if (density.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0.0) {
                return y + 1;
            }
        }
        return minY;
    }
}
