// Stand-in for Minecraft's MinecraftServer: a world for one seed, its registries and its levels (made on first use).
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.OverworldBiomeSource;
import net.minecraft.world.level.biome.TheEndBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouterData;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * A server for one world seed. The variant picks the overworld: {@code "vanilla"}; {@code "foreign-biome"}
 * (its biome source also offers {@code othermod:glowing_marsh}); {@code "foreign-block"} (its terrain is made
 * of {@code othermod:slate}); {@code "flat"} (a superflat, non-noise generator); {@code "unreadable"} (a mod's
 * generator that keeps its seeded noise to itself). Besides the overworld, the
 * Nether and the End, {@code othermod:caverns} is a modded dimension with a ceiling.
 */
public class MinecraftServer {
    public static final ResourceKey<Level> CAVERNS =
            ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("othermod", "caverns"));

    private final long seed;
    private final boolean dedicatedServer;
    private final String variant;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Registry<Biome> biomes = new Registry<>(Registries.BIOME);
    private final Registry<DensityFunction> densityFunctions = new Registry<>(Registries.DENSITY_FUNCTION);
    private final Registry<NoiseGeneratorSettings> noiseSettings = new Registry<>(Registries.NOISE_SETTINGS);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Holder<Biome> foreignBiome;
    private volatile boolean halted;

    public MinecraftServer(long seed, boolean dedicatedServer, String variant) {
        if (!List.of("vanilla", "foreign-biome", "foreign-block", "flat", "unreadable").contains(variant)) {
            throw new IllegalArgumentException("Unknown world variant: " + variant);
        }
        this.seed = seed;
        this.dedicatedServer = dedicatedServer;
        this.variant = variant;
        for (ResourceKey<Biome> key : Biomes.all()) {
            biomes.register(key, biomeFor(key.identifier().getPath()));
        }
        foreignBiome = variant.equals("foreign-biome")
                ? biomes.register(Identifier.fromNamespaceAndPath("othermod", "glowing_marsh"), new Biome(0.9F))
                : null;
        NoiseRouterData.bootstrap(densityFunctions);
        BlockState stone = variant.equals("foreign-block") ? moddedSlate().defaultBlockState() : Blocks.STONE.defaultBlockState();
        noiseSettings.register(Identifier.withDefaultNamespace("overworld"), new NoiseGeneratorSettings(
                new NoiseSettings(-64, 384, 1, 2), stone, Blocks.WATER.defaultBlockState(),
                NoiseRouterData.overworld(densityFunctions), surface(false),
                List.of(Climate.parameters(0, 0, 0.2F, 0, 0, 0, 0)), 63));
        noiseSettings.register(Identifier.withDefaultNamespace("nether"), new NoiseGeneratorSettings(
                new NoiseSettings(0, 128, 1, 2), Blocks.NETHERRACK.defaultBlockState(), Blocks.LAVA.defaultBlockState(),
                NoiseRouterData.nether(), surface(true), List.of(), 32));
        // End noise here is 256 blocks tall; Minecraft's End noise settings cover only 128 blocks
        // from y 0, though its End dimension type is 256 tall.
        noiseSettings.register(Identifier.withDefaultNamespace("end"), new NoiseGeneratorSettings(
                new NoiseSettings(0, 256, 2, 1), Blocks.END_STONE.defaultBlockState(), Blocks.AIR.defaultBlockState(),
                NoiseRouterData.end(densityFunctions), state(Blocks.END_STONE),
                List.of(), 0));
        registryAccess.add(biomes).add(densityFunctions).add(noiseSettings);
    }

    /** The modded block of the foreign-block variant, registered once per process. */
    private static Block moddedSlate() {
        Identifier id = Identifier.fromNamespaceAndPath("othermod", "slate");
        synchronized (BuiltInRegistries.BLOCK) {
            Block existing = BuiltInRegistries.BLOCK.getValue(id);
            return existing != null ? existing : Block.register(id, new Block());
        }
    }

    /** Rough climate per vanilla biome: names of cold places are cold, of dry hot places hot. */
    private static Biome biomeFor(String path) {
        // Temperatures here come from words in the path; in Minecraft each biome carries its own
        // value, so jagged_peaks, for one, is -0.7 there rather than -0.5.
        return new Biome(path.matches(".*(frozen|snowy|ice|jagged|grove).*") ? -0.5F
                : path.matches(".*(desert|badlands|savanna|nether|soul|crimson|warped|basalt).*") ? 2.0F : 0.8F);
    }

    /** Surface blocks by biome; the compat check reads the blocks' names from it. */
    private static SurfaceRules.RuleSource surface(boolean nether) {
        return nether ? SurfaceRules.sequence(state(Blocks.BEDROCK),
                SurfaceRules.ifBiome(state(Blocks.SOUL_SAND), Biomes.SOUL_SAND_VALLEY),
                SurfaceRules.ifBiome(state(Blocks.CRIMSON_NYLIUM), Biomes.CRIMSON_FOREST),
                SurfaceRules.ifBiome(state(Blocks.WARPED_NYLIUM), Biomes.WARPED_FOREST),
                SurfaceRules.ifBiome(state(Blocks.BASALT), Biomes.BASALT_DELTAS), state(Blocks.NETHERRACK))
                : SurfaceRules.sequence(SurfaceRules.ifBiome(state(Blocks.SAND), Biomes.DESERT, Biomes.BEACH),
                SurfaceRules.ifBiome(state(Blocks.RED_SAND), Biomes.BADLANDS, Biomes.ERODED_BADLANDS),
                SurfaceRules.ifBiome(state(Blocks.MYCELIUM), Biomes.MUSHROOM_FIELDS),
                SurfaceRules.ifBiome(state(Blocks.SNOW_BLOCK), Biomes.SNOWY_SLOPES, Biomes.FROZEN_PEAKS),
                state(Blocks.GRASS_BLOCK), state(Blocks.DIRT), state(Blocks.GRAVEL));
    }

    private static SurfaceRules.RuleSource state(Block block) {
        return SurfaceRules.state(block.defaultBlockState());
    }

    private BiomeSource netherBiomes() {
        return new MultiNoiseBiomeSource(List.of(
                Map.entry(Climate.parameters(0, 0, 0, 0, 0, 0, 0), biomes.getOrThrow(Biomes.NETHER_WASTES)),
                Map.entry(Climate.parameters(0, -0.5F, 0, 0, 0, 0, 0), biomes.getOrThrow(Biomes.SOUL_SAND_VALLEY)),
                Map.entry(Climate.parameters(0.4F, 0, 0, 0, 0, 0, 0), biomes.getOrThrow(Biomes.CRIMSON_FOREST)),
                Map.entry(Climate.parameters(0, 0.5F, 0, 0, 0, 0, 0.375F), biomes.getOrThrow(Biomes.WARPED_FOREST)),
                Map.entry(Climate.parameters(-0.5F, 0, 0, 0, 0, 0, 0.175F), biomes.getOrThrow(Biomes.BASALT_DELTAS))));
    }

    private ChunkGenerator generatorFor(ResourceKey<Level> dimension) {
        if (dimension.equals(Level.OVERWORLD)) {
            if (variant.equals("flat")) {
                return new FlatLevelSource(new FixedBiomeSource(biomes.getOrThrow(Biomes.PLAINS)),
                        List.of(Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                                Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()), -64);
            }
            return new NoiseBasedChunkGenerator(new OverworldBiomeSource(biomes, foreignBiome),
                    noiseSettings.get(Identifier.withDefaultNamespace("overworld")).orElseThrow());
        }
        if (dimension.equals(Level.END)) {
            return new NoiseBasedChunkGenerator(new TheEndBiomeSource(biomes),
                    noiseSettings.get(Identifier.withDefaultNamespace("end")).orElseThrow());
        }
        // The Nether, and the modded caverns, which reuse its generator.
        return new NoiseBasedChunkGenerator(netherBiomes(),
                noiseSettings.get(Identifier.withDefaultNamespace("nether")).orElseThrow());
    }

    private static DimensionType typeFor(ResourceKey<Level> dimension) {
        return dimension.equals(Level.OVERWORLD) ? new DimensionType(false, -64, 384)
                : dimension.equals(Level.END) ? new DimensionType(false, 0, 256)
                : new DimensionType(true, 0, 128);
    }

    /** The level for a dimension, made on first use; {@code null} for a dimension this world lacks. */
    public synchronized ServerLevel getLevel(ResourceKey<Level> dimension) {
        boolean known = dimension.equals(Level.OVERWORLD) || dimension.equals(Level.NETHER)
                || dimension.equals(Level.END) || dimension.equals(CAVERNS);
        if (!known) {
            return null;
        }
        return levels.computeIfAbsent(dimension,
                key -> new ServerLevel(this, key, typeFor(key), generatorFor(key), seed));
    }

    /** Whether the level's chunk source holds no seeded noise: the unreadable variant's overworld. */
    public boolean hidesNoise(ResourceKey<Level> dimension) {
        return variant.equals("unreadable") && dimension.equals(Level.OVERWORLD);
    }

    public ServerLevel overworld() {
        return getLevel(Level.OVERWORLD);
    }

    /** Asks the server to stop; the host checks {@link #isHalted()}. */
    public void halt(boolean waitForServer) {
        // waitForServer is ignored here; in Minecraft, halt(true) also joins the server thread
        // before returning.
        halted = true;
    }

    public boolean isHalted() {
        return halted;
    }

    public boolean isDedicatedServer() {
        return dedicatedServer;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
