package mobius.seedrenderer.mixin.dh;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import mobius.seedrenderer.dh.CompleteSectionCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers DH's "what is left to generate here" for sections already found complete, without the
 * database lookup DH would otherwise make.
 */
@Mixin(targets = "com.seibel.distanthorizons.core.file.fullDatafile.V2.GeneratedFullDataSourceProvider",
        remap = false)
public abstract class PositionsToRetrieveMixin {

    /** One provider serves one level, so each keeps its own cache. */
    @Unique
    private final CompleteSectionCache seedgen$completeSections = new CompleteSectionCache();

    @Inject(method = "getPositionsToRetrieve", at = @At("HEAD"), cancellable = true, remap = false)
    private void seedgen$answerFromCache(long pos, CallbackInfoReturnable<LongArrayList> info) {
        if (this.seedgen$completeSections.isComplete(pos)) {
            info.setReturnValue(new LongArrayList());
        }
    }

    // Not reached when the cache answered, since that returns from the head.
    @Inject(method = "getPositionsToRetrieve", at = @At("RETURN"), remap = false)
    private void seedgen$rememberComplete(long pos, CallbackInfoReturnable<LongArrayList> info) {
        this.seedgen$completeSections.record(pos, info.getReturnValue());
    }
}
