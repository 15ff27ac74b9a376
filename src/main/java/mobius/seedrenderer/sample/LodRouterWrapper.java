package mobius.seedrenderer.sample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/**
 * Replaces every cache marker in the router tree with an LOD cache from {@link LodCaches}.
 *
 * <p>Deduplicates through a {@link HashMap}, so a node reached from several router fields is
 * wrapped only once and the wrapped nodes stay shared.
 */
public final class LodRouterWrapper implements DensityFunction.Visitor {
    private final Map<DensityFunction, DensityFunction> deduped = new HashMap<>();
    private final List<LodCaches.CellInterpolated> interpolators = new ArrayList<>();
    private final int cellWidth;
    private final int cellHeight;

    /**
     * Both sizes are handed to every CellInterpolated this wrapper creates.
     */
    public LodRouterWrapper(int cellWidth, int cellHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    /**
     * Interpolators created through this constructor get a cell size of 0 by 0.
     */
    public LodRouterWrapper() {
        this(0, 0);
    }

    @Override
    public DensityFunction apply(DensityFunction function) {
        // computeIfAbsent shares wrapped nodes across fields.
        return deduped.computeIfAbsent(function, this::wrap);
    }

    private DensityFunction wrap(DensityFunction function) {
        if (function instanceof DensityFunctions.MarkerOrMarked marker) {
            DensityFunction inner = marker.wrapped();
            return switch (marker.type()) {
                // The marker is removed and its inner function used uncached.
                case CacheAllInCell -> inner;
                case Interpolated -> newInterpolator(inner);
                // FlatCache and Cache2D both become a per-column cache.
                case FlatCache -> new LodCaches.Column2D(inner);
                case Cache2D -> new LodCaches.Column2D(inner);
                case CacheOnce -> new LodCaches.LastValue(inner);
                // The blend marker is dropped and its inner function used directly.
                case BlendDensity -> inner;
            };
        }
        // Non-marker nodes pass through unchanged.
        return function;
    }

    /**
     * Swaps an {@code Interpolated} marker for a cell corner cache and registers it so its cache can
     * be switched on and off later.
     */
    private DensityFunction newInterpolator(DensityFunction inner) {
        LodCaches.CellInterpolated cached = new LodCaches.CellInterpolated(inner, cellWidth, cellHeight);
        // Registered in visit order. The list is the one LodNoiseContext later toggles.
        interpolators.add(cached);
        return cached;
    }

    /** Interpolators created for the {@code Interpolated} markers visited so far. */
    public List<LodCaches.CellInterpolated> interpolators() {
        return interpolators;
    }
}
