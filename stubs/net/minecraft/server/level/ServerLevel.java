// Stand-in for Minecraft's ServerLevel: a dimension on the server, with its generator and seeded noise.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

/** A loaded dimension on the server. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final ServerChunkCache chunkSource;
    private final long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType,
                       ChunkGenerator generator, long seed) {
        this.server = server;
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.seed = seed;
        // A generator without noise settings still gets seeded (constant) noise, as every level has one.
        NoiseGeneratorSettings settings = generator instanceof NoiseBasedChunkGenerator noise
                ? noise.generatorSettings().value() : NoiseGeneratorSettings.dummy();
        // For the unreadable variant's overworld this stub hands the chunk source a null random
        // state; in Minecraft every level's chunk source has one.
        this.chunkSource = new ServerChunkCache(generator,
                server.hidesNoise(dimension) ? null : RandomState.create(settings, seed));
    }

    public long getSeed() {
        return seed;
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension.identifier() + "]";
    }
}
