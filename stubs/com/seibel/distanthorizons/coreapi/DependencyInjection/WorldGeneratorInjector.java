// Stand-in for Distant Horizons' WorldGeneratorInjector: world generator overrides per level.
package com.seibel.distanthorizons.coreapi.DependencyInjection;

import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

import java.util.HashMap;

/** One {@link OverrideInjector} per level holding its generators; there is no unbind here. */
public class WorldGeneratorInjector {

    public static final WorldGeneratorInjector INSTANCE = new WorldGeneratorInjector("com.seibel.distanthorizons");

    private final HashMap<IDhApiLevelWrapper, OverrideInjector> worldGeneratorByLevelWrapper = new HashMap<>();
    private final String corePackagePath;

    public WorldGeneratorInjector(final String newCorePackagePath) {
        this.corePackagePath = newCorePackagePath;
    }

    /** @throws IllegalStateException when the generator's priority is already taken for the level */
    public synchronized void bind(final IDhApiLevelWrapper levelForWorldGenerator,
            final IDhApiWorldGenerator worldGeneratorImplementation) throws NullPointerException, IllegalArgumentException {
        if (levelForWorldGenerator == null || worldGeneratorImplementation == null) {
            throw new NullPointerException("Both a level and a world generator are needed");
        }
        worldGeneratorByLevelWrapper.computeIfAbsent(levelForWorldGenerator, key -> new OverrideInjector(corePackagePath))
                .bind(IDhApiWorldGenerator.class, worldGeneratorImplementation);
    }

    /** @return the level's highest-priority generator, or null */
    public synchronized IDhApiWorldGenerator get(final IDhApiLevelWrapper levelForWorldGenerator) throws ClassCastException {
        final OverrideInjector injector = worldGeneratorByLevelWrapper.get(levelForWorldGenerator);
        return injector == null ? null : injector.get(IDhApiWorldGenerator.class);
    }
}
