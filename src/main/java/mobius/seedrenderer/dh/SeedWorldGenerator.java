/*
 * Supplies Distant Horizons with level-of-detail data by sampling terrain columns from the world
 * seed and writing block, biome and light spans straight into DH's full data sources, without
 * generating chunks. createOrNull builds a generator only for noise-based dimensions. DH then
 * calls generateLod, which runs generate on DH's pool. generate picks the Nether path
 * (caveTerrain), the End path (floatingTerrain) or the overworld path (buildColumn) and writes
 * each column bottom-up through a per-thread ColumnWriter, flushing it before the next column.
 * Samplers and scratch objects live in ThreadLocals, wrapper caches in concurrent maps, and static
 * counters feed a throughput log every 250 sections.
 */
package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.EDhApiDetailLevel;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.Consumer;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.compat.WorldgenCompat;
import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.sample.LodNoiseContext;
import mobius.seedrenderer.sample.SampleQuality;
import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

// Distant Horizons world generator that fills DH's data sources directly from columns
// sampled from the world seed, instead of generating chunks.
public final class SeedWorldGenerator implements IDhApiWorldGenerator {
    /**
     * Depth of biome filler under the surface block; stone goes below it. For example, surfaceDh
     * 70 gives stone [0, 66), filler [66, 70) and the surface block [70, 71).
     */
    private static final int FILLER_DEPTH = 4;
    /**
     * Clay bands cover from this many blocks below the surface up to and including the surface
     * block.
     */
    private static final int BAND_DEPTH = 24;
    // Light levels written with the column spans.
    private static final int BLOCK_LIGHT = 0;
    /**
     * Full sky light. addWater also uses it as the depth below the water surface where water turns
     * fully dark.
     */
    private static final int SKY_LIGHT = 15;
    /**
     * Light given to every span under the ground surface and to water too deep for any sky light.
     */
    private static final int BURIED_LIGHT = 0;

    // Water is written in spans this many blocks deep, each with its own sky light.
    private static final int WATER_LIGHT_BAND = 4;

    // Structures are left out above this detail level.
    private static final int STRUCTURE_DETAIL_LIMIT = 3;

    // Throughput statistics, logged every REPORT_EVERY_SECTIONS sections.
    private static final int REPORT_EVERY_SECTIONS = 250;
    /**
     * Static counters, so they are shared by every generator instance in the process and read
     * together by recordSection.
     */
    private static final AtomicLong TOTAL_SECTIONS = new AtomicLong();
    private static final AtomicLong TOTAL_COLUMNS = new AtomicLong();
    private static final AtomicLong TOTAL_NANOS = new AtomicLong();
    /**
     * Set only once, by the first section's compareAndSet from 0. It is the start of the
     * wall-clock window used for rates.
     */
    private static final AtomicLong FIRST_SECTION_AT = new AtomicLong();
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();
    /**
     * Highest number of generate calls seen running at the same moment.
     */
    private static final AtomicInteger PEAK_IN_FLIGHT = new AtomicInteger();

    /**
     * Passed to DH's wrapper factory whenever a block or biome wrapper is created.
     */
    private final IDhApiLevelWrapper levelWrapper;
    private final long seed;
    /**
     * DH heights count from here: a DH y of 0 is world y minY. maxY is exclusive and equals minY
     * plus the noise height.
     */
    private final int minY;
    private final int maxY;
    /**
     * Static, so "#1" in the log and the no-terrain-density warning refer to the first sampler
     * built in the process, not per instance.
     */
    private static final AtomicInteger SAMPLERS_BUILT = new AtomicInteger();
    /**
     * Each worker thread builds its own sampler lazily on first use. All other per-thread helpers
     * below read this thread's sampler.
     */
    private final ThreadLocal<SeedColumnSampler> samplers;
    /**
     * Per-thread scratch objects. canopy is filled by TreeCover.sample and read back by addTrees
     * for the same column.
     */
    private final ThreadLocal<SurfaceBlocks> palettes = ThreadLocal.withInitial(SurfaceBlocks::new);
    private final ThreadLocal<TreeCover.Canopy> canopies = ThreadLocal.withInitial(TreeCover.Canopy::new);
    // Built from the thread's own sampler.
    private final ThreadLocal<AnchorGround> grounds;
    /**
     * Each thread's cover shares the single structureSites instance below.
     */
    private final ThreadLocal<StructureCover> structureCovers;
    /**
     * One-slot out-parameter: coverAt stores the structure's base height in slot 0, and
     * buildColumn adds each span's offsets to it.
     */
    private final ThreadLocal<int[]> structureBases = ThreadLocal.withInitial(() -> new int[1]);
    /**
     * Shared by all threads, unlike the ThreadLocal helpers, and handed to each thread's cover or
     * ground object.
     */
    private final StructureCover.Sites structureSites = new StructureCover.Sites();
    private final EndFeatures.Cities endCities = new EndFeatures.Cities();
    private final NetherFeatures.Complexes netherComplexes = new NetherFeatures.Complexes();

    // Cached DH wrappers per block state and per biome.
    private final Map<BlockState, IDhApiBlockStateWrapper> blockWrappers = new ConcurrentHashMap<>();
    private final Map<Holder<Biome>, IDhApiBiomeWrapper> biomeWrappers = new ConcurrentHashMap<>();

    // Worldgen namespace whose presence switches shores to Lithosphere's rule.
    private static final String LITHOSPHERE_NAMESPACE = "lithosphere";

