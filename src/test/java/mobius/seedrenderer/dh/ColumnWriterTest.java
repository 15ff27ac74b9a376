package mobius.seedrenderer.dh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.common.wrappers.block.BlockStateWrapper;
import com.seibel.distanthorizons.common.wrappers.world.BiomeWrapper;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ColumnWriterTest {

    @Test
    void writesSpansTopDownWithTheirLightsAndMergesRepeats() {
        IDhApiBlockStateWrapper stone = BlockStateWrapper.fromBlockState(Blocks.STONE.defaultBlockState());
        IDhApiBlockStateWrapper water = BlockStateWrapper.fromBlockState(Blocks.WATER.defaultBlockState());
        IDhApiBiomeWrapper ocean = BiomeWrapper.getBiomeWrapper(
                new Registry<Biome>(Registries.BIOME).register(Biomes.OCEAN, new Biome(0.5f)));
        FullDataSourceV2 section = FullDataSourceV2.createEmpty(6L);
        ColumnWriter writer = new ColumnWriter(2, 15);

        writer.beginSection(section, EDhApiWorldGenerationStep.SURFACE);
        writer.add(0, 60, stone, ocean, 0);
        writer.add(60, 64, stone, ocean, 0);     // continues the run below: merged
        writer.add(64, 64, water, ocean);        // empty: dropped
        writer.add(64, 70, water, ocean, 5, 11);
        writer.add(70, 72, water, ocean);        // the defaults, block 2 and sky 15
        writer.flush(section, 3, 7);

        assertFalse(section.isEmpty);
        LongArrayList column = section.getColumnAtRelPos(3, 7);
        assertEquals(3, column.size());
        assertPoint(column.getLong(0), 70, 2, 2, 15);
        assertPoint(column.getLong(1), 64, 6, 5, 11);
        assertPoint(column.getLong(2), 0, 64, 2, 0);
        assertSame(water, section.mapping.getBlockStateWrapper(FullDataPointUtil.getId(column.getLong(0))));
        assertSame(stone, section.mapping.getBlockStateWrapper(FullDataPointUtil.getId(column.getLong(2))));
        assertEquals(EDhApiWorldGenerationStep.SURFACE.value,
                section.columnGenerationSteps.getByte(FullDataSourceV2.relativePosToIndex(3, 7)));

        // The next column starts empty.
        writer.add(0, 1, stone, ocean);
        writer.flush(section, 3, 8);
        assertEquals(1, section.getColumnAtRelPos(3, 8).size());
    }

    private static void assertPoint(long point, int bottom, int height, int blockLight, int skyLight) {
        assertEquals(bottom, FullDataPointUtil.getBottomY(point), "bottom");
        assertEquals(height, FullDataPointUtil.getHeight(point), "height");
        assertEquals(blockLight, FullDataPointUtil.getBlockLight(point), "block light");
        assertEquals(skyLight, FullDataPointUtil.getSkyLight(point), "sky light");
    }
}
