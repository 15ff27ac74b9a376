package mobius.seedrenderer.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.junit.jupiter.api.Test;

class LodCachesTest {

    /** x squared, so interpolating between cell corners differs from evaluating at the probe; counts its calls. */
    private static final class Squared implements DensityFunction.SimpleFunction {
        int calls;

        @Override
        public double compute(FunctionContext context) {
            calls++;
            return (double) context.blockX() * context.blockX() + context.blockY();
        }

        @Override
        public double minValue() {
            return Double.NEGATIVE_INFINITY;
        }

        @Override
        public double maxValue() {
            return Double.POSITIVE_INFINITY;
        }
    }

    @Test
    void interpolatesBetweenCachedCornersAndEvaluatesDirectlyWhenSwitchedOff() {
        Squared squared = new Squared();
        LodCaches.CellInterpolated cell = new LodCaches.CellInterpolated(squared, 4, 8);
        MutableFunctionContext at = new MutableFunctionContext();

        // Halfway between corners x 0 (0) and x 4 (16), a quarter up from y 0 to y 8: 8 + 2.
        assertEquals(10.0, cell.compute(at.set(2, 2, 1)), 1e-9);
        assertEquals(8, squared.calls);
        // Another probe in the same cell reuses all eight corners.
        assertEquals(4.0 + 6.0, cell.compute(at.set(1, 6, 3)), 1e-9);
        assertEquals(8, squared.calls);

        cell.setEnabled(false);
        assertEquals(4.0 + 2.0, cell.compute(at.set(2, 2, 1)), 1e-9);
        assertEquals(9, squared.calls);
    }
}
