// Stand-in for Minecraft's RandomState: a generator's noise, seeded from the world seed.
package net.minecraft.world.level.levelgen;

import java.util.HashMap;
import java.util.Map;

/** The seeded router and surface system of one level. */
public final class RandomState {
    private final NoiseRouter router;
    private final SurfaceSystem surfaceSystem;

    private RandomState(NoiseRouter router, SurfaceSystem surfaceSystem) {
        this.router = router;
        this.surfaceSystem = surfaceSystem;
    }

    /** Seeds every seeded node of the settings' router; equal nodes get one seeded instance, so they stay shared. */
    public static RandomState create(NoiseGeneratorSettings settings, long seed) {
        Map<DensityFunction, DensityFunction> seeded = new HashMap<>();
        NoiseRouter router = settings.noiseRouter().mapAll(function -> seeded.computeIfAbsent(function,
                f -> f instanceof DensityFunctions.Seeded node ? node.seeded(seed) : f));
        return new RandomState(router, new SurfaceSystem(seed));
    }

    public NoiseRouter router() {
        return router;
    }

    public SurfaceSystem surfaceSystem() {
        return surfaceSystem;
    }
}
