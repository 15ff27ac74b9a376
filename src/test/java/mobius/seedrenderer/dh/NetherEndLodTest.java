/*
 * Generates Nether and End sections through DH's world-generator hook on a server with a fixed
 * seed and checks what comes back. It then checks the rules underneath: End biome lookup, fortress
 * supports and the Nether floor. generate fires SeedWorldGenBinding's level-load handler and
 * builds an empty section at the given position and detail. It then runs generateLod on a
 * single-thread pool, waiting up to two minutes. sampler builds a SeedColumnSampler from the
 * level's random state, noise settings and biome source. Each column's points run top down, and
 * block states come back through the section's mapping.
 */
package mobius.seedrenderer.dh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.fabric.FabricPlatform;
import mobius.seedrenderer.platform.Services;
import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DH asks for Nether and End sections and reads them back; then the rules under them. */
class NetherEndLodTest {
    private static final long SEED = 42L;

    @TempDir
    static Path dir;

    private static MinecraftServer server;

    @BeforeAll
    static void start() {
        System.setProperty("fabric.configDir", dir.toString());
        Services.install(new FabricPlatform());
        SharedApi.init();
        server = new MinecraftServer(SEED, true, "vanilla");
    }

    @Test
    void netherSectionHasSolidRunsLavaBelow32AndBedrockAtBothEnds() throws Exception {
        FullDataSourceV2 section = generate(Level.NETHER, 0, 0, 0);
        boolean fungus = false;
        for (int x = 0; x < FullDataSourceV2.WIDTH; x++) {
            for (int z = 0; z < FullDataSourceV2.WIDTH; z++) {
                LongArrayList column = section.getColumnAtRelPos(x, z);
                // The first point is bedrock with its bottom at 127, and the last is bedrock too.
                // Each point's bottom plus height equals the previous point's bottom, starting
                // from 128, so the runs cover y 0..128 with no gap or overlap.
                assertTrue(block(section, column.getLong(0)).is(Blocks.BEDROCK));
                assertEquals(127, FullDataPointUtil.getBottomY(column.getLong(0)));
                assertTrue(block(section, column.getLong(column.size() - 1)).is(Blocks.BEDROCK));
                int expectedTop = 128;
                int solid = 0;
                for (long point : column) {
                    int bottom = FullDataPointUtil.getBottomY(point);
                    assertEquals(expectedTop, bottom + FullDataPointUtil.getHeight(point));
                    expectedTop = bottom;
                    BlockState state = block(section, point);
                    if (state.is(Blocks.LAVA)) {
                        // A lava run must end at or below y 32.
                        assertTrue(bottom + FullDataPointUtil.getHeight(point) <= 32, "lava above y 32");
                    }
                    // Counts runs that are neither air, lava nor bedrock; every column needs at
                    // least one.
                    solid += state.isAir() || state.is(Blocks.LAVA) || state.is(Blocks.BEDROCK) ? 0 : 1;
                    fungus |= state.is(Blocks.WARPED_WART_BLOCK) || state.is(Blocks.NETHER_WART_BLOCK);
                }
                // The lowest run reaches down to y 0.
                assertEquals(0, expectedTop);
                assertTrue(solid >= 1, "column " + x + ", " + z + " has no solid run");
            }
        }
        // The fungus flag is gathered over the whole section, so one wart block anywhere in it
        // passes.
        assertTrue(fungus, "the forest holds huge fungi");
    }

