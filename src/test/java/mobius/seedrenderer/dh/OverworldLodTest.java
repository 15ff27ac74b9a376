/*
 * Drives the seed generator end to end on the overworld of seed 42. generate starts the platform
 * and DH, then fires a level-load event so the binding registers its generator, then asks that
 * generator for one section at a chosen detail and waits for it. The first two tests walk every
 * column of the returned section. They check that its spans stack without gaps from the world top
 * to the floor, and which blocks sit at the surface or under an iceberg. The last test samples the
 * jungle tree mix directly, without a section, to check which columns get a tree template.
 */
package mobius.seedrenderer.dh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import mobius.seedrenderer.fabric.FabricPlatform;
import mobius.seedrenderer.platform.Services;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DH loads the overworld, asks for a section, and reads it back column by column. */
class OverworldLodTest {
    /**
     * Shared by every test in the class; generate points the Fabric config directory at it before
     * installing the platform.
     */
    @TempDir
    static Path dir;

    /** DH loads the overworld of seed 42 and asks the generator bound to it for a section. */
    private static FullDataSourceV2 generate(final int detail, final int sectionX, final int sectionZ) throws Exception {
        System.setProperty("fabric.configDir", dir.toString());
        Services.install(new FabricPlatform());
        SharedApi.init();
        ServerLevelWrapper level = ServerLevelWrapper.getWrapper(new MinecraftServer(42L, true, "vanilla").overworld());
        // Firing the load event by hand makes the binding run its gates; when they pass, it
        // registers its generator with WorldGeneratorInjector for this level, which the next line
        // reads back.
        new SeedWorldGenBinding().onLevelLoad(new DhApiEventParam<>(new DhApiLevelLoadEvent.EventParam(level)));
        IDhApiWorldGenerator generator = WorldGeneratorInjector.INSTANCE.get(level);
        assertInstanceOf(SeedWorldGenerator.class, generator);

        // Chunks per section side: a section spans WIDTH << detail blocks, 16 blocks to a chunk.
        // If a section spans 256 blocks at detail 2, as the block 768 in the test comment implies,
        // chunks is 16 and section 3 starts at chunk 48, which is block 768.
        int chunks = (FullDataSourceV2.WIDTH << detail) / 16;
        // The position packs 6 + detail into the low byte, then x and z masked to 28 bits at bit 8
        // and bit 36, so a negative index such as -2 is kept as its 28-bit two's complement.
        FullDataSourceV2 section = FullDataSourceV2.createEmpty((6 + detail)
                | (sectionX & 0xFFFFFFFL) << 8 | (sectionZ & 0xFFFFFFFL) << 36);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            // The call returns a future; get blocks for at most two minutes, so a hung generator
            // fails the test instead of stalling it, and the progress callback is ignored.
            generator.generateLod(sectionX * chunks, sectionZ * chunks, sectionX, sectionZ, (byte) detail, section,
                    EDhApiDistantGeneratorMode.FEATURES, pool, done -> { }).get(2, TimeUnit.MINUTES);
        } finally {
            // Runs even when get times out or throws, so the single worker thread does not outlive
            // the call.
            pool.shutdown();
        }
        return section;
    }

    @Test
    void generatedSectionHoldsWholeColumnsFromBedrockToSky() throws Exception {
        // Detail 2 (columns of 4 blocks) at section (3, -2): blocks 768.. by -512...
        FullDataSourceV2 section = generate(2, 3, -2);
        assertFalse(section.isEmpty);
        // DH heights here count up from the world floor, so vanilla sea level 63 and build top 320
        // are both shifted by the 64 blocks below y 0.
        int seaLevelDh = 63 + 64;
        int worldHeight = 320 + 64;
        int underWater = 0;
        for (int x = 0; x < FullDataSourceV2.WIDTH; x++) {
            for (int z = 0; z < FullDataSourceV2.WIDTH; z++) {
                LongArrayList column = section.getColumnAtRelPos(x, z);
                // Top-down and gapless, from the world's top to its floor, air on top, stone at the bottom.
                int expectedTop = worldHeight;
                // Each span's top must meet the bottom of the span above it, starting from the
                // world top, so any gap or overlap fails at once.
                for (long point : column) {
                    assertEquals(expectedTop, FullDataPointUtil.getBottomY(point) + FullDataPointUtil.getHeight(point));
                    expectedTop = FullDataPointUtil.getBottomY(point);
                }
                // Ending at 0 means the last span reaches down to the world floor.
                assertEquals(0, expectedTop);
                assertTrue(block(section, column.getLong(0)).isAir());
                assertTrue(block(section, column.getLong(column.size() - 1)).is(Blocks.STONE));
                // The highest non-air span reaches sea level at least; water is lit from above.
                long cover = column.getLong(1);
                int coverTop = FullDataPointUtil.getBottomY(cover) + FullDataPointUtil.getHeight(cover);
                assertTrue(coverTop >= seaLevelDh, "column " + x + ", " + z + " ends below sea level at " + coverTop);
                if (block(section, cover).is(Blocks.WATER)) {
                    underWater++;
                    // Water cover must stop exactly at sea level, never above it.
                    assertEquals(seaLevelDh, coverTop);
                    assertEquals(15, FullDataPointUtil.getSkyLight(cover));
                }
            }
        }
        // Fails if every one of the WIDTH * WIDTH columns is water-covered.
        assertTrue(underWater < FullDataSourceV2.WIDTH * FullDataSourceV2.WIDTH, "some land in the section");
    }

    /**
     * Resolves a point's id through the section's own mapping, so a point only means something
     * together with the section it came from; the cast expects the wrapped object to be a block
     * state.
     */
    private static BlockState block(FullDataSourceV2 section, long point) {
        return (BlockState) section.mapping.getBlockStateWrapper(FullDataPointUtil.getId(point)).getWrappedMcObject();
    }

    @Test
    void icebergFromItsTemplateKeepsWaterUnderTheWaterline() throws Exception {
        // Detail 0 at section (-37, -25), blocks -2368.. by -1600..: frozen ocean with an iceberg standing in it.
        FullDataSourceV2 section = generate(0, -37, -25);

        int waterTop = 63 + 64;
        // Counts iceberg columns that also hold water whose span starts below the waterline.
        int keptWater = 0;
        for (int x = 0; x < FullDataSourceV2.WIDTH; x++) {
            for (int z = 0; z < FullDataSourceV2.WIDTH; z++) {
                LongArrayList column = section.getColumnAtRelPos(x, z);
                boolean iceberg = false;
                boolean water = false;
                for (long point : column) {
                    BlockState state = block(section, point);
                    // A column counts as iceberg if any of its spans is packed or blue ice.
                    iceberg |= state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE);
                    water |= FullDataPointUtil.getBottomY(point) < waterTop && state.is(Blocks.WATER);
                }
                if (!iceberg) {
                    continue;
                }
                // In an iceberg column, no air span may start below the waterline, so the ice
                // cannot leave a dry pocket in the sea.
                for (long point : column) {
                    assertFalse(FullDataPointUtil.getBottomY(point) < waterTop && block(section, point).isAir(),
                            "air under the iceberg at " + x + ", " + z);
                }
                keptWater += water ? 1 : 0;
            }
        }
        assertTrue(keptWater > 0, "an iceberg column with water under it");
    }

    @Test
    void jungleColumnsTakeTheShapeOfTheTreeThatWon() {
        // The jungle's mix: template trees among generic bushes, sampled as the generator does, into one reused canopy.
        TreeCover.Rule jungle = TreeCover.Rule.of(40, new TreeSpecies[]{TreeSpecies.MEGA_JUNGLE, TreeSpecies.JUNGLE,
                TreeSpecies.JUNGLE_BUSH}, new double[]{1, 4, 3});
        // Templates are loaded first so TreeTemplates.of can answer for each species.
        TreeTemplates.load();
        // Every sample call fills this one canopy in place, so its species and template only
        // describe the latest column that got a tree.
        TreeCover.Canopy canopy = new TreeCover.Canopy();
        int bushes = 0;
        for (int x = 0; x < 64; x++) {
            for (int z = 0; z < 64; z++) {
                if (TreeCover.sample(42L, x, z, 70, jungle, null, canopy)) {
                    // A column gets a template exactly when its species has one; species without a
                    // template leave it null and are counted as bushes.
                    assertEquals(TreeTemplates.of(canopy.species) != null, canopy.template != null, "column " + x + ", " + z);
                    bushes += canopy.template == null ? 1 : 0;
                }
            }
        }
        // Without at least one bush the mix check above would only ever see template trees.
        assertTrue(bushes > 0, "some columns under a bush alone");
    }
}
