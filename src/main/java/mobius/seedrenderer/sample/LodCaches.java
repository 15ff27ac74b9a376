package mobius.seedrenderer.sample;

import java.util.Arrays;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * The caches {@link LodRouterWrapper} puts in place of the router's cache markers. Vanilla's own
 * caches work on a chunk being filled cell by cell; these work on single probes at any position,
 * as the column search makes them. Every instance belongs to one sampler and so to one thread.
 */
public final class LodCaches {
    private LodCaches() {}

    /** A cache layer over one function, which {@link LodNoiseContext} looks through. */
    public interface Wrapping {
        /** The function this layer caches. */
        DensityFunction wrapped();
    }

    /** What every cache layer shares: the function it caches and that function's bounds. */
    private abstract static class Cache implements DensityFunction, Wrapping {
        final DensityFunction wrapped;

        Cache(DensityFunction wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public DensityFunction wrapped() {
            return wrapped;
        }

        @Override
        public double minValue() {
            return wrapped.minValue();
        }

        @Override
        public double maxValue() {
            return wrapped.maxValue();
        }
    }

    /**
     * Packs a column, chunk or region position into one key: x in the high 32 bits, z masked into the
     * low 32, so a negative z cannot spill into x.
     */
    public static long columnKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /** Spreads a key over a power-of-two table. */
    private static int slot(long key, int mask) {
        long h = key * 0x9E37_79B9_7F4A_7C15L;
        return (int) (h ^ (h >>> 29)) & mask;
    }

    /**
     * Interpolates its function trilinearly between the corners of the {@code cellWidth} x
     * {@code cellHeight} x {@code cellWidth} cell holding the probe, as the world's noise does, with
     * the corners kept in a direct-mapped cache so neighbouring probes share them.
     *
     * <p>Switched off, it evaluates its function at the probe itself: when columns are a cell or
     * more apart they share no corners, and eight fresh corner evaluations would cost more than the
     * close, un-interpolated value is off.
     */
    public static final class CellInterpolated extends Cache {
        private static final int SLOTS = 4096;
        /** No real corner packs to this: its X cell would lie far outside any world. */
        private static final long NO_CORNER = Long.MIN_VALUE;

        private final int cellWidth;
        private final int cellHeight;
        private final long[] keys = new long[SLOTS];
        private final double[] values = new double[SLOTS];
        private final MutableFunctionContext corner = new MutableFunctionContext();
        private boolean enabled = true;

        /** Sizes of 0 leave nothing to interpolate, and the function is evaluated directly. */
        public CellInterpolated(DensityFunction wrapped, int cellWidth, int cellHeight) {
            super(wrapped);
            this.cellWidth = cellWidth;
            this.cellHeight = cellHeight;
            Arrays.fill(keys, NO_CORNER);
        }

        /** Switches interpolation through the corner cache on or off; cached corners stay valid. */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public double compute(FunctionContext context) {
            if (!enabled || cellWidth <= 0 || cellHeight <= 0) {
                return wrapped.compute(context);
            }
            int x = context.blockX();
            int y = context.blockY();
            int z = context.blockZ();
            int cx = Math.floorDiv(x, cellWidth);
            int cy = Math.floorDiv(y, cellHeight);
            int cz = Math.floorDiv(z, cellWidth);
            double fx = (double) (x - cx * cellWidth) / cellWidth;
            double fy = (double) (y - cy * cellHeight) / cellHeight;
            double fz = (double) (z - cz * cellWidth) / cellWidth;
            // Lerp along X on the four edges, then Z, then Y.
            double y0 = lerp(fz, lerp(fx, corner(cx, cy, cz), corner(cx + 1, cy, cz)),
                    lerp(fx, corner(cx, cy, cz + 1), corner(cx + 1, cy, cz + 1)));
            if (fy == 0.0) {
                // On a cell floor the upper corners do not count, so they are not evaluated.
                return y0;
            }
            double y1 = lerp(fz, lerp(fx, corner(cx, cy + 1, cz), corner(cx + 1, cy + 1, cz)),
                    lerp(fx, corner(cx, cy + 1, cz + 1), corner(cx + 1, cy + 1, cz + 1)));
            return lerp(fy, y0, y1);
        }

        private double corner(int cx, int cy, int cz) {
            // X and Z cells take 26 bits each and the Y cell 12, which covers any world's range.
            long key = ((long) (cx & 0x3FFFFFF) << 38) | ((long) (cz & 0x3FFFFFF) << 12) | (cy & 0xFFF);
            int slot = slot(key, SLOTS - 1);
            if (keys[slot] == key) {
                return values[slot];
            }
            double value = wrapped.compute(corner.set(cx * cellWidth, cy * cellHeight, cz * cellWidth));
            keys[slot] = key;
            values[slot] = value;
            return value;
        }

        private static double lerp(double t, double from, double to) {
            return from + t * (to - from);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new CellInterpolated(wrapped.mapAll(visitor), cellWidth, cellHeight));
        }
    }

    /** One value per column, for functions that do not vary with height. */
    public static final class Column2D extends Cache {
        // Interpolation corners alternate between four columns, so one entry would thrash.
        private static final int SLOTS = 256;

        private final long[] keys = new long[SLOTS];
        private final double[] values = new double[SLOTS];
        private final boolean[] filled = new boolean[SLOTS];

        public Column2D(DensityFunction wrapped) {
            super(wrapped);
        }

        @Override
        public double compute(FunctionContext context) {
            long key = columnKey(context.blockX(), context.blockZ());
            int slot = slot(key, SLOTS - 1);
            if (filled[slot] && keys[slot] == key) {
                return values[slot];
            }
            double value = wrapped.compute(context);
            keys[slot] = key;
            values[slot] = value;
            filled[slot] = true;
            return value;
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Column2D(wrapped.mapAll(visitor)));
        }
    }

    /** One value per position, kept until a probe asks about another position. */
    public static final class LastValue extends Cache {
        private boolean filled;
        private int lastX;
        private int lastY;
        private int lastZ;
        private double lastValue;

        public LastValue(DensityFunction wrapped) {
            super(wrapped);
        }

        @Override
        public double compute(FunctionContext context) {
            int x = context.blockX();
            int y = context.blockY();
            int z = context.blockZ();
            if (filled && x == lastX && y == lastY && z == lastZ) {
                return lastValue;
            }
            lastValue = wrapped.compute(context);
            lastX = x;
            lastY = y;
            lastZ = z;
            filled = true;
            return lastValue;
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new LastValue(wrapped.mapAll(visitor)));
        }
    }
}
