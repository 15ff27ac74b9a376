package mobius.seedrenderer.dev;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobius.seedrenderer.compat.WorldgenCompat;
import mobius.seedrenderer.sample.MarginCheck;
import mobius.seedrenderer.sample.SampleQuality;
import mobius.seedrenderer.sample.SearchCost;
import mobius.seedrenderer.sample.SeedColumnSampler;
import mobius.seedrenderer.sample.SurfaceCrossingCheck;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Compares the seed sampler's surface heights with the world generator's own, at every
 * {@link SampleQuality}, over columns spread round a centre. Run on request by
 * {@code SeedRenderer.runValidation}.
 */
public final class SamplerValidation {
    /**
     * The picked columns lie far apart and share no noise cells, so they are sampled with the corner
     * cache off, which any stride of at least a cell width gives.
     */
    private static final int SCATTERED_STRIDE = Integer.MAX_VALUE;
    /** Turning by this angle from one pick to the next never lines picks up along a spoke. */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));

    private SamplerValidation() {
    }

    /**
     * @return the report, one line per entry: the run, one line per quality, then the search's own
     *     counters for this run.
     * @throws IllegalStateException when the level's generator is not noise-based, so there is no
     *     seed noise to sample.
     */
    public static List<String> run(final ServerLevel level, final int samples, final int radius,
                                   final int centreX, final int centreZ) {
        final ChunkGenerator generator = level.getChunkSource().getGenerator();
        if (!(generator instanceof NoiseBasedChunkGenerator noiseGenerator)) {
            throw new IllegalStateException("sampler validation needs a noise-based generator, not "
                + WorldgenCompat.describeGenerator(generator));
        }
        final RandomState randomState = level.getChunkSource().randomState();
        final SeedColumnSampler sampler = SeedColumnSampler.create(
            randomState, noiseGenerator.generatorSettings().value(), generator.getBiomeSource());
        // Reset after building the sampler, so the counters hold the sampled columns alone.
        SearchCost.reset();
        MarginCheck.reset();
        SurfaceCrossingCheck.reset();

        final SampleQuality[] qualities = SampleQuality.values();
        final Tally[] tallies = new Tally[qualities.length];
        for (int q = 0; q < qualities.length; q++) {
            tallies[q] = new Tally();
        }
        long worldNanos = 0;
        for (int i = 0; i < samples; i++) {
            // Vogel's spiral: the square root spreads the picks evenly over the disc's area.
            final double distance = radius * Math.sqrt((i + 0.5) / samples);
            final int x = centreX + (int) Math.round(distance * Math.cos(i * GOLDEN_ANGLE));
            final int z = centreZ + (int) Math.round(distance * Math.sin(i * GOLDEN_ANGLE));

            long started = System.nanoTime();
            // The base height is the first block above the ground, so the surface block is one lower;
            // OCEAN_FLOOR_WG leaves water out, as the sampler does.
            final int expected = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState) - 1;
            worldNanos += System.nanoTime() - started;
            for (int q = 0; q < qualities.length; q++) {
                started = System.nanoTime();
                final int height = sampler.surfaceHeight(x, z, qualities[q], SCATTERED_STRIDE);
                tallies[q].add(Math.abs(height - expected), System.nanoTime() - started);
            }
        }

        final List<String> report = new ArrayList<>();
        report.add(String.format(Locale.ROOT, "%d columns within %d blocks of (%d, %d); the world's generator took %.3f ms per column",
            samples, radius, centreX, centreZ, millisPerColumn(worldNanos, samples)));
        for (int q = 0; q < qualities.length; q++) {
            report.add(qualities[q] + ": " + tallies[q].describe(samples));
        }
        report.add(SearchCost.summary());
        report.add(MarginCheck.summary());
        report.add(SurfaceCrossingCheck.summary());
        return report;
    }

    private static double millisPerColumn(final long nanos, final int samples) {
        return nanos / 1.0e6 / Math.max(1, samples);
    }

    /** One quality's agreement with the world and its time. */
    private static final class Tally {
        private int exact;
        private long totalError;
        private int worst;
        private long nanos;

        void add(final int error, final long elapsed) {
            if (error == 0) {
                this.exact++;
            }
            this.totalError += error;
            this.worst = Math.max(this.worst, error);
            this.nanos += elapsed;
        }

        String describe(final int samples) {
            final int counted = Math.max(1, samples);
            return String.format(Locale.ROOT,
                "%d of %d exact (%.1f%%), mean error %.2f, worst %d blocks, %.3f ms per column",
                this.exact, samples, 100.0 * this.exact / counted, (double) this.totalError / counted,
                this.worst, millisPerColumn(this.nanos, samples));
        }
    }
}
