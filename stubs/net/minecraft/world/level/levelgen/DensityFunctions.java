// Stand-in for Minecraft's DensityFunctions: the node types the stand-in worldgen builds its routers from,
// with the markers, two-argument functions, FindTopSurface and HolderHolder that Seed Renderer inspects.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.synth.GradientNoise;

/**
 * Density function nodes. Every node is a record, so two trees built alike are equal: a visitor that
 * dedups through a map shares their rebuilt nodes.
 */
public final class DensityFunctions {

    private DensityFunctions() {
    }

    /** A node that needs the world seed before it gives values; {@link RandomState} seeds these. */
    public interface Seeded extends DensityFunction {
        DensityFunction seeded(long worldSeed);
    }

    public static DensityFunction constant(double value) {
        return new Constant(value);
    }

    public static DensityFunction add(DensityFunction a, DensityFunction b) {
        return TwoArgumentSimpleFunction.create(TwoArgumentSimpleFunction.Type.ADD, a, b);
    }

    public static DensityFunction mul(DensityFunction a, DensityFunction b) {
        return TwoArgumentSimpleFunction.create(TwoArgumentSimpleFunction.Type.MUL, a, b);
    }

    public static DensityFunction min(DensityFunction a, DensityFunction b) {
        return TwoArgumentSimpleFunction.create(TwoArgumentSimpleFunction.Type.MIN, a, b);
    }

    public static DensityFunction interpolated(DensityFunction f) {
        return new Marker(Marker.Type.Interpolated, f);
    }

    /** {@code f} under a cache marker of the given type. */
    public static DensityFunction marked(Marker.Type type, DensityFunction f) {
        return new Marker(type, f);
    }

    /** Fractal gradient noise named {@code name} (the seed salt), sampled at the scaled block position. */
    public static DensityFunction noise(String name, int octaves, double xzScale, double yScale, double amplitude) {
        return new Noise(name, octaves, xzScale, yScale, amplitude, null);
    }

    /** Goes linearly from {@code fromValue} at {@code fromY} to {@code toValue} at {@code toY}, clamped outside. */
    public static DensityFunction yClampedGradient(int fromY, int toY, double fromValue, double toValue) {
        return new YClampedGradient(fromY, toY, fromValue, toValue);
    }

    public static DensityFunction clamp(DensityFunction input, double min, double max) {
        return new Clamp(input, min, max);
    }

    public static DensityFunction abs(DensityFunction input) {
        return new Abs(input);
    }

    /** A constant. */
    public record Constant(double value) implements DensityFunction.SimpleFunction {
        @Override
        public double compute(FunctionContext context) {
            return value;
        }

        @Override
        public double minValue() {
            return value;
        }

        @Override
        public double maxValue() {
            return value;
        }
    }

    /** A node that is, or marks, a place where the game would cache or interpolate its input. */
    public interface MarkerOrMarked extends DensityFunction {
        Marker.Type type();

        DensityFunction wrapped();

        @Override
        default double compute(FunctionContext context) {
            return wrapped().compute(context);
        }

        @Override
        default double minValue() {
            return wrapped().minValue();
        }

        @Override
        default double maxValue() {
            return wrapped().maxValue();
        }
    }

