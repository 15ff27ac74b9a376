// Stand-in for Minecraft's RandomState: a generator's noise, seeded from the world seed.
package net.minecraft.world.level.levelgen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.biome.Climate;

/** The seeded router and surface system of one level. */
public final class RandomState {
    private final NoiseRouter router;
    private final SurfaceSystem surfaceSystem;
    private final Climate.Sampler sampler;

    private RandomState(NoiseRouter router, SurfaceSystem surfaceSystem, Climate.Sampler sampler) {
        this.router = router;
        this.surfaceSystem = surfaceSystem;
        this.sampler = sampler;
    }

    /** Seeds every seeded node of the settings' router; equal nodes get one seeded instance, so they stay shared. */
    public static RandomState create(NoiseGeneratorSettings settings, long seed) {
        Map<DensityFunction, DensityFunction> seeded = new HashMap<>();
        NoiseRouter router = settings.noiseRouter().mapAll(function -> seeded.computeIfAbsent(function,
                f -> f instanceof DensityFunctions.Seeded node ? node.seeded(seed) : f));
        Climate.Sampler sampler = new Climate.Sampler(router.temperature(), router.vegetation(), router.continents(),
                router.erosion(), router.depth(), router.ridges(), settings.spawnTarget());
        return new RandomState(router, new SurfaceSystem(seed), sampler);
    }

    public NoiseRouter router() {
        return router;
    }

    public SurfaceSystem surfaceSystem() {
        return surfaceSystem;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