    @Test
    void endSectionsShowSpikeAndIslandAndLeaveTheVoidEmpty() throws Exception {
        FullDataSourceV2 centre = generate(Level.END, 0, 0, 0);
        // The first spike stands 42 blocks east of the origin, solid obsidian from the bottom.
        LongArrayList spike = centre.getColumnAtRelPos(42, 0);
        // The last point is the lowest run: obsidian from y 0 and taller than 70 blocks.
        long base = spike.getLong(spike.size() - 1);
        assertTrue(block(centre, base).is(Blocks.OBSIDIAN));
        assertEquals(0, FullDataPointUtil.getBottomY(base));
        assertTrue(FullDataPointUtil.getHeight(base) > 70);
        LongArrayList island = centre.getColumnAtRelPos(0, 0);
        // Index 1 is the second run from the top; at the origin it is end stone.
        assertTrue(block(centre, island.getLong(1)).is(Blocks.END_STONE));

        // 512 blocks out the central island has ended and no outer island has begun.
        FullDataSourceV2 space = generate(Level.END, 8, 0, 0);
        for (int x = 0; x < FullDataSourceV2.WIDTH; x++) {
            for (int z = 0; z < FullDataSourceV2.WIDTH; z++) {
                assertTrue(space.getColumnAtRelPos(x, z).isEmpty());
            }
        }
    }

    @Test
    void endBiomesFollowTheCentreAndTheIslandField() {
        SeedColumnSampler sampler = sampler(Level.END);
        // The boundary of the central biome lies between x 1023 and x 1040: the first is still
        // THE_END, the second is not.
        assertEquals(EndBiomes.THE_END, EndBiomes.at(sampler, 1023, 0));
        assertFalse(EndBiomes.at(sampler, 1040, 0) == EndBiomes.THE_END);
        EnumSet<EndBiomes> seen = EnumSet.noneOf(EndBiomes.class);
        List<ResourceKey<Biome>> keys = List.of(Biomes.THE_END, Biomes.END_HIGHLANDS, Biomes.END_MIDLANDS,
                Biomes.END_BARRENS, Biomes.SMALL_END_ISLANDS);
        // Samples chunks 70..199 by -60..59 in steps of 3. Each chunk is checked at opposite
        // corners: EndBiomes at (x+15, z) against the world biome at (x, z+15). The keys list is
        // indexed by EndBiomes ordinal.
        for (int chunkX = 70; chunkX < 200; chunkX += 3) {
            for (int chunkZ = -60; chunkZ < 60; chunkZ += 3) {
                // Every column of a chunk takes the biome the world gives the chunk.
                EndBiomes biome = EndBiomes.at(sampler, chunkX * 16 + 15, chunkZ * 16);
                assertTrue(sampler.biome(chunkX * 16, 64, chunkZ * 16 + 15).is(keys.get(biome.ordinal())));
                seen.add(biome);
            }
        }
        // Every biome from HIGHLANDS to SMALL_ISLANDS appears, and THE_END never does, since chunk
        // 70 starts at block 1120.
        assertEquals(EnumSet.range(EndBiomes.HIGHLANDS, EndBiomes.SMALL_ISLANDS), seen);
    }

    @Test
    void fortressRoomsAndPiersReachTheFloorWhileBridgeSpansHang() throws Exception {
        NetherFortressShapes.Fortress fortress = new NetherFeatures.Complexes().at(SEED, sampler(Level.NETHER), 0, 0);
        // This seed's first site is chunk (0, 0): the start crossing is centred on (8, 8) and its first
        // bridge runs east from x 12, with piers over its first and last three blocks of each segment.
        assertTrue(NetherFortressShapes.supportsAt(fortress, 8, 8));
        // x 14 lies within the first three blocks of the bridge starting at x 12, so it has a
        // pier; x 21 is mid-span and has none.
        assertTrue(NetherFortressShapes.supportsAt(fortress, 14, 8));
        assertFalse(NetherFortressShapes.supportsAt(fortress, 21, 8));
        boolean structures = SeedGenConfig.get().structures;
        // Structures are turned on only for this generation and restored in the finally, since
        // other tests share the config.
        SeedGenConfig.get().structures = true;
        FullDataSourceV2 section;
        try {
            section = generate(Level.NETHER, 0, 0, 0);
        } finally {
            SeedGenConfig.get().structures = structures;
        }
        for (int x : new int[] {8, 14}) {
            LongArrayList column = section.getColumnAtRelPos(x, 8);
            // Points run top down, so lowestBrick gives the bottom-most nether brick run, and the
            // point after it is what lies beneath.
            int at = lowestBrick(section, column);
            // At the crossing and the pier, brick reaches below the deck underside (deckY - DECK)
            // and stands on solid ground.
            assertTrue(FullDataPointUtil.getBottomY(column.getLong(at)) < fortress.deckY - NetherFortressShapes.DECK);
            BlockState under = block(section, column.getLong(at + 1));
            assertFalse(under.isAir() || under.is(Blocks.LAVA), "support of " + x + " stands on " + under);
        }
        LongArrayList span = section.getColumnAtRelPos(21, 8);
        int at = lowestBrick(section, span);
        // Under the span, brick ends exactly at deckY - DECK and hangs over air or lava.
        assertEquals(fortress.deckY - NetherFortressShapes.DECK, FullDataPointUtil.getBottomY(span.getLong(at)));
        assertTrue(block(section, span.getLong(at + 1)).isAir() || block(section, span.getLong(at + 1)).is(Blocks.LAVA));
    }