    /** A cache marker. Evaluated as is it passes its input through uncached. */
    public record Marker(Type type, DensityFunction wrapped) implements MarkerOrMarked {
        /** How the marked input would be cached. */
        public enum Type {
            Interpolated, FlatCache, Cache2D, CacheOnce, CacheAllInCell, BlendDensity
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Marker(type, wrapped.mapAll(visitor)));
        }
    }

    /** A function of two inputs. */
    public interface TwoArgumentSimpleFunction extends DensityFunction {
        Type type();

        DensityFunction argument1();

        DensityFunction argument2();

        /** The operation. */
        enum Type {
            ADD, MUL, MIN, MAX
        }

        static TwoArgumentSimpleFunction create(Type type, DensityFunction a, DensityFunction b) {
            double aMin = a.minValue();
            double aMax = a.maxValue();
            double bMin = b.minValue();
            double bMax = b.maxValue();
            return switch (type) {
                case ADD -> new Ap2(type, a, b, aMin + bMin, aMax + bMax);
                case MUL -> {
                    double p1 = aMin * bMin;
                    double p2 = aMin * bMax;
                    double p3 = aMax * bMin;
                    double p4 = aMax * bMax;
                    yield new Ap2(type, a, b, Math.min(Math.min(p1, p2), Math.min(p3, p4)),
                            Math.max(Math.max(p1, p2), Math.max(p3, p4)));
                }
                case MIN -> new Ap2(type, a, b, Math.min(aMin, bMin), Math.min(aMax, bMax));
                case MAX -> new Ap2(type, a, b, Math.max(aMin, bMin), Math.max(aMax, bMax));
            };
        }
    }

    /** The one implementation of {@link TwoArgumentSimpleFunction}, with its bounds worked out once. */
    public record Ap2(TwoArgumentSimpleFunction.Type type, DensityFunction argument1, DensityFunction argument2,
                      double minValue, double maxValue) implements TwoArgumentSimpleFunction {
        @Override
        public double compute(FunctionContext context) {
            double a = argument1.compute(context);
            return switch (type) {
                case ADD -> a + argument2.compute(context);
                // MUL skips the second input when the first is zero; MIN and MAX skip it when its
                // bounds cannot change the result.
                case MUL -> a == 0.0 ? 0.0 : a * argument2.compute(context);
                case MIN -> a < argument2.minValue() ? a : Math.min(a, argument2.compute(context));
                case MAX -> a > argument2.maxValue() ? a : Math.max(a, argument2.compute(context));
            };
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(TwoArgumentSimpleFunction.create(type, argument1.mapAll(visitor), argument2.mapAll(visitor)));
        }
    }

    /** The absolute value of its input. */
    public record Abs(DensityFunction input) implements DensityFunction {
        @Override
        public double compute(FunctionContext context) {
            return Math.abs(input.compute(context));
        }

        @Override
        public double minValue() {
            double lo = input.minValue();
            double hi = input.maxValue();
            return lo > 0 ? lo : hi < 0 ? -hi : 0;
        }

        @Override
        public double maxValue() {
            return Math.max(Math.abs(input.minValue()), Math.abs(input.maxValue()));
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Abs(input.mapAll(visitor)));
        }
    }

    /** Its input clamped to {@code [min, max]}. */
    public record Clamp(DensityFunction input, double minValue, double maxValue) implements DensityFunction {
        @Override
        public double compute(FunctionContext context) {
            return Mth.clamp(input.compute(context), minValue, maxValue);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Clamp(input.mapAll(visitor), minValue, maxValue));
        }
    }

    /** A gradient along Y. */
    public record YClampedGradient(int fromY, int toY, double fromValue, double toValue)
            implements DensityFunction.SimpleFunction {
        @Override
        public double compute(FunctionContext context) {
            return Mth.clampedMap(context.blockY(), fromY, toY, fromValue, toValue);
        }

        @Override
        public double minValue() {
            return Math.min(fromValue, toValue);
        }

        @Override
        public double maxValue() {
            return Math.max(fromValue, toValue);
        }
    }

    /** Seeded fractal noise; gives 0 until {@link RandomState} seeds it. */
    public record Noise(String name, int octaves, double xzScale, double yScale, double amplitude, GradientNoise noise)
            implements DensityFunction.SimpleFunction, Seeded {
        @Override
        public double compute(FunctionContext context) {
            if (noise == null) {
                return 0.0;
            }
            double x = context.blockX() * xzScale;
            double z = context.blockZ() * xzScale;
            // A zero Y scale makes the noise two-dimensional, which is also cheaper.
            return amplitude * (yScale == 0.0 ? noise.getValue(x, z) : noise.getValue(x, context.blockY() * yScale, z));
        }

        @Override
        public double minValue() {
            return -Math.abs(amplitude);
        }

        @Override
        public double maxValue() {
            return Math.abs(amplitude);
        }

        @Override
        public DensityFunction seeded(long worldSeed) {
            return new Noise(name, octaves, xzScale, yScale, amplitude, new GradientNoise(worldSeed, name, octaves));
        }
    }

    /**
     * The highest Y, on the {@code cellHeight} grid between {@code lowerBound} and {@code upperBound}, where
     * {@code density} is positive; {@code lowerBound} when there is none.
     */
    public record FindTopSurface(DensityFunction density, DensityFunction upperBound, int lowerBound, int cellHeight)
            implements DensityFunction {
        @Override
        public double compute(FunctionContext context) {
            int x = context.blockX();
            int z = context.blockZ();
            int top = Math.floorDiv(Mth.floor(upperBound.compute(context)), cellHeight) * cellHeight;
            for (int y = top; y >= lowerBound; y -= cellHeight) {
                if (density.compute(new SinglePointContext(x, y, z)) > 0.0) {
                    return y;
                }
            }
            return lowerBound;
        }

        @Override
        public double minValue() {
            return lowerBound;
        }

        @Override
        public double maxValue() {
            return Math.max(lowerBound, upperBound.maxValue());
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new FindTopSurface(density.mapAll(visitor), upperBound.mapAll(visitor), lowerBound, cellHeight));
        }
    }

    /** A function reached through a holder, as named functions of a registry are. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override
        public double compute(FunctionContext context) {
            return function.value().compute(context);
        }

        @Override
        public double minValue() {
            return function.value().minValue();
        }

        @Override
        public double maxValue() {
            return function.value().maxValue();
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new HolderHolder(Holder.direct(function.value().mapAll(visitor))));
        }
    }
}