    /**
     * Block states resolved once per generator and turned into DH wrappers through blockWrapper
     * when a span needs them.
     */
    private final BlockState waterState = Blocks.WATER.defaultBlockState();
    private final BlockState stoneState = Blocks.STONE.defaultBlockState();
    private final BlockState snowState = Blocks.SNOW_BLOCK.defaultBlockState();
    private final BlockState iceState = Blocks.ICE.defaultBlockState();
    private final BlockState kelpState = Blocks.KELP_PLANT.defaultBlockState();
    // End blocks.
    private final BlockState endStoneState = Blocks.END_STONE.defaultBlockState();
    private final BlockState obsidianState = Blocks.OBSIDIAN.defaultBlockState();
    // Nether blocks.
    private final BlockState netherrackState = Blocks.NETHERRACK.defaultBlockState();
    private final BlockState soulSoilState = Blocks.SOUL_SOIL.defaultBlockState();
    private final BlockState crimsonNyliumState = Blocks.CRIMSON_NYLIUM.defaultBlockState();
    private final BlockState warpedNyliumState = Blocks.WARPED_NYLIUM.defaultBlockState();
    private final BlockState basaltState = Blocks.BASALT.defaultBlockState();
    private final BlockState blackstoneState = Blocks.BLACKSTONE.defaultBlockState();
    private final BlockState lavaState = Blocks.LAVA.defaultBlockState();
    private final BlockState bedrockState = Blocks.BEDROCK.defaultBlockState();
    private final BlockState fireState = Blocks.FIRE.defaultBlockState();
    private final BlockState netherBrickState = Blocks.NETHER_BRICKS.defaultBlockState();
    /**
     * True only for the End dimension. caveTerrain is true only for the Nether; both are set in
     * createOrNull.
     */
    private final boolean floatingTerrain;
    private final boolean caveTerrain;
    /**
     * Copied from the constructor argument, then read by palette when the Nether palettes are
     * built.
     */
    private final EnumMap<NetherBiomes, Holder<Biome>> netherBiomes = new EnumMap<>(NetherBiomes.class);
    private final Holder<Biome> endBiome;
    private final EndSpikes endSpikes;

    private final ThreadLocal<NetherColumns.Profile> netherProfiles =
            ThreadLocal.withInitial(NetherColumns.Profile::new);
    private final ThreadLocal<NetherFeatures.Cover> netherCovers =
            ThreadLocal.withInitial(NetherFeatures.Cover::new);
    private final ThreadLocal<NetherGround> netherGrounds;
    private final ThreadLocal<EndFeatures.Cover> endCovers = ThreadLocal.withInitial(EndFeatures.Cover::new);
    private final ThreadLocal<EndGround> endGrounds;

    /**
     * Only stores values. Samplers and grounds are built later on whichever DH worker thread first
     * needs them.
     */
    private SeedWorldGenerator(IDhApiLevelWrapper levelWrapper, long seed, RandomState randomState, NoiseGeneratorSettings settings, BiomeSource biomeSource, int minY, int maxY, boolean floatingTerrain, boolean caveTerrain, Holder<Biome> endBiome, EndSpikes endSpikes, Map<NetherBiomes, Holder<Biome>> netherBiomes) {
        this.endBiome = endBiome;
        this.endSpikes = endSpikes;
        this.levelWrapper = levelWrapper;
        this.seed = seed;
        this.minY = minY;
        this.maxY = maxY;
        this.floatingTerrain = floatingTerrain;
        this.caveTerrain = caveTerrain;
        this.netherBiomes.putAll(netherBiomes);
        // randomState, settings and biomeSource are captured here, so every thread builds its
        // sampler from the same inputs.
        this.samplers = ThreadLocal.withInitial(() -> {
            long startedAt = System.nanoTime();
            SeedColumnSampler sampler = SeedColumnSampler.create(randomState, settings, biomeSource);
            long ms = (System.nanoTime() - startedAt) / 1_000_000;
            int built = SAMPLERS_BUILT.incrementAndGet();
            // Logs the first sampler and any build that takes more than 200 ms, to keep the log
            // short when many threads start.
            if (built == 1 || ms > 200) {
                SeedRenderer.LOGGER.info("Seed Renderer built sampler #{} in {}ms (terrain half {}, surface search cell {})",
                        built, ms, sampler.hasTerrainDensity() ? "found" : "ABSENT",
                        sampler.preliminaryCellHeight());
            }
            if (built == 1 && !sampler.hasTerrainDensity()) {
                SeedRenderer.LOGGER.warn("Seed Renderer found no cave-free terrain in this world's noise router, neither a terrain/cave split nor a preliminary surface field; distant terrain is scanned from the world ceiling instead, which costs more per column and draws cave mouths as pits");
            }
            return sampler;
        });
        // Calls samplers.get() on the same thread, so a thread's ground wraps that thread's
        // sampler and palette.
        this.grounds = ThreadLocal.withInitial(() -> new AnchorGround(samplers.get(), palettes.get(), minY, samplers.get().seaLevel()));
        this.endGrounds = ThreadLocal.withInitial(() -> new EndGround(samplers.get(), minY, endCities));
        this.netherGrounds = ThreadLocal.withInitial(() -> new NetherGround(samplers.get(), minY, maxY, netherComplexes));
        this.structureCovers = ThreadLocal.withInitial(() -> new StructureCover(samplers.get(), seed, minY, samplers.get().seaLevel(), structureSites));
    }

