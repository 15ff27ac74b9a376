package mobius.seedrenderer.mixin.dh;

import mobius.seedrenderer.dh.ThroughputLimits;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Lets DH queue more world-gen requests per thread, as the throughput preset asks. */
@Mixin(targets = "com.seibel.distanthorizons.core.file.fullDatafile.V2.GeneratedFullDataSourceProvider",
        remap = false)
public abstract class GeneratedFullDataSourceProviderMixin {

    // DH's MAX_WORLD_GEN_REQUESTS_PER_THREAD, which javac folds into the check as 20.
    @ModifyConstant(method = "canQueueRetrievalNow", constant = @Constant(intValue = 20), remap = false)
    private int seedgen$requestsQueuedPerThread(int dhBound) {
        return ThroughputLimits.queuedRequestsPerThread(dhBound);
    }
}
