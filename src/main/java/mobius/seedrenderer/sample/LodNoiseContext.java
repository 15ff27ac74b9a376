package mobius.seedrenderer.sample;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Holds the shared parts of terrain sampling: the wrapped noise router, the optional terrain-only
 * density, the climate sampler, and small island and climate caches.
 *
 * <p>{@link SeedColumnSampler} combines this context with per-column height and biome queries.
 */
public final class LodNoiseContext {

    /**
     * Fields are final, but the island and climate caches declared further down are mutable
     * per-instance arrays that every call reuses.
     */
    private final NoiseRouter router;
    private final DensityFunction terrainDensity;
    private final Climate.Sampler climateSampler;
    private final NoiseSettings noiseSettings;
    private final int seaLevel;
    private final int cellWidth;
    private final List<LodCaches.CellInterpolated> interpolators;

    private LodNoiseContext(NoiseRouter router, DensityFunction terrainDensity, Climate.Sampler climateSampler,
        NoiseSettings noiseSettings, int seaLevel, int cellWidth, List<LodCaches.CellInterpolated> interpolators) {
        this.router = router;
        this.terrainDensity = terrainDensity;
        this.climateSampler = climateSampler;
        this.noiseSettings = noiseSettings;
        this.seaLevel = seaLevel;
        this.cellWidth = cellWidth;
        this.interpolators = interpolators;
    }

    /**
     * Builds the context for one level.
     *
     * <p>The uncompiled router is used when C2ME exposes it; otherwise the live router is used.
     * Every cache marker in the router is replaced through a {@link LodRouterWrapper}.
     */
    public static LodNoiseContext create(RandomState randomState, NoiseGeneratorSettings settings) {
        NoiseSettings noise = settings.noiseSettings();
        // The horizontal cell width is noiseSizeHorizontal() * 4 blocks; for example, 1 gives 4.
        // The same wrapper maps both the router and the terrain density, so all interpolators end
        // up in one list.
        LodRouterWrapper wrapper = new LodRouterWrapper(noise.getCellWidth(), noise.getCellHeight());
        NoiseRouter original = uncompiled(randomState.router());
        // Searched on the unwrapped original tree, where the ADD/MIN layout is still visible.
        DensityFunction rawTerrain = terrainOf(original);
        NoiseRouter router = original.mapAll(wrapper);
        // Mapped with the same wrapper, so nodes shared with finalDensity resolve to the same
        // cache instances through its dedup map.
        DensityFunction terrain = rawTerrain == null ? null : rawTerrain.mapAll(wrapper);
        // Built from the wrapped router, so climate queries go through the LOD caches too.
        Climate.Sampler climateSampler = new Climate.Sampler(
            router.temperature(), router.vegetation(), router.continents(), router.erosion(),
            router.depth(), router.ridges(), settings.spawnTarget()
        );
        return new LodNoiseContext(
            router, terrain, climateSampler, noise, settings.seaLevel(), noise.getCellWidth(), wrapper.interpolators()
        );
    }

    /**
     * Returns this router's uncompiled density tree when the mixin exposes it, or the live router
     * otherwise.
     */
    private static NoiseRouter uncompiled(NoiseRouter router) {
        if (ORIGINAL_ROUTER == null) {
            return router;
        }
        try {
            // A null or non-router result also falls back to the live router.
            return ORIGINAL_ROUTER.invoke(router) instanceof NoiseRouter original ? original : router;
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            return router;
        }
    }

    /** C2ME's injected router accessor, or {@code null} when C2ME is not loaded. */
    private static final Method ORIGINAL_ROUTER = originalRouterAccessor();

    /**
     * Resolved once when the class loads. getMethod finds only public methods.
     */
    private static Method originalRouterAccessor() {
        try {
            return NoiseRouter.class.getMethod("c2me$getOriginalNoiseRouter");
        } catch (NoSuchMethodException absent) {
            return null;
        }
    }

    /**
     * Used when the preliminary surface field is not a FindTopSurface.
     */
    private static final int DEFAULT_PRELIMINARY_CELL_HEIGHT = 8;

    /** Max number of {@code ADD} nodes descended while looking for the terrain split. */
    private static final int MAX_SPLIT_DEPTH = 4;

