package mobius.seedrenderer.sample;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceSystem;

/**
 * Per-column façade over a {@link LodNoiseContext}: terrain height, slab bottoms, per-column biome
 * lookup, and the clay band.
 */
public final class SeedColumnSampler {
    private final SeedHeightSampler terrainHeights;
    private final SeedHeightSampler fullHeights;
    private final LodNoiseContext context;
    /** Horizontal noise cell width in blocks. */
    private final int cellWidth;

    /** Last value installed on the corner cache, so it is only toggled when it changes. */
    private boolean interpolating = true;
    private final SurfaceSystem surfaceSystem;
    private final BiomeSource biomeSource;
    private final Climate.Sampler climateSampler;
    private final int seaLevel;
    private final int minY;
    private final int maxY;

    // one-entry biome memo: consecutive queries often fall into the same 4-block quart cell.
    private Holder<Biome> lastBiome;
    private int lastQuartX;
    private int lastQuartY;
    private int lastQuartZ;
    public static final double ISLAND_FLOOR = -0.84375;

    private SeedColumnSampler(LodNoiseContext context, BiomeSource biomeSource, SurfaceSystem surfaceSystem) {
        // Both samplers share one context, so they share its interpolators and caches.
        this.terrainHeights = SeedHeightSampler.of(context, SurfaceDensity.TERRAIN);
        this.fullHeights = SeedHeightSampler.of(context, SurfaceDensity.FULL);
        this.context = context;
        this.cellWidth = context.cellWidth();
        this.surfaceSystem = surfaceSystem;
        this.biomeSource = biomeSource;
        // Reuse the sampler built from the same wrapped router as the density path.
        this.climateSampler = context.climateSampler();
        this.seaLevel = context.seaLevel();
        // The Y range comes from the terrain sampler. Both samplers read it from the same noise
        // settings.
        this.minY = terrainHeights.minY();
        this.maxY = terrainHeights.maxY();
    }

    public static SeedColumnSampler create(RandomState randomState, NoiseGeneratorSettings settings, BiomeSource biomeSource) {
        LodNoiseContext context = LodNoiseContext.create(randomState, settings);
        return new SeedColumnSampler(context, biomeSource, randomState.surfaceSystem());
    }

    /**
     * Returns a column height. [stride] is the sampling distance in blocks between adjacent columns:
     *
     * <ul>
     *   <li>{@code stride >= cellWidth}: adjacent columns do not share cell corners, so the corner
     *       cache is disabled.</li>
     *   <li>{@code stride < cellWidth}: adjacent columns share cells and the corner cache is enabled.</li>
     * </ul>
     *
     * <p>[quality] picks the surface pass: {@link SampleQuality#DRAFT} uses the preliminary surface
     * level, {@link SampleQuality#STANDARD} searches the terrain density, and
     * {@link SampleQuality#EXACT} searches the full final density.
     */
    public int surfaceHeight(int blockX, int blockZ, SampleQuality quality, int stride) {
        // For example, with cellWidth 4, stride 4 disables the corner cache and stride 2 enables
        // it.
        boolean interpolatingHere = stride < cellWidth;
        if (interpolatingHere != interpolating) {
            interpolating = interpolatingHere;
            context.setInterpolationEnabled(interpolatingHere);
        }
        // DRAFT reads the preliminary field, which comes from the same router whichever sampler is
        // picked.
        SeedHeightSampler sampler = quality == SampleQuality.EXACT ? fullHeights : terrainHeights;
        return quality == SampleQuality.DRAFT
            ? sampler.preliminaryHeight(blockX, blockZ)
            : sampler.surfaceHeight(blockX, blockZ);
    }

    /**
     * Clay band block at one position, via {@code SurfaceSystem.getBand}.
     */
    public BlockState clayBand(int blockX, int blockY, int blockZ) {
        return surfaceSystem.getBand(blockX, blockY, blockZ);
    }

    /** {@code true} when the router exposes a separate terrain-only density. */
    public boolean hasTerrainDensity() {
        return context.hasTerrainDensity();
    }

    /** Vertical cell height of the preliminary surface-level field. */
    public int preliminaryCellHeight() {
        return context.preliminaryCellHeight();
    }

    /** Column height for the given quality, without changing the corner cache state. */
    public int surfaceHeight(int blockX, int blockZ, SampleQuality quality) {
        // Leaves the corner cache as the last strided call set it.
        return switch (quality) {
            case DRAFT -> terrainHeights.preliminaryHeight(blockX, blockZ);
            case STANDARD -> terrainHeights.surfaceHeight(blockX, blockZ);
            case EXACT -> fullHeights.surfaceHeight(blockX, blockZ);
        };
    }

    /**
     * End island field value at one column, cached per 8-block cell.
     */
    public double endIslandValue(int blockX, int blockZ) {
        return context.islandValueAt(blockX, blockZ);
    }

    /**
     * Finds floating End platforms with the full final density.
     */
    public int floatingSurfaceHeight(int blockX, int blockZ) {
        return fullHeights.surfaceHeightFull(blockX, blockZ);
    }

    /** Floating-platform solve starting at or below [ceilingY]. */
    public int floatingSurfaceHeight(int blockX, int blockZ, int ceilingY) {
        return fullHeights.surfaceHeightBelow(blockX, blockZ, ceilingY);
    }

    /** Lowest contiguous solid block below [topY]. */
    public int slabBottom(int blockX, int blockZ, int topY) {
        return fullHeights.slabBottom(blockX, blockZ, topY);
    }

    /** Nether temperature at quart resolution. */
    public double netherTemperature(int blockX, int blockZ) {
        return context.netherTemperature(blockX, blockZ);
    }

    /** Nether humidity at quart resolution. */
    public double netherHumidity(int blockX, int blockZ) {
        return context.netherHumidity(blockX, blockZ);
    }

    /** {@code true} when the full final density is positive at this block. */
    public boolean solidAt(int blockX, int blockY, int blockZ) {
        return fullHeights.solidAt(blockX, blockY, blockZ);
    }

    /** Returns the density vertical step. */
    public int cellHeight() {
        return fullHeights.cellHeight();
    }

    /** Horizontal noise cell width in blocks. */
    public int cellWidth() {
        return cellWidth;
    }

    /**
     * Biome at one block position. Biomes are sampled in 4-block quart cells; the last result is
     * memoised. Valid only on the thread that owns this sampler.
     */
    public Holder<Biome> biome(int blockX, int blockY, int blockZ) {
        // Shifts floor, so negative blocks map to negative quarts; for example, -1 maps to -1.
        int quartX = blockX >> 2;
        int quartY = blockY >> 2;
        int quartZ = blockZ >> 2;
        // The null check covers the first call, where the stored quart coordinates are still 0.
        if (lastBiome != null
            && quartX == lastQuartX && quartY == lastQuartY && quartZ == lastQuartZ) {
            return lastBiome;
        }
        lastQuartX = quartX;
        lastQuartY = quartY;
        lastQuartZ = quartZ;
        lastBiome = biomeSource.getNoiseBiome(quartX, quartY, quartZ, climateSampler);
        return lastBiome;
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
}
