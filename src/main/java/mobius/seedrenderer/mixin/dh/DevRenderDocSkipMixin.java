/*
 * Patches a Distant Horizons class at load time so its startup hook returns immediately; naming
 * the target by string avoids any compile-time dependency on that class.
 */
package mobius.seedrenderer.mixin.dh;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.seibel.distanthorizons.common.commonMixins.MixinMainCommon", remap = false)
public class DevRenderDocSkipMixin {
    // Cancels Distant Horizons' main-start hook entirely, skipping its RenderDoc setup.
    @Inject(method = "onMainStart", at = @At("HEAD"), cancellable = true, remap = false)
    private static void seedgen$skipRenderDoc(CallbackInfo info) {
        // Since the injection is at HEAD and the hook returns void, cancelling skips the whole
        // body with no return value to supply.
        info.cancel();
    }
}