    /**
     * Enables or disables the shared corner cache of every installed interpolator.
     */
    public void setInterpolationEnabled(boolean enabled) {
        // Toggles the interpolators of both final and terrain densities, since one wrapper created
        // them all.
        for (LodCaches.CellInterpolated interpolator : interpolators) {
            interpolator.setEnabled(enabled);
        }
    }

    /** Returns the density evaluator for the requested surface pass. */
    public DensityFunction densityFor(SurfaceDensity choice) {
        // FULL always gets the final density. TERRAIN gets it too when no terrain split was found.
        return choice == SurfaceDensity.TERRAIN && terrainDensity != null ? terrainDensity : router.finalDensity();
    }

    /** {@code true} when the router exposes a separate terrain-only density. */
    public boolean hasTerrainDensity() {
        return terrainDensity != null;
    }

    /** Vertical cell size in blocks of the preliminary surface-level field. */
    public int preliminaryCellHeight() {
        // Unwrapping is needed because the router's field sits under holders, markers or LOD cache
        // wrappers.
        return unwrap(router.preliminarySurfaceLevel()) instanceof DensityFunctions.FindTopSurface top
            ? top.cellHeight() : DEFAULT_PRELIMINARY_CELL_HEIGHT;
    }

    /**
     * Extracts the terrain-only density.
     *
     * <p>Descends through the {@code ADD} nodes of the final density to the first {@code min} and
     * takes its first argument as the terrain field.
     */
    private static DensityFunction terrainOf(NoiseRouter original) {
        DensityFunction terrain = terrainHalfOf(unwrap(original.finalDensity()), 0);
        if (terrain != null) {
            return terrain;
        }
        // Fallback for another router layout: the preliminary surface's density without constant offsets.
        DensityFunction preliminary = unwrap(original.preliminarySurfaceLevel());
        // Null when neither layout matches, which makes hasTerrainDensity() false.
        return preliminary instanceof DensityFunctions.FindTopSurface top ? withoutBias(unwrap(top.density())) : null;
    }

    private static DensityFunction withoutBias(DensityFunction function) {
        DensityFunction result = function;
        // Strips constant ADD offsets one at a time. It stops at the first ADD whose two sides are
        // both non-constant, or at any other node type.
        while (result instanceof DensityFunctions.TwoArgumentSimpleFunction two
            && two.type() == DensityFunctions.TwoArgumentSimpleFunction.Type.ADD) {
            if (isConstant(two.argument1())) {
                result = unwrap(two.argument2());
            } else if (isConstant(two.argument2())) {
                result = unwrap(two.argument1());
            } else {
                break;
            }
        }
        return result;
    }

    private static boolean isConstant(DensityFunction function) {
        // A node counts as constant when its declared bounds coincide, not by evaluating it.
        return function.minValue() == function.maxValue();
    }

    /**
     * Returns the first argument of the first {@code min} reached by following the first argument of
     * {@code ADD} nodes, or {@code null} when another node type or the depth limit is hit.
     */
    private static DensityFunction terrainHalfOf(DensityFunction function, int depth) {
        // Depths 0 to 4 are allowed, so at most 4 ADD nodes are descended before giving up.
        if (depth > MAX_SPLIT_DEPTH || !(function instanceof DensityFunctions.TwoArgumentSimpleFunction two)) {
            return null;
        }
        return switch (two.type()) {
            case ADD -> terrainHalfOf(unwrap(two.argument1()), depth + 1);
            // Returned as is, still wrapped. The caller maps it through the wrapper afterwards.
            case MIN -> two.argument1();
            default -> null;
        };
    }

    /**
     * Unwraps the layers a {@link DensityFunction} can be buried under: holders,
     * {@code LodCaches.Wrapping}, and marker wrappers.
     */
    private static DensityFunction unwrap(DensityFunction function) {
        DensityFunction result = function;
        while (true) {
            // Loops because the layers can nest in any order and depth.
            if (result instanceof DensityFunctions.HolderHolder holder) {
                result = holder.function().value();
            } else if (result instanceof LodCaches.Wrapping wrapping) {
                result = wrapping.wrapped();
            } else if (result instanceof DensityFunctions.MarkerOrMarked marked) {
                result = marked.wrapped();
            } else {
                return result;
            }
        }
    }

    public int cellWidth() {
        return cellWidth;
    }

