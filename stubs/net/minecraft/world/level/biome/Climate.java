// Stand-in for Minecraft's Climate: climate points and the sampler that reads them from a noise router.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Climate values. */
public final class Climate {
    private Climate() {
    }

    /** The six climate values at one position. */
    public record TargetPoint(double temperature, double humidity, double continentalness, double erosion,
                              double depth, double weirdness) {
    }

    /** A point of climate space, with an extra offset that makes it fit worse. */
    public record ParameterPoint(float temperature, float humidity, float continentalness, float erosion,
                                 float depth, float weirdness, float offset) {
        /** Squared distance from a target, plus the squared offset; lower fits better. */
        public double fitness(TargetPoint t) {
            return sq(temperature - t.temperature()) + sq(humidity - t.humidity())
                    + sq(continentalness - t.continentalness()) + sq(erosion - t.erosion())
                    + sq(depth - t.depth()) + sq(weirdness - t.weirdness()) + sq(offset);
        }

        private static double sq(double v) {
            return v * v;
        }
    }

    public static ParameterPoint parameters(float temperature, float humidity, float continentalness, float erosion,
                                            float depth, float weirdness, float offset) {
        return new ParameterPoint(temperature, humidity, continentalness, erosion, depth, weirdness, offset);
    }

    /** Reads the six climate fields; positions are in quarts (4 blocks). */
    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
                          DensityFunction erosion, DensityFunction depth, DensityFunction weirdness,
                          List<ParameterPoint> spawnTarget) {

        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            DensityFunction.SinglePointContext at =
                    new DensityFunction.SinglePointContext(quartX << 2, quartY << 2, quartZ << 2);
            return new TargetPoint(temperature.compute(at), humidity.compute(at), continentalness.compute(at),
                    erosion.compute(at), depth.compute(at), weirdness.compute(at));
        }
    }
}
