package mobius.seedrenderer.mixin.dh;

import java.util.concurrent.ConcurrentHashMap;

import mobius.seedrenderer.dh.QueueDepthProbe;
import mobius.seedrenderer.dh.ThroughputLimits;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets DH's world-gen queue keep more tasks in progress per thread, as the throughput preset
 * asks, and reports the queue's depth each time the queue asks whether it is busy.
 */
@Mixin(targets = "com.seibel.distanthorizons.core.generation.WorldGenerationQueue", remap = false)
public abstract class WorldGenerationQueueMixin {

    @Shadow
    @Final
    private ConcurrentHashMap<Long, ?> waitingTasks;

    @Shadow
    @Final
    private ConcurrentHashMap<Long, ?> inProgressGenTasksByLodPos;

    @Inject(method = "isGeneratorBusy", at = @At("HEAD"), remap = false)
    private void seedgen$observeQueue(CallbackInfoReturnable<Boolean> info) {
        QueueDepthProbe.observeQueue(this.waitingTasks.size(), this.inProgressGenTasksByLodPos.size());
    }

    // DH counts itself busy once more tasks are in progress than max(threads, 1).
    @Redirect(method = "isGeneratorBusy",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;max(II)I"), remap = false)
    private int seedgen$tasksInProgress(int threads, int atLeast) {
        return ThroughputLimits.tasksInProgress(Math.max(threads, atLeast));
    }
}
