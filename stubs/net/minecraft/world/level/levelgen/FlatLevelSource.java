// Stand-in for Minecraft's FlatLevelSource: a superflat generator, the non-noise kind.
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Layers of blocks stacked from the bottom of the world, the same in every column. */
public final class FlatLevelSource extends ChunkGenerator {
    private final List<BlockState> layers;
    private final int minY;

    public FlatLevelSource(BiomeSource biomeSource, List<BlockState> layers, int minY) {
        super(biomeSource);
        this.layers = List.copyOf(layers);
        this.minY = minY;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (!layers.get(i).isAir()) {
                return minY + i + 1;
            }
        }
        return minY;
    }
}