    @Test
    void netherFloorIsTheHighestFloorUnderTheCeilingAboveTheLava() {
        SeedColumnSampler sampler = sampler(Level.NETHER);
        NetherGround ground = new NetherGround(sampler, 0, 128, new NetherFeatures.Complexes());
        int floors = 0;
        for (int x = 0; x < 256; x += 17) {
            for (int z = 0; z < 256; z += 23) {
                // Reference floor: from y 127, step down through the solid ceiling, then through
                // air to the first solid block. A floor below 32 counts as NONE.
                int y = 127;
                while (y > 0 && sampler.solidAt(x, y, z)) y--;
                while (y > 0 && !sampler.solidAt(x, y, z)) y--;
                int expected = y >= 32 ? y : NetherGround.NONE;
                assertEquals(expected, ground.floorAt(x, z), "column " + x + ", " + z);
                floors += expected == NetherGround.NONE ? 0 : 1;
            }
        }
        // Both cases occur: floors above the lava and lava seas with none.
        assertTrue(floors > 0 && floors < 16 * 12, floors + " floors");
    }

    private static int lowestBrick(FullDataSourceV2 section, LongArrayList column) {
        // Stays -1 when the column holds no nether brick.
        int lowest = -1;
        for (int i = 0; i < column.size(); i++) {
            lowest = block(section, column.getLong(i)).is(Blocks.NETHER_BRICKS) ? i : lowest;
        }
        return lowest;
    }

    private static FullDataSourceV2 generate(ResourceKey<Level> dimension, int sectionX, int sectionZ, int detail)
            throws Exception {
        ServerLevelWrapper level = ServerLevelWrapper.getWrapper(server.getLevel(dimension));
        new SeedWorldGenBinding().onLevelLoad(new DhApiEventParam<>(new DhApiLevelLoadEvent.EventParam(level)));
        FullDataSourceV2 section = FullDataSourceV2.createEmpty(
                (6 + detail) | ((long) sectionX << 8) | ((long) sectionZ << 36));
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            // A detail-0 section spans 4 chunks, so section x 8 starts at chunk 32; each detail
            // step doubles that.
            int chunks = 4 << detail;
            WorldGeneratorInjector.INSTANCE.get(level).generateLod(sectionX * chunks, sectionZ * chunks, sectionX,
                    sectionZ, (byte) detail, section, EDhApiDistantGeneratorMode.FEATURES, pool, done -> { })
                    .get(2, TimeUnit.MINUTES);
        } finally {
            pool.shutdown();
        }
        return section;
    }

    private static SeedColumnSampler sampler(ResourceKey<Level> dimension) {
        ServerLevel level = server.getLevel(dimension);
        NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) level.getChunkSource().getGenerator();
        return SeedColumnSampler.create(level.getChunkSource().randomState(), generator.generatorSettings().value(),
                generator.getBiomeSource());
    }

    private static BlockState block(FullDataSourceV2 section, long point) {
        // Resolves a point's id through the section's mapping to the block state it was written
        // with.
        return (BlockState) section.mapping.getBlockStateWrapper(FullDataPointUtil.getId(point)).getWrappedMcObject();
    }
}
