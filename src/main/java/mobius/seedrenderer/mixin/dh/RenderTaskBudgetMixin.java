package mobius.seedrenderer.mixin.dh;

import mobius.seedrenderer.dh.ThroughputLimits;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Gives DH's render-thread tasks, the GPU uploads of new terrain among them, the per-frame time
 * the throughput preset asks for.
 */
@Mixin(targets = "com.seibel.distanthorizons.core.render.glObject.GLProxy", remap = false)
public abstract class RenderTaskBudgetMixin {

    // DH drains its render-thread queue for at most 4 ms per call.
    @ModifyConstant(method = "runRenderThreadTasks", constant = @Constant(longValue = 4_000_000L), remap = false)
    private long seedgen$renderTaskBudget(long dhBudgetNanos) {
        return ThroughputLimits.renderTaskBudgetNanos(dhBudgetNanos);
    }
}
