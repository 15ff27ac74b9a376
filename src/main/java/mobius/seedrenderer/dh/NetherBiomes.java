package mobius.seedrenderer.dh;

import mobius.seedrenderer.sample.SeedColumnSampler;

/**
 * The Nether's five biomes, picked per column from the sampled temperature and humidity.
 *
 * <p>The pick is the closest biome by squared distance plus its squared offset; ties keep the
 * earlier entry.
 */
public enum NetherBiomes {
    /** Fallback, temperature 0.0, humidity 0.0. */
    WASTES(0.0, 0.0, 0.0),
    /** Temperature 0.0, humidity -0.5. */
    SOUL_SAND_VALLEY(0.0, -0.5, 0.0),
    /** Temperature 0.4, humidity 0.0. */
    CRIMSON_FOREST(0.4, 0.0, 0.0),
    /** Temperature 0.0, humidity 0.5, offset 0.375. */
    WARPED_FOREST(0.0, 0.5, 0.375),
    /** Temperature -0.5, humidity 0.0, offset 0.175. */
    BASALT_DELTAS(-0.5, 0.0, 0.175);

    private final double temperature;
    private final double humidity;
    private final double offsetSquared;

    NetherBiomes(double temperature, double humidity, double offset) {
        this.temperature = temperature;
        this.humidity = humidity;
        // Stored squared, since only the squared offset enters the fitness.
        this.offsetSquared = offset * offset;
    }

    /** The best-fitting biome at a column. */
    public static NetherBiomes at(SeedColumnSampler sampler, int blockX, int blockZ) {
        double temperature = sampler.netherTemperature(blockX, blockZ);
        double humidity = sampler.netherHumidity(blockX, blockZ);

        NetherBiomes best = WASTES;
        // Starting at MAX_VALUE makes the first candidate, WASTES, win unless a later one is
        // strictly better.
        double bestFitness = Double.MAX_VALUE;
        for (NetherBiomes candidate : ALL) {
            double dt = temperature - candidate.temperature;
            double dh = humidity - candidate.humidity;
            // Temperature 0.2, humidity 0: WASTES and CRIMSON_FOREST both score 0.04, and the
            // strict < keeps WASTES.
            double fitness = dt * dt + dh * dh + candidate.offsetSquared;
            if (fitness < bestFitness) {
                bestFitness = fitness;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * values() copies its array on every call, so the list is taken once.
     */
    private static final NetherBiomes[] ALL = values();
}
