// Stand-in for Distant Horizons' IDhApiWorldGenerator: the members Seed Renderer implements and DH calls.
package com.seibel.distanthorizons.api.interfaces.override.worldGenerator;

import com.seibel.distanthorizons.api.enums.EDhApiDetailLevel;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.interfaces.override.IDhApiOverrideable;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;

import java.io.Closeable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/** A generator DH asks for terrain; with return type API_DATA_SOURCES DH calls {@link #generateLod}. */
public interface IDhApiWorldGenerator extends Closeable, IDhApiOverrideable {

    /** Called on the queue thread before each batch of tasks starts. */
    void preGeneratorTaskStart();

    @Override
    void close();

    default byte getSmallestDataDetailLevel() {
        return EDhApiDetailLevel.BLOCK.detailLevel;
    }

    default byte getLargestDataDetailLevel() {
        return 0;
    }

    default boolean runApiValidation() {
        return true;
    }

    /** Fills {@code pooledFullDataSource}, whose columns each cover 2^detailLevel blocks. */
    default CompletableFuture<Void> generateLod(int chunkPosMinX, int chunkPosMinZ, int lodPosX, int lodPosZ,
            byte detailLevel, IDhApiFullDataSource pooledFullDataSource, EDhApiDistantGeneratorMode generatorMode,
            ExecutorService worldGeneratorThreadPool, Consumer<IDhApiFullDataSource> resultConsumer) {
        throw new UnsupportedOperationException("generateLod is not implemented by " + getClass().getName());
    }

    default EDhApiWorldGeneratorReturnType getReturnType() {
        return EDhApiWorldGeneratorReturnType.VANILLA_CHUNKS;
    }
}
