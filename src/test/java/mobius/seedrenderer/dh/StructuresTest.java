/*
 * Checks where SeedWorldGenerator draws structures, and the Structures placement rules behind
 * that, on the overworld of seed 12345. The level and generator are built once. columnAt generates
 * the section around a block at a given detail and keeps it in the static section field, which id
 * then uses to name each point's block, so id is only valid after a columnAt call. Structures stay
 * off unless a test switches them on, and restore turns them off again. The last four tests call
 * Structures directly, without generating terrain.
 */
package mobius.seedrenderer.dh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.fabric.FabricPlatform;
import mobius.seedrenderer.platform.Services;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Structures stand at their seed-decided sites, and the placement rules behind them. */
class StructuresTest {

    /* In the stand-in's vanilla world of this seed, a plains village centres on flat ground at
       (-344, -504) and a snowy one on a slope at (-136, -824). */
    private static final long SEED = 12345L;

    @TempDir
    static Path dir;

    private static ServerLevel level;
    /**
     * Built straight from the level with createOrNull, not through the binding's load event.
     */
    private static SeedWorldGenerator generator;
    /**
     * Replaced on every columnAt call; id reads its mapping.
     */
    private static FullDataSourceV2 section;
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();

    @BeforeAll
    static void start() {
        System.setProperty("fabric.configDir", dir.toString());
        Services.install(new FabricPlatform());
        SharedApi.init();
        level = new MinecraftServer(SEED, false, "vanilla").overworld();
        generator = SeedWorldGenerator.createOrNull(ServerLevelWrapper.getWrapper(level), level);
    }

    @AfterEach
    void restore() {
        SeedGenConfig.get().structures = false;
    }

    /** The section's column holding the block, top-down; {@link #id} names its points. */
    private static LongArrayList columnAt(final int blockX, final int blockZ, final int detail) {
        // Blocks per section side: WIDTH << detail, so each detail step doubles the span.
        final int span = FullDataSourceV2.WIDTH << detail;
        // floorDiv keeps negative blocks in the right section: with a 64-block span, -344 gives
        // section -6, since -6 * 64 = -384, where plain division would give -5.
        final int sectionX = Math.floorDiv(blockX, span);
        final int sectionZ = Math.floorDiv(blockZ, span);
        section = FullDataSourceV2.createEmpty((6 + detail)
                | (sectionX & 0xFFFFFFFL) << 8 | (sectionZ & 0xFFFFFFFL) << 36);
        // The section's first chunk is its first block / 16; join waits for generation to finish.
        generator.generateLod(sectionX * span / 16, sectionZ * span / 16, sectionX, sectionZ, (byte) detail,
                section, EDhApiDistantGeneratorMode.FEATURES, POOL, done -> { }).join();
        // Offset within the section, shifted by detail into column units: with a 64-block span,
        // -344 lies 40 blocks in, column 40 at detail 0; at detail 3 every column covers 8 blocks.
        return section.getColumnAtRelPos((blockX - sectionX * span) >> detail, (blockZ - sectionZ * span) >> detail);
    }

    private static String id(final long point) {
        // Serial strings such as minecraft:water are what the tests compare against.
        return section.mapping.getBlockStateWrapper(FullDataPointUtil.getId(point)).getSerialString();
    }

    /** Every block id in the section's column holding the block. */
    private static Set<String> blocksAt(final int blockX, final int blockZ, final int detail) {
        final Set<String> blocks = new HashSet<>();
        for (final long point : columnAt(blockX, blockZ, detail)) {
            blocks.add(id(point));
        }
        return blocks;
    }

    @Test
    void villageStandsAtItsSiteAtDetailThreeOrFinerWhenSwitchedOn() {
        assertFalse(blocksAt(-344, -504, 0).contains("minecraft:cobblestone"));
        SeedGenConfig.get().structures = true;
        assertTrue(blocksAt(-344, -504, 0).contains("minecraft:cobblestone"));
        // Cobblestone still shows at detail 3 but not at detail 4, so structures are drawn only at
        // detail 3 or finer.
        assertTrue(blocksAt(-344, -504, 3).contains("minecraft:cobblestone"));
        assertFalse(blocksAt(-344, -504, 4).contains("minecraft:cobblestone"));
    }

    @Test
    void monumentOnTheSeabedStandsUnderWaterUpToTheWaterTop() {
        SeedGenConfig.get().structures = true;
        // A deep-ocean monument site of this seed; top-down: air down to sea level, water, then the monument.
        final LongArrayList column = columnAt(-280, -1832, 0);
        // The top air span ends at sea level, 63 counted up from a floor 64 blocks below y 0.
        assertEquals(63 + 64, FullDataPointUtil.getBottomY(column.getLong(0)));
        int point = 1;
        // Skips the water spans under the air; point then indexes the first span that is not
        // water.
        while (id(column.getLong(point)).equals("minecraft:water")) {
            point++;
        }
        // At least one water span must lie between the air and the monument.
        assertTrue(point > 1);
        assertEquals("minecraft:prismarine", id(column.getLong(point)));
    }

    @Test
    void structureOnSlopeIsRefused() {
        SeedGenConfig.get().structures = true;
        // The site carries a village in an allowed biome, but its ground varies by more than 6.
        assertTrue(Structures.carriesStructure(SEED, Structures.Set.VILLAGE, -136 >> 4, -824 >> 4));
        // Even so, the column holds no packed ice, so nothing was built on the slope.
        assertFalse(blocksAt(-136, -824, 0).contains("minecraft:packed_ice"));
    }

    @Test
    void setsStandOnlyInTheirBiomes() {
        final Registry<Biome> biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
        assertTrue(Structures.allowedIn(Structures.Set.DESERT_PYRAMID, biomes.getOrThrow(Biomes.DESERT)));
        assertFalse(Structures.allowedIn(Structures.Set.DESERT_PYRAMID, biomes.getOrThrow(Biomes.PLAINS)));
        assertFalse(Structures.allowedIn(Structures.Set.OCEAN_MONUMENT, biomes.getOrThrow(Biomes.OCEAN)));
        assertFalse(Structures.allowedIn(Structures.Set.END_CITY, biomes.getOrThrow(Biomes.THE_END)));
    }

    @Test
    void siteLiesInItsRegionClearOfTheSeparation() {
        for (final Structures.Set set : Structures.Set.values()) {
            for (int region = -3; region <= 3; region++) {
                // Regions (region, -region) run along a diagonal through both signs, so negative
                // region indices are covered too.
                final long site = Structures.siteInRegion(SEED, set, region, -region);
                // The site's chunk offset from its region's corner; z adds because that region
                // index is -region.
                final int offsetX = Structures.chunkX(site) - region * set.spacing;
                final int offsetZ = Structures.chunkZ(site) + region * set.spacing;
                // A set with spacing 32 and separation 8, for example, must land at offsets 0 to
                // 23 on each axis.
                assertTrue(offsetX >= 0 && offsetX < set.spacing - set.separation, set + " x " + offsetX);
                assertTrue(offsetZ >= 0 && offsetZ < set.spacing - set.separation, set + " z " + offsetZ);
            }
        }
    }

    @Test
    void outpostKeepsClearOfVillageSites() {
        for (int region = -5; region <= 5; region++) {
            final long village = Structures.siteInRegion(SEED, Structures.Set.VILLAGE, region, region);
            // Probes one chunk, 10 east and 10 along negative z from each village site, which must
            // not carry an outpost.
            assertFalse(Structures.carriesStructure(SEED, Structures.Set.PILLAGER_OUTPOST,
                    Structures.chunkX(village) + 10, Structures.chunkZ(village) - 10));
        }
    }
}
