package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.coreapi.DependencyInjection.OverrideInjector;
import com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector;

import java.util.HashMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Opens DH's per-level generator map, which has no unbind of its own, so SeedGen can take its
 * generator off a level when it stands aside.
 */
@Mixin(value = WorldGeneratorInjector.class, remap = false)
public interface WorldGeneratorInjectorAccessor {

    /** DH's own map, not a copy: SeedGen unbinds through the injector it holds. */
    @Accessor(value = "worldGeneratorByLevelWrapper", remap = false)
    HashMap<IDhApiLevelWrapper, OverrideInjector> seedgen$generatorsByLevel();
}
