package mobius.seedrenderer.sample;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Column-wise density solve, seeded by the preliminary surface-level field.
 *
 * <p>Starts at the preliminary level plus a margin, climbs while the density is solid, then
 * descends in cell-height steps until the density is positive and binary-searches the crossing
 * down to single blocks. A result far below the preliminary level falls back to a full scan.
 *
 * <p>{@link SurfaceDensity#TERRAIN} uses the router's terrain-only field when available;
 * otherwise the full final density is used and the full scan is always taken.
 */
public final class SeedHeightSampler {
    /** Density above which a block counts as solid. */
    private static final double SOLID_THRESHOLD = 0.0;

    /** Blocks above the preliminary level where the search starts at least. */
    public static final int PRELIMINARY_MARGIN = Integer.getInteger("seedrenderer.surfaceMargin", 16);

    /** Preliminary-field cells included in the start margin. */
    private static final int MARGIN_CELLS = 2;

    /**
     * When set, the crossing is estimated by linear interpolation between the bracketing samples
     * instead of a binary search.
     */
    private static final boolean SOLVE_CROSSING = "true".equalsIgnoreCase(
        System.getProperty("seedrenderer.solveCrossing", "false"));

    private final DensityFunction surfaceDensity;
    private final DensityFunction preliminarySurfaceLevel;
    /**
     * One context is reused by every probe, so an instance cannot be probed from two threads at
     * once.
     */
    private final MutableFunctionContext ctx = new MutableFunctionContext();

    private final int minY;
    private final int maxY;
    private final int cellHeight;
    private final int seaLevel;
    private final int margin;
    private final int descentSanityGap;
    /** {@code true} when TERRAIN was requested but only the full final density (with caves) exists. */
    private final boolean cavesInDensity;
    /** Step of the coarse pass in {@link #surfaceHeightFull}. */
    private final int coarseStep;

    private SeedHeightSampler(DensityFunction surfaceDensity, NoiseRouter router, NoiseSettings noise,
        int seaLevel, int preliminaryCellHeight, boolean cavesInDensity) {
        this.surfaceDensity = surfaceDensity;
        this.preliminarySurfaceLevel = router.preliminarySurfaceLevel();
        this.minY = noise.minY();
        // maxY is exclusive. For example, minY -64 and height 384 give maxY 320 and a top block of
        // 319.
        this.maxY = noise.minY() + noise.height();
        this.cellHeight = noise.getCellHeight();
        this.seaLevel = seaLevel;
        // For example, a preliminary cell height of 8 gives max(16, 16) = 16, and 16 gives 32.
        this.margin = Math.max(PRELIMINARY_MARGIN, preliminaryCellHeight * MARGIN_CELLS);
        this.descentSanityGap = Math.max(PRELIMINARY_MARGIN, preliminaryCellHeight);
        this.cavesInDensity = cavesInDensity;
        // The coarser step is used only when caves are in the density.
        this.coarseStep = cavesInDensity ? Math.max(cellHeight, preliminaryCellHeight) : cellHeight;
    }

    public static SeedHeightSampler of(LodNoiseContext context, SurfaceDensity choice) {
        // Set only for a TERRAIN request on a router that has no terrain split.
        boolean cavesInDensity = choice == SurfaceDensity.TERRAIN && !context.hasTerrainDensity();
        return new SeedHeightSampler(context.densityFor(choice), context.router(),
            context.noiseSettings(), context.seaLevel(), context.preliminaryCellHeight(), cavesInDensity);
    }

    /** {@link #of(LodNoiseContext, SurfaceDensity)} with the terrain density preferred. */
    public static SeedHeightSampler of(LodNoiseContext context) {
        return of(context, SurfaceDensity.TERRAIN);
    }

    public static SeedHeightSampler create(RandomState randomState, NoiseGeneratorSettings settings) {
        return of(LodNoiseContext.create(randomState, settings));
    }

    /** Preliminary surface level, clamped to the world height range. */
    public int preliminaryHeight(int x, int z) {
        ctx.set(x, 0, z);
        // The cast truncates toward zero before clamping to [minY, maxY - 1].
        return Mth.clamp((int) preliminarySurfaceLevel.compute(ctx), minY, maxY - 1);
    }

    public int surfaceHeight(int x, int z) {
        if (cavesInDensity) {
            return surfaceHeightFull(x, z);
        }
        int estimate = preliminaryHeight(x, z);
        // Start above the estimate and climb cell-sized steps while the start is still solid.
        int start = Math.min(maxY - 1, estimate + margin);
        double density = densityAt(x, start, z);
        // The climb stops at the top block even if it is still solid. The solve then returns that
        // top block.
        while (start < maxY - 1 && density > SOLID_THRESHOLD) {
            SearchCost.countClimb();
            start = Math.min(maxY - 1, start + cellHeight);
            density = densityAt(x, start, z);
        }
        // Passes the density already computed at start, so it is not evaluated twice.
        int surface = surfaceHeightFrom(x, z, start, density);
        // For example, an estimate of 70 with a gap of 16 falls back only below 54.
        if (surface < estimate - descentSanityGap) {
            // Implausibly far below the estimate: fall back to the full top-down scan.
            surface = surfaceHeightFull(x, z);
        }
        SearchCost.endColumn();
        if (MarginCheck.sampleThisColumn()) {
            // For sampled columns this runs a second, full scan purely to compare results.
            MarginCheck.record(surface, surfaceHeightFull(x, z));
        }
        return surface;
    }

    /** Full top-down scan from the top of the world, without the preliminary estimate. */
    public int surfaceHeightFull(int x, int z) {
        // With a coarser step, first find a solid sample, then solve from one step above it.
        if (coarseStep <= cellHeight) {
            // Starts at the top with no known density.
            return surfaceHeightFrom(x, z, maxY - 1, Double.NaN);
        }
        // The coarse pass never tests minY itself; the solve after the loop covers the band from
        // the lowest coarse sample down.
        int y = maxY - 1;
        for (; y > minY; y -= coarseStep) {
            if (densityAt(x, y, z) > SOLID_THRESHOLD) {
                // Restarts one coarse step higher, so the finer descent finds the first solid
                // cell-step sample.
                return surfaceHeightFrom(x, z, Math.min(maxY - 1, y + coarseStep), Double.NaN);
            }
            SearchCost.countDescent();
        }
        return surfaceHeightFrom(x, z, Math.min(maxY - 1, y + coarseStep), Double.NaN);
    }

    /**
     * Top-down scan starting at [ceilingY], rounded up onto the cell grid measured from the top of
     * the world.
     */
    public int surfaceHeightBelow(int x, int z, int ceilingY) {
        int top = maxY - 1;
        int wanted = Math.min(ceilingY, top);
        // The distance from the top is rounded up to whole cells, so the start is at or below
        // ceilingY. For example, top 319, ceilingY 300 and cellHeight 8 give 319 - 3 * 8 = 295.
        int start = top - ((top - wanted + cellHeight - 1) / cellHeight) * cellHeight;
        return surfaceHeightFrom(x, z, Math.max(start, minY), Double.NaN);
    }

    /**
     * Descends in cell-height steps from [startY] until a solid sample, then finds the crossing.
     * [startDensity] is the already known density at [startY], or NaN.
     */
    private int surfaceHeightFrom(int x, int z, int startY, double startDensity) {
        // The block above startY is taken as air without sampling. A solid startY therefore
        // returns startY itself.
        int air = startY + 1;
        // NaN means no air sample was measured yet, which rules out the linear solve.
        double airDensity = Double.NaN;
        int y = startY;
        double known = startDensity;
        while (true) {
            // The caller's known density is used only for the first probe.
            double density = Double.isNaN(known) ? densityAt(x, y, z) : known;
            known = Double.NaN;
            if (density > SOLID_THRESHOLD) {
                int solid = y;
                if (SurfaceCrossingCheck.ENABLED && !Double.isNaN(airDensity) && air - solid > 1) {
                    SurfaceCrossingCheck.record(solid, air, density, airDensity, SOLID_THRESHOLD,
                        binarySearchSurface(x, z, solid, air));
                }
                return SOLVE_CROSSING && !Double.isNaN(airDensity) && air - solid > 1
                    ? solvedSurface(solid, air, density, airDensity)
                    : binarySearchSurface(x, z, solid, air);
            }
            air = y;
            airDensity = density;
            // Returns minY - 1 when the column is air all the way down.
            if (y == minY) return minY - 1;
            SearchCost.countDescent();
            // The last step is clamped so that minY is always sampled.
            y = Math.max(minY, y - cellHeight);
        }
    }

    /** Linear estimate of the crossing between a solid and an air sample, rounded down. */
    private static int solvedSurface(int solidY, int airY, double solidDensity, double airDensity) {
        double span = solidDensity - airDensity;
        // A non-positive span gives no usable slope, so the solid sample is returned.
        if (span <= 0.0D) return solidY;
        // For example, a solid 0.3 at y 64 and an air -0.1 at y 72 give fraction 0.75 and result
        // 64 + floor(6) = 70.
        double fraction = (solidDensity - SOLID_THRESHOLD) / span;
        return solidY + (int) Math.floor(fraction * (airY - solidY));
    }

    /** Highest solid block, given that [solidY] is solid and [airY] is not. */
    private int binarySearchSurface(int x, int z, int solidY, int airY) {
        int solid = solidY;
        int air = airY;
        while (air - solid > 1) {
            // Invariant: solid stays solid and air stays air until they are adjacent. This
            // midpoint form avoids int overflow.
            int mid = solid + (air - solid) / 2;
            if (isSolid(x, mid, z)) {
                solid = mid;
            } else {
                air = mid;
            }
        }
        return solid;
    }

    /**
     * Lowest contiguous solid block below [topY]: descend in cell steps until air, then binary
     * search between that air block and the last solid one.
     */
    public int slabBottom(int x, int z, int topY) {
        // topY is assumed solid without probing.
        int solid = topY;
        int y = topY;
        while (y > minY) {
            // Clamped so the descent always reaches minY.
            y = Math.max(minY, y - cellHeight);
            if (!isSolid(x, y, z)) {
                return binarySearchSlabBottom(x, z, y, solid);
            }
            solid = y;
        }
        // Reached only when every probe down to minY was solid.
        return minY;
    }

    /** Lowest solid block, given that [airY] is air and [solidY] is solid (solidY == airY + 1 works). */
    private int binarySearchSlabBottom(int x, int z, int airY, int solidY) {
        int air = airY;
        int solid = solidY;
        while (solid - air > 1) {
            int mid = air + (solid - air) / 2;
            if (isSolid(x, mid, z)) {
                solid = mid;
            } else {
                air = mid;
            }
        }
        return solid;
    }

    public boolean solidAt(int x, int y, int z) {
        return isSolid(x, y, z);
    }

    /** Density probe counted by {@link SearchCost}. */
    private double densityAt(int x, int y, int z) {
        SearchCost.countEvaluation();
        ctx.set(x, y, z);
        return surfaceDensity.compute(ctx);
    }

    /**
     * {@code true} when the sampled density is above the solid threshold; not counted.
     */
    private boolean isSolid(int x, int y, int z) {
        ctx.set(x, y, z);
        return surfaceDensity.compute(ctx) > SOLID_THRESHOLD;
    }

    public int seaLevel() {
        return seaLevel;
    }

    public int minY() {
        return minY;
    }

    public int maxY() {
        return maxY;
    }

    public int cellHeight() {
        return cellHeight;
    }
}
