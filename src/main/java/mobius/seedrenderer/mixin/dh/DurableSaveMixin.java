package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;

import mobius.seedrenderer.dh.DurableSaveGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets {@link DurableSaveGuard} see each section before DH merges it into the one it saved. */
@Mixin(value = FullDataSourceV2.class, remap = false)
public abstract class DurableSaveMixin {

    @Inject(method = "updateFromDataSource", at = @At("HEAD"), remap = false)
    private void seedgen$keepRealTerrain(FullDataSourceV2 incoming, CallbackInfoReturnable<Boolean> info) {
        // The mixin becomes part of FullDataSourceV2, so this is the saved section itself.
        DurableSaveGuard.protect((FullDataSourceV2) (Object) this, incoming);
    }
}