    /**
     * Queries the End island field (the router's erosion) with a 64-slot cache keyed by 8-block cell.
     */
    public double islandValueAt(int blockX, int blockZ) {
        // Division truncates toward zero, so blocks -7 through 7 all land in cell 0.
        int cellX = blockX / 8;
        int cellZ = blockZ / 8;
        // Direct-mapped 8x8 slot from the low 3 bits of each cell coordinate; for example, cellX
        // 9, cellZ 2 gives (1 << 3) | 2 = 10. The & 7 also maps negatives, so -1 becomes 7.
        int slot = ((cellX & 7) << 3) | (cellZ & 7);
        // The valid flag is needed because the arrays start at 0, which would otherwise make cell
        // (0, 0) hit on first use.
        if (islandCellX[slot] == cellX && islandCellZ[slot] == cellZ && islandCellValid[slot]) {
            // Counters are static and atomic, so they sum over every context.
            ISLAND_HITS.incrementAndGet();
            return islandCellValue[slot];
        }
        // The field is sampled at Y 0 and at the queried block, so a later hit in the same cell
        // returns the value of the block that filled the slot.
        islandContext.set(blockX, 0, blockZ);
        double value = router.erosion().compute(islandContext);
        islandCellX[slot] = cellX;
        islandCellZ[slot] = cellZ;
        islandCellValue[slot] = value;
        islandCellValid[slot] = true;
        ISLAND_MISSES.incrementAndGet();
        return value;
    }

    /** Nether temperature at one quart column, using a quart-cell cache. */
    public double netherTemperature(int blockX, int blockZ) {
        return climateTemperature[climateSlot(blockX, blockZ)];
    }

    /** Nether humidity at one quart column, using a quart-cell cache. */
    public double netherHumidity(int blockX, int blockZ) {
        return climateHumidity[climateSlot(blockX, blockZ)];
    }

    private int climateSlot(int blockX, int blockZ) {
        // An arithmetic shift floors, so block -1 falls in quart cell -1.
        int cellX = blockX >> 2;
        int cellZ = blockZ >> 2;
        int slot = ((cellX & 7) << 3) | (cellZ & 7);
        // One miss fills both temperature and humidity, so a netherHumidity call after
        // netherTemperature for the same quart hits.
        if (climateValid[slot] && climateCellX[slot] == cellX && climateCellZ[slot] == cellZ) return slot;
        // Sampled at the cell's corner block; for example, blockX 13 gives cell 3 and sample X 12,
        // so every block in a quart gets the same value.
        climateContext.set(cellX << 2, 0, cellZ << 2);
        climateTemperature[slot] = router.temperature().compute(climateContext);
        climateHumidity[slot] = router.vegetation().compute(climateContext);
        climateCellX[slot] = cellX;
        climateCellZ[slot] = cellZ;
        climateValid[slot] = true;
        return slot;
    }

    private final MutableFunctionContext climateContext = new MutableFunctionContext();
    private final int[] climateCellX = new int[8 * 8];
    private final int[] climateCellZ = new int[8 * 8];
    private final double[] climateTemperature = new double[8 * 8];
    private final double[] climateHumidity = new double[8 * 8];
    private final boolean[] climateValid = new boolean[8 * 8];

    /** Diagnostic summary of the End island field cache. */
    public static String islandCacheSummary() {
        long hits = ISLAND_HITS.get();
        long total = hits + ISLAND_MISSES.get();
        // Math.max keeps the division defined before any query, giving 0.0% of 0.
        return String.format("island field: %.1f%% of %d cached",
            100.0 * hits / Math.max(1L, total), total);
    }

    private static final AtomicLong ISLAND_HITS =
        new AtomicLong();
    private static final AtomicLong ISLAND_MISSES =
        new AtomicLong();
    private final MutableFunctionContext islandContext = new MutableFunctionContext();
    private final int[] islandCellX = new int[8 * 8];
    private final int[] islandCellZ = new int[8 * 8];
    private final double[] islandCellValue = new double[8 * 8];
    private final boolean[] islandCellValid = new boolean[8 * 8];

    public NoiseRouter router() {
        return router;
    }

    public Climate.Sampler climateSampler() {
        return climateSampler;
    }

    public NoiseSettings noiseSettings() {
        return noiseSettings;
    }

    public int seaLevel() {
        return seaLevel;
    }
}