    /**
     * Loads the static template and feature tables first, even for dimensions it then declines.
     * Returns null when the chunk generator is not noise-based, so the caller keeps DH's default
     * generation.
     */
    public static SeedWorldGenerator createOrNull(IDhApiLevelWrapper levelWrapper, ServerLevel level) {
        TreeTemplates.load();
        Structures.load();
        EndFeatures.load();
        NetherFeatures.load();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        if (generator instanceof NoiseBasedChunkGenerator noiseGenerator) {
            NoiseGeneratorSettings settings = noiseGenerator.generatorSettings().value();
            int minY = settings.noiseSettings().minY();

            // SurfaceBlocks.useLithosphereShores sets static state, so the choice made for the
            // last level created applies to every instance.
            boolean lithosphere = WorldgenCompat.worldgenNamespaceLoaded(level.registryAccess(), LITHOSPHERE_NAMESPACE);
            SurfaceBlocks.useLithosphereShores(lithosphere, settings.seaLevel());
            if (lithosphere) {
                SeedRenderer.LOGGER.info("Seed Renderer: Lithosphere detected, using its stony shore rule");
            }

            // Build one sampler on the registering thread so a failure shows up here.
            SeedColumnSampler.create(level.getChunkSource().randomState(), settings, generator.getBiomeSource());

            // maxY is minY plus the noise height. For example, minY -64 with height 384 gives an
            // exclusive maxY of 320.
            return new SeedWorldGenerator(
                    levelWrapper,
                    level.getSeed(),
                    level.getChunkSource().randomState(),
                    settings,
                    generator.getBiomeSource(),
                    minY,
                    minY + settings.noiseSettings().height(),
                    level.dimension().equals(Level.END),
                    level.dimension().equals(Level.NETHER),
                    level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.THE_END),
                    EndSpikes.forLevel(level),
                    netherBiomesOf(level));
        }
        // Reached for any generator that is not a NoiseBasedChunkGenerator. The null return leaves
        // that dimension to DH.
        SeedRenderer.LOGGER.info("Seed Renderer not overriding {}: {} is not noise-based",
                level.dimension().identifier(), generator.getClass().getSimpleName());
        return null;
    }

    /**
     * Maps each NetherBiomes constant to its vanilla biome holder. getOrThrow throws if the
     * registry lacks one of them.
     */
    private static Map<NetherBiomes, Holder<Biome>> netherBiomesOf(ServerLevel level) {
        Registry<Biome> registry = level.registryAccess().lookupOrThrow(Registries.BIOME);
        EnumMap<NetherBiomes, Holder<Biome>> byBiome = new EnumMap<>(NetherBiomes.class);
        byBiome.put(NetherBiomes.WASTES, registry.getOrThrow(Biomes.NETHER_WASTES));
        byBiome.put(NetherBiomes.SOUL_SAND_VALLEY, registry.getOrThrow(Biomes.SOUL_SAND_VALLEY));
        byBiome.put(NetherBiomes.CRIMSON_FOREST, registry.getOrThrow(Biomes.CRIMSON_FOREST));
        byBiome.put(NetherBiomes.WARPED_FOREST, registry.getOrThrow(Biomes.WARPED_FOREST));
        byBiome.put(NetherBiomes.BASALT_DELTAS, registry.getOrThrow(Biomes.BASALT_DELTAS));
        return byBiome;
    }

    /**
     * Tells DH that results come back as filled data sources rather than chunks.
     */
    @Override
    public EDhApiWorldGeneratorReturnType getReturnType() {
        return EDhApiWorldGeneratorReturnType.API_DATA_SOURCES;
    }

    @Override
    public byte getSmallestDataDetailLevel() {
        // Detail level 0: 1 << 0 gives one block per data column.
        return EDhApiDetailLevel.BLOCK.detailLevel; // one column = one block
    }

    /**
     * Read once when the generator is constructed. It decides both the largest detail level and
     * the generation step written into each section.
     */
    private final boolean fastDistantTerrain = FastDistantTerrain.enabled();

    @Override
    public byte getLargestDataDetailLevel() {
        // Caps how coarse a request DH may send. generate scales each column to 1 << detailLevel
        // blocks for whatever level arrives.
        if (fastDistantTerrain) return FastDistantTerrain.LARGEST_DETAIL_LEVEL;
        return (byte) (EDhApiDetailLevel.BLOCK.detailLevel + ThroughputLimits.MAX_DETAIL_ABOVE_BLOCK);
    }

    /**
     * Returns false, opting out of the DH API's validation step for this generator.
     */
    @Override
    public boolean runApiValidation() {
        return false;
    }

    /**
     * Runs generate on DH's pool. The future completes exceptionally if generate throws, because
     * generate rethrows after logging.
     */
    @Override
    public CompletableFuture<Void> generateLod(int chunkPosMinX, int chunkPosMinZ, int posX, int posZ, byte detailLevel, IDhApiFullDataSource pooledFullDataSource, EDhApiDistantGeneratorMode generatorMode, ExecutorService worldGeneratorThreadPool, Consumer<IDhApiFullDataSource> resultConsumer) {
        return CompletableFuture.runAsync(
                () -> generate(chunkPosMinX, chunkPosMinZ, posX, posZ, detailLevel, pooledFullDataSource, resultConsumer),
                worldGeneratorThreadPool);
    }

    /**
     * Per-thread writer, reused across sections; beginSection and flush reset and drain it for
     * each section and column.
     */
    private final ThreadLocal<ColumnWriter> writers = ThreadLocal.withInitial(() -> new ColumnWriter(BLOCK_LIGHT, SKY_LIGHT));
    /**
     * Built lazily by netherPalettes. Two threads may build it at the same moment; either array
     * holds wrappers from the same caches.
     */
    private volatile NetherColumns.Palette[] netherPalettes;
    /**
     * Fills every column of one DH section. Each column is built bottom-up into the thread's
     * ColumnWriter and flushed to its (x, z) slot. The data source is passed to resultConsumer
     * only when every column succeeded.
     */
    private void generate(int chunkPosMinX, int chunkPosMinZ, int posX, int posZ, byte detailLevel, IDhApiFullDataSource dataSource, Consumer<IDhApiFullDataSource> resultConsumer) {
        // Requests are counted before the try, so failed sections show in the statistics too.
        long startedAt = System.nanoTime();
        // Only the first section ever run sets the start time; later calls fail the compareAndSet.
        FIRST_SECTION_AT.compareAndSet(0L, startedAt);
        int flight = IN_FLIGHT.incrementAndGet();
        // Stores the larger of the current peak and this in-flight count.
        PEAK_IN_FLIGHT.accumulateAndGet(flight, Math::max);
        recordRequest(posX, posZ, detailLevel);
        try {
            SeedColumnSampler sampler = samplers.get();
            SurfaceBlocks palette = palettes.get();
            TreeCover.Canopy canopy = canopies.get();
            AnchorGround ground = grounds.get();
            StructureCover structures = structureCovers.get();
            int[] structureBase = structureBases.get();
            // Each data column covers 2^detailLevel blocks on a side. At detail 2 a column spans 4
            // blocks, so width columns cover width * 4 blocks from the origin.
            int width = dataSource.getWidthInDataColumns();
            int blocksPerColumn = 1 << detailLevel;
            // Converts chunk coordinates to block coordinates; chunks are 16 blocks wide.
            int originX = chunkPosMinX * 16;
            int originZ = chunkPosMinZ * 16;
            SeedGenConfig.Settings settings = SeedGenConfig.get().settings();
            // Above detail 3 (more than 8 blocks per column) structures are turned off for this
            // section only; the trees and water-feature settings are kept.
            if (detailLevel > STRUCTURE_DETAIL_LIMIT && settings.structures()) {
                settings = new SeedGenConfig.Settings(false, settings.trees(), settings.waterFeatures());
            }
            // Structures are placed only in the overworld path. clear() keeps the previous
            // section's state on this reused per-thread cover from leaking into this one.
            if (settings.structures() && !floatingTerrain && !caveTerrain) structures.beginSection(originX, originZ, width * blocksPerColumn);
            else structures.clear();

            IDhApiBlockStateWrapper air = DhApi.Delayed.wrapperFactory.getAirBlockStateWrapper();
            IDhApiBlockStateWrapper water = blockWrapper(waterState);
            IDhApiBlockStateWrapper stone = blockWrapper(stoneState);
            int seaLevel = sampler.seaLevel();

            // Throws unless DH handed over its concrete FullDataSourceV2; the catch below logs
            // that failure.
            FullDataSourceV2 section = coreSection(dataSource);
            ColumnWriter column = writers.get();
            // With fast distant terrain the generation step depends on the detail level; otherwise
            // every section is marked as lit.
            column.beginSection(section,
                    fastDistantTerrain ? FastDistantTerrain.stepFor(detailLevel) : EDhApiWorldGenerationStep.LIGHT);
            // Nether path: the biome is sampled once per column at its corner block and selects
            // that column's palette.
            if (caveTerrain) {
                IDhApiBlockStateWrapper lava = blockWrapper(lavaState);
                IDhApiBlockStateWrapper bedrock = blockWrapper(bedrockState);
                IDhApiBlockStateWrapper basalt = blockWrapper(basaltState);
                IDhApiBlockStateWrapper fire = blockWrapper(fireState);
                IDhApiBlockStateWrapper brick = blockWrapper(netherBrickState);
                NetherColumns.Palette[] netherPaletteByBiome = netherPalettes();
                NetherColumns.Profile profile = netherProfiles.get();
                NetherFeatures.Cover netherCover = netherCovers.get();
                NetherGround netherGround = netherGrounds.get();
                NetherColumns.BlockWrapping netherWrapping = this::blockWrapper;
                for (int x = 0; x < width; x++) {
                    for (int z = 0; z < width; z++) {
                        int blockX = originX + x * blocksPerColumn;
                        int blockZ = originZ + z * blocksPerColumn;
                        NetherBiomes netherBiome = NetherBiomes.at(sampler, blockX, blockZ);
                        NetherColumns.build(column, sampler, profile, netherGround,
                                netherBiome, netherCover, netherWrapping, settings, seed,
                                blockX, blockZ, minY, maxY,
                                netherPaletteByBiome[netherBiome.ordinal()],
                                air, lava, bedrock, basalt, fire, brick);
                        // Each column is flushed to its (x, z) slot before the writer is reused
                        // for the next column.
                        column.flush(section, x, z);
                    }
                }
            } else if (floatingTerrain) {
                IDhApiBlockStateWrapper endStone = blockWrapper(endStoneState);
                IDhApiBlockStateWrapper obsidian = blockWrapper(obsidianState);
                IDhApiBiomeWrapper endBiome = biomeWrapper(this.endBiome);
                EndFeatures.Cover cover = endCovers.get();
                EndGround endGround = endGrounds.get();
                EndColumns.BlockWrapping wrapping = this::blockWrapper;
                // Checked once for the whole section. When it reports void, every column is
                // flushed without any spans added.
                boolean empty = EndColumns.sectionIsVoid(sampler, seed, originX, originZ,
                        width * blocksPerColumn, blocksPerColumn, endSpikes, endGround, settings.structures());
                for (int x = 0; x < width; x++) {
                    for (int z = 0; z < width; z++) {
                        if (!empty) EndColumns.build(column, sampler, seed, originX + x * blocksPerColumn,
                                originZ + z * blocksPerColumn, minY, maxY, endStone, obsidian, air, endBiome,
                                endSpikes, cover, wrapping, settings, endGround);
                        column.flush(section, x, z);
                    }
                }
            } else {
                // Overworld path: buildColumn writes ground, water, trees, structures and air for
                // each column.
                for (int x = 0; x < width; x++) {
                    for (int z = 0; z < width; z++) {
                        buildColumn(column, sampler, palette, canopy, ground, structures, structureBase,
                                originX + x * blocksPerColumn, originZ + z * blocksPerColumn, seaLevel,
                                blocksPerColumn, air, water, stone, settings);
                        column.flush(section, x, z);
                    }
                }
            }
            // Reached only when no column threw, so a failed section is never handed to DH.
            resultConsumer.accept(dataSource);
            recordSection(width * width, System.nanoTime() - startedAt);
        } catch (Throwable t) {
            SeedRenderer.LOGGER.error("Seed Renderer failed generating LOD at chunk [{}, {}] detail {}", chunkPosMinX, chunkPosMinZ, detailLevel, t);
            throw t;
        } finally {
            IN_FLIGHT.decrementAndGet();
        }
    }

    /**
     * Returns the cached array when one exists; otherwise builds it once from wrapped block
     * states.
     */
    private NetherColumns.Palette[] netherPalettes() {
        NetherColumns.Palette[] cached = netherPalettes;
        if (cached != null) return cached;
        IDhApiBlockStateWrapper netherrack = blockWrapper(netherrackState);
        IDhApiBlockStateWrapper soulSoil = blockWrapper(soulSoilState);
        IDhApiBlockStateWrapper basalt = blockWrapper(basaltState);
        IDhApiBlockStateWrapper blackstone = blockWrapper(blackstoneState);
        IDhApiBlockStateWrapper crimson = blockWrapper(crimsonNyliumState);
        IDhApiBlockStateWrapper warped = blockWrapper(warpedNyliumState);
        // Indexed by NetherBiomes ordinal. Every constant that NetherBiomes.at can return needs an
        // entry here, or generate passes a null palette.
        NetherColumns.Palette[] built = new NetherColumns.Palette[NetherBiomes.values().length];
        // Arguments are floor, ceiling, filler. Wastes uses netherrack for all three; basalt
        // deltas use basalt floor and ceiling over blackstone filler.
        built[NetherBiomes.WASTES.ordinal()] =
                palette(netherrack, netherrack, netherrack, NetherBiomes.WASTES);
        built[NetherBiomes.SOUL_SAND_VALLEY.ordinal()] =
                palette(soulSoil, soulSoil, netherrack, NetherBiomes.SOUL_SAND_VALLEY);
        built[NetherBiomes.CRIMSON_FOREST.ordinal()] =
                palette(crimson, netherrack, netherrack, NetherBiomes.CRIMSON_FOREST);
        built[NetherBiomes.WARPED_FOREST.ordinal()] =
                palette(warped, netherrack, netherrack, NetherBiomes.WARPED_FOREST);
        built[NetherBiomes.BASALT_DELTAS.ordinal()] =
                palette(basalt, basalt, blackstone, NetherBiomes.BASALT_DELTAS);
        netherPalettes = built;
        return built;
    }

    /**
     * Pairs the three block wrappers with the wrapped biome holder that netherBiomesOf stored for
     * this biome.
     */
    private NetherColumns.Palette palette(IDhApiBlockStateWrapper floor, IDhApiBlockStateWrapper ceiling,
                                          IDhApiBlockStateWrapper filler, NetherBiomes biome) {
        return new NetherColumns.Palette(floor, ceiling, filler, biomeWrapper(netherBiomes.get(biome)));
    }

    // The column writer works on DH's concrete data source type.
    private static FullDataSourceV2 coreSection(IDhApiFullDataSource dataSource) {
        if (dataSource instanceof FullDataSourceV2 section) return section;
        throw new IllegalStateException("Seed Renderer expected a FullDataSourceV2 from Distant Horizons but got " + dataSource.getClass().getName());
    }

    /**
     * Writes one overworld column from the bottom up. Every add starts at the current top, so
     * spans stay contiguous: ground, then kelp, water, trees, ice and structures, then air to the
     * world top. Heights inside are DH heights, world y minus minY.
     */
    private void buildColumn(ColumnWriter column, SeedColumnSampler sampler, SurfaceBlocks palette, TreeCover.Canopy canopy, AnchorGround ground, StructureCover structures, int[] structureBase, int worldX, int worldZ, int seaLevel, int stride, IDhApiBlockStateWrapper air, IDhApiBlockStateWrapper water, IDhApiBlockStateWrapper stone, SeedGenConfig.Settings settings) {
        // Only columns chosen by ColumnProfile pay for the timestamps; the others record nothing.
        boolean timing = ColumnProfile.sampleThisColumn();
        long phaseStart = timing ? System.nanoTime() : 0L;
        // Clamped so there is room for the surface block and at least one block above it. With
        // minY -64 and maxY 320 the surface lies in [-64, 318].
        int surfaceY = Mth.clamp(sampler.surfaceHeight(worldX, worldZ, SampleQuality.STANDARD, stride), minY, maxY - 2);
        long afterSurface = timing ? System.nanoTime() : 0L;
        // The biome is read at the sea surface for submerged columns, so ocean floors take the
        // water's biome.
        Holder<Biome> biome = sampler.biome(worldX, Math.max(surfaceY, seaLevel), worldZ);
        long afterBiome = timing ? System.nanoTime() : 0L;
        SurfaceBlocks.Surface blocks = palette.surfaceFor(biome);
        IDhApiBiomeWrapper biomeWrapper = biomeWrapper(biome);

        // Converts to DH heights. For minY -64, surface 70 and sea level 63: surfaceDh 134,
        // seaLevelDh 127, worldHeight 384.
        int surfaceDh = surfaceY - minY;
        int seaLevelDh = seaLevel - minY;
        int worldHeight = maxY - minY;
        // The anchor ground is only used when columns are narrower than a noise cell.
        TreeCover.Ground treeGround = stride < sampler.cellWidth() ? ground : null;

        // Banded surfaces replace the stone, filler and surface spans with clay bands up to and
        // including the surface block.
        if (blocks.bandedAt(surfaceY)) {
            addClayBands(column, sampler, worldX, worldZ, surfaceY, surfaceDh, stone, biomeWrapper);
        } else {
            // Near the bottom of the world, for example surfaceDh 2, fillerBottom is 0 and no
            // stone span is written.
            int fillerBottom = Math.max(0, surfaceDh - FILLER_DEPTH);
            if (fillerBottom > 0) {
                column.add(0, fillerBottom, stone, biomeWrapper, BURIED_LIGHT);
            }

            if (surfaceDh > fillerBottom) {
                column.add(fillerBottom, surfaceDh, blockWrapper(blocks.fillerAt(surfaceY)), biomeWrapper, BURIED_LIGHT);
            }

            // Surface block: full sky light on dry land, dimmed by depth under water.
            column.add(surfaceDh, surfaceDh + 1, blockWrapper(blocks.surfaceAt(surfaceY)), biomeWrapper, surfaceDh + 1 < seaLevelDh ? skyLightUnderWater(seaLevelDh - surfaceDh - 1) : SKY_LIGHT);
        }

        // Standing structure spans above the ground and any trees.
        TreeTemplate.Column standing = structures.isEmpty() ? null : structures.coverAt(worldX, worldZ, structureBase);
        // Next free DH height. Every branch below advances it and never moves it down.
        int top = surfaceDh + 1;
        int waterTop = seaLevelDh;
        // The column is under water: the surface block's top lies below the sea surface.
        if (top < waterTop) {
            if (settings.waterFeatures() && blocks.kelpMaxHeight() > 0) {
                int kelp = TreeCover.kelpHeight(seed, worldX, worldZ, blocks.kelpMaxHeight());
                if (kelp > 0) {
                    // Kelp stops at least one block below the water top. With top 100, height 40
                    // and waterTop 127, kelpTop is 126.
                    int kelpTop = Math.min(waterTop - 1, top + kelp);
                    if (kelpTop > top) {
                        // Lit for the depth of the kelp's top; here 127 - 126 = 1 gives light 14.
                        column.add(top, kelpTop, blockWrapper(kelpState), biomeWrapper, skyLightUnderWater(waterTop - kelpTop));
                        top = kelpTop;
                    }
                }
            }
            // Trees may stand in water shallow enough for the biome; they are seeded at the water surface.
            boolean treeInWater = settings.trees() && blocks.maxFeatureWaterDepth() > 0 && seaLevelDh - surfaceDh <= blocks.maxFeatureWaterDepth() && TreeCover.sample(seed, worldX, worldZ, waterTop, blocks.trees(), treeGround, canopy);
            // A captured tree's lowest span ends the open water below it.
            int keelBottom = treeInWater && canopy.template != null ? Math.max(top, canopy.templateBase + canopy.template.spans()[0].bottom()) : waterTop;
            // A structure on the seabed ends it below its lowest span as well.
            int sunkBottom = standing == null ? waterTop : Math.max(top, structureBase[0] + standing.spans()[0].bottom());
            // Open water stops at whichever starts lower, the tree or the structure.
            keelBottom = Math.min(keelBottom, sunkBottom);
            // Ice sheet on the water: near icebergs, or by the biome's frozen chance.
            boolean icebergSheet = settings.waterFeatures() && blocks.frozenChance() > 0 && TreeCover.nearIceberg(seed, worldX, worldZ, blocks.trees());
            // && binds tighter than ||, so this is icebergSheet or (water features on and
            // TreeCover.frozen passes).
            boolean sheeted = icebergSheet || settings.waterFeatures() && TreeCover.frozen(seed, worldX, worldZ, blocks.frozenChance());
            // A sheeted column keeps its top water block free for the ice written below.
            int openWaterTop = Math.min(keelBottom, sheeted ? waterTop - 1 : waterTop);
            addWater(column, top, openWaterTop, water, biomeWrapper, waterTop);
            // Guards top against moving down if openWaterTop ends below it.
            top = Math.max(top, openWaterTop);
            // Passes the water so gaps inside the tree below the water top become water instead of
            // air.
            if (treeInWater) top = addTrees(column, canopy, top, worldHeight, biomeWrapper, air, blocks.snowCapped(), water, waterTop);
            // Its gaps under the water top are water; the water and ice above it follow below.
            if (sunkBottom < waterTop) top = addStructure(column, standing, structureBase[0], top, worldHeight, biomeWrapper, air, water, waterTop);
            // Fills water up to one below the surface, then one ice block ending at the water top.
            // Because top < waterTop, the ice occupies waterTop - 1.
            if (sheeted && top < waterTop) {
                addWater(column, top, waterTop - 1, water, biomeWrapper, waterTop);
                column.add(Math.max(top, waterTop - 1), waterTop, blockWrapper(iceState), biomeWrapper);
                top = waterTop;
            } else if (top < waterTop) {
                addWater(column, top, waterTop, water, biomeWrapper, waterTop);
                top = waterTop;
            }
        } else if (settings.trees() && surfaceY >= blocks.minTreeY() && TreeCover.sample(seed, worldX, worldZ, top, blocks.trees(), treeGround, canopy)) {
            top = addTrees(column, canopy, top, worldHeight, biomeWrapper, air, blocks.snowCapped());
        }

        // A structure drawn in the water above ends at or below top, so this writes nothing more of it.
        if (standing != null) {
            // For a dry column this writes the whole structure over the ground and any trees.
            top = addStructure(column, standing, structureBase[0], top, worldHeight, biomeWrapper, air, water, waterTop);
        }

        // Nothing is added once the column already reaches the world top.
        if (top < worldHeight) {
            // Air up to the top of the world.
            column.add(top, worldHeight, air, biomeWrapper);
        }
        // Records three phases: surface height, biome lookup, and everything after.
        if (timing) {
            long done = System.nanoTime();
            ColumnProfile.record(afterSurface - phaseStart, afterBiome - afterSurface, done - afterBiome);
        }
    }

    // Writes water whose sky light fades with depth, in WATER_LIGHT_BAND-deep spans;
    // water more than 15 blocks below the surface is written dark.
    private static void addWater(ColumnWriter column, int bottom, int topExclusive, IDhApiBlockStateWrapper water, IDhApiBiomeWrapper biome, int waterSurfaceTop) {
        // An empty or inverted range writes nothing.
        if (topExclusive <= bottom) {
            return;
        }
        // With surface top 127, bottom 100 and top 127: litBottom 112, so [100, 112) is dark.
        // Bands follow: [112, 116) light 4, [116, 120) 8, [120, 124) 12, [124, 127) 15. Each
        // band's light is taken at its own top.
        int litBottom = Mth.clamp(waterSurfaceTop - SKY_LIGHT, bottom, topExclusive);
        if (litBottom > bottom) {
            column.add(bottom, litBottom, water, biome, BURIED_LIGHT);
        }
        for (int spanBottom = litBottom; spanBottom < topExclusive; ) {
            int spanTop = Math.min(topExclusive, spanBottom + WATER_LIGHT_BAND);
            column.add(spanBottom, spanTop, water, biome, skyLightUnderWater(waterSurfaceTop - spanTop));
            spanBottom = spanTop;
        }
    }

    /**
     * Negative depths clamp to full light; depths of 15 or more give 0.
     */
    private static int skyLightUnderWater(int depth) {
        return Mth.clamp(SKY_LIGHT - depth, 0, SKY_LIGHT);
    }

    // Clay bands from BAND_DEPTH below the surface up to it, merged into runs of equal
    // state; stone below.
    private void addClayBands(ColumnWriter column, SeedColumnSampler sampler, int worldX, int worldZ, int surfaceY, int surfaceDh, IDhApiBlockStateWrapper stone, IDhApiBiomeWrapper biome) {
        int bandBottomDh = Math.max(0, surfaceDh - BAND_DEPTH);
        if (bandBottomDh > 0) {
            column.add(0, bandBottomDh, stone, biome, BURIED_LIGHT);
        }
        int runStart = bandBottomDh;
        BlockState runState = sampler.clayBand(worldX, minY + bandBottomDh, worldZ);
        for (int dh = bandBottomDh + 1; dh <= surfaceDh; dh++) {
            BlockState here = sampler.clayBand(worldX, minY + dh, worldZ);
            if (here != runState) {
                column.add(runStart, dh, blockWrapper(runState), biome, BURIED_LIGHT);
                runStart = dh;
                runState = here;
            }
        }
        // The last run always reaches surfaceDh + 1, so the surface block itself is banded.
        column.add(runStart, surfaceDh + 1, blockWrapper(runState), biome);
    }

    // Writes a structure's spans above top, with water in the gaps below the water top and
    // air in the others, and returns the new top.
    private int addStructure(ColumnWriter column, TreeTemplate.Column standing, int base, int top, int worldHeight, IDhApiBiomeWrapper biome, IDhApiBlockStateWrapper air, IDhApiBlockStateWrapper water, int waterTop) {
        int cursor = top;
        for (TreeTemplate.Span span : standing.spans()) {
            int bottom = base + span.bottom();
            int spanTop = Math.min(worldHeight - 1, base + span.top());
            if (spanTop <= cursor) {
                continue;
            }
            int submerged = Math.min(bottom, waterTop);
            if (submerged > cursor) {
                addWater(column, cursor, submerged, water, biome, waterTop);
                cursor = submerged;
            }
            if (bottom > cursor) {
                column.add(cursor, bottom, air, biome);
                cursor = bottom;
            }
            column.add(cursor, spanTop, blockWrapper(span.state()), biome);
            cursor = spanTop;
        }
        return cursor;
    }

    // Writes a captured tree template; gaps below the fluid top are filled with the fluid,
    // the rest with air.
    private int addCapturedTree(ColumnWriter column, TreeCover.Canopy canopy, int top, int worldHeight, IDhApiBiomeWrapper biome, IDhApiBlockStateWrapper air, boolean snowCapped, IDhApiBlockStateWrapper fluid, int fluidTop) {
        int cursor = top;
        for (TreeTemplate.Span span : canopy.template.spans()) {
            int bottom = canopy.templateBase + span.bottom();
            int spanTop = Math.min(worldHeight - 1, canopy.templateBase + span.top());
            if (spanTop <= cursor) {
                continue;
            }
            if (bottom > cursor) {
                int submerged = Math.min(bottom, fluidTop);
                if (fluid != null && submerged > cursor) {
                    addWater(column, cursor, submerged, fluid, biome, fluidTop);
                    cursor = submerged;
                }
                if (bottom > cursor) {
                    column.add(cursor, bottom, air, biome);
                    cursor = bottom;
                }
            }
            column.add(cursor, spanTop, blockWrapper(span.state()), biome);
            cursor = spanTop;
        }
        if (snowCapped && cursor > top && cursor + 1 < worldHeight) {
            column.add(cursor, cursor + 1, blockWrapper(snowState), biome);
            cursor++;
        }
        return cursor;
    }

    /**
     * Dry-land form: no fluid, so any gap in a captured tree becomes air.
     */
    private int addTrees(ColumnWriter column, TreeCover.Canopy canopy, int top, int worldHeight, IDhApiBiomeWrapper biome, IDhApiBlockStateWrapper air, boolean snowCapped) {
        return addTrees(column, canopy, top, worldHeight, biome, air, snowCapped, null, top);
    }

    /**
     * Uses the captured template when TreeCover.sample set one. Otherwise it draws a procedural
     * tree: trunk, air gap, leaves, optional snow; fluid is not used there. Example: top 135,
     * trunkTop 140, leafBottom 138, leafTop 143 give trunk [135, 140), leaves [140, 143) and snow
     * [143, 144), returning 144.
     */
    private int addTrees(ColumnWriter column, TreeCover.Canopy canopy, int top, int worldHeight, IDhApiBiomeWrapper biome, IDhApiBlockStateWrapper air, boolean snowCapped, IDhApiBlockStateWrapper fluid, int fluidTop) {
        if (canopy.template != null) {
            return addCapturedTree(column, canopy, top, worldHeight, biome, air, snowCapped, fluid, fluidTop);
        }
        // Capped two below the world top, leaving room for the snow block.
        int leafTop = Math.min(canopy.leafTop, worldHeight - 2);
        // Returns top unchanged, writing nothing, when the crown would not rise above it.
        if (leafTop <= top) {
            return top;
        }
        TreeSpecies species = canopy.species;

        int cursor = top;
        if (canopy.trunk) {
            int trunkTop = Math.min(canopy.trunkTop, leafTop);
            if (trunkTop > cursor) {
                column.add(cursor, trunkTop, blockWrapper(species.log()), biome);
                cursor = trunkTop;
            }
        }
        // Keep at least one leaf block at the crown tip.
        int leafBottom = Math.max(cursor, Math.min(canopy.leafBottom, leafTop - 1));
        if (leafBottom > cursor) {
            column.add(cursor, leafBottom, air, biome);
            cursor = leafBottom;
        }
        column.add(cursor, leafTop, blockWrapper(species.leaves()), biome);

        if (snowCapped && leafTop + 1 < worldHeight) {
            column.add(leafTop, leafTop + 1, blockWrapper(snowState), biome);
            return leafTop + 1;
        }
        return leafTop;
    }

    /**
     * One wrapper per block state for the generator's lifetime. computeIfAbsent on the concurrent
     * map makes racing threads share one wrapper.
     */
    private IDhApiBlockStateWrapper blockWrapper(BlockState state) {
        return blockWrappers.computeIfAbsent(state, key -> DhApi.Delayed.wrapperFactory.getBlockStateWrapper(new Object[]{key}, this.levelWrapper));
    }

    private IDhApiBiomeWrapper biomeWrapper(Holder<Biome> biome) {
        return biomeWrappers.computeIfAbsent(biome, key -> DhApi.Delayed.wrapperFactory.getBiomeWrapper(new Object[]{key}, this.levelWrapper));
    }

    // Request statistics: unique and repeated positions, and requests per detail level.
    private static final LongOpenHashSet SEEN_POSITIONS = new LongOpenHashSet();
    /**
     * Counts keys that were already in SEEN_POSITIONS when recorded.
     */
    private static final AtomicLong REPEAT_REQUESTS = new AtomicLong();
    /**
     * One slot per detail level 0 to 31; requests at other levels are not counted.
     */
    private static final AtomicLongArray PER_DETAIL = new AtomicLongArray(32);

    /**
     * Packs detail level, posX and posZ into one long by XOR: detail shifted 56 bits, posX shifted
     * 28, and posZ masked to its low 28 bits.
     */
    private static void recordRequest(int posX, int posZ, byte detailLevel) {
        if (detailLevel >= 0 && detailLevel < PER_DETAIL.length()) PER_DETAIL.incrementAndGet(detailLevel);
        long key = ((long) detailLevel << 56) ^ ((long) posX << 28) ^ (posZ & 0xFFFFFFFL);
        // The fastutil set is not thread-safe, so every worker locks it while adding.
        synchronized (SEEN_POSITIONS) {
            if (!SEEN_POSITIONS.add(key)) REPEAT_REQUESTS.incrementAndGet();
        }
    }

    /**
     * Adds this section's columns and time. Only the call whose section count reaches a multiple
     * of 250 builds and logs the report.
     */
    private static void recordSection(int columns, long nanos) {
        TOTAL_COLUMNS.addAndGet(columns);
        TOTAL_NANOS.addAndGet(nanos);
        if (TOTAL_SECTIONS.incrementAndGet() % REPORT_EVERY_SECTIONS != 0) {
            return;
        }
        long done = TOTAL_COLUMNS.get();
        StringBuilder detail = new StringBuilder();
        for (int level = 0; level < PER_DETAIL.length(); level++) {
            long count = PER_DETAIL.get(level);
            if (count > 0) detail.append(' ').append(level).append(':').append(count);
        }
        // The wall time runs from the first section's start; the floor of 1 ns prevents division
        // by zero.
        long wallNanos = Math.max(1L, System.nanoTime() - FIRST_SECTION_AT.get());
        // Total worker time over wall time.
        double effectiveThreads = (double) TOTAL_NANOS.get() / wallNanos;
        // Sections completed per wall-clock second since the first section started.
        double sectionsPerSecond = TOTAL_SECTIONS.get() / (wallNanos / 1e9);
        SeedRenderer.LOGGER.info("[dhstats] {} sections, {} us/col | {} sections/s, {} effective threads (peak {} in flight) | unique {} repeats {} | dbSkip {}/{} | {} |{}",
                TOTAL_SECTIONS.get(),
                String.format(Locale.ROOT, "%.2f", TOTAL_NANOS.get() / 1000.0 / done),
                String.format(Locale.ROOT, "%.1f", sectionsPerSecond),
                String.format(Locale.ROOT, "%.1f", effectiveThreads), PEAK_IN_FLIGHT.get(),
                SEEN_POSITIONS.size(), REPEAT_REQUESTS.get(),
                CompleteSectionCache.hits(), CompleteSectionCache.misses(),
                QueueDepthProbe.summary() + " | " + EndColumns.summary()
                + " | " + EndFeatures.summary() + " | " + NetherColumns.summary()
                + " | " + NetherFeatures.summary() + " | " + ColumnWriter.summary()
                + " | " + LodNoiseContext.islandCacheSummary() + " | " + DurableSaveGuard.summary()
                + " | " + QueueDepthProbe.threadUsage(),
                detail);
    }

    /**
     * Does nothing before DH starts generator tasks.
     */
    @Override
    public void preGeneratorTaskStart() {
    }

    @Override
    public void close() {
        // Clears both wrapper caches; the next blockWrapper or biomeWrapper call creates new
        // wrappers.
        blockWrappers.clear();
        biomeWrappers.clear();
    }
}
