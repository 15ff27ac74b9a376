package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;

import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The End's columns: spike pillars, floating island slabs found by scanning the sampled density, and the cover that
 * stands on them or over the void.
 *
 * <p>A whole section over no island at all is rejected by {@link #sectionIsVoid} before any per-column work.
 */
public final class EndColumns {
    // Light level written for every End span.
    private static final int END_LIGHT = 15;

    /**
     * Added to {@link SeedColumnSampler#ISLAND_FLOOR}, the void threshold island values are compared
     * against throughout: -0.84365.
     */
    static final double VOID_EPSILON = 1e-4;

    /** Highest block the per-column ceiling scan ever starts from. */
    private static final int SCAN_CEILING = 96;

    /**
     * Constants of the density gradient, used to bound how high an island's ceiling can reach for a given island
     * value, so the scan can start lower than {@link #SCAN_CEILING}.
     */
    private static final int GRADIENT_FROM_Y = 56;
    private static final int GRADIENT_SPAN = 256;
    private static final double GRADIENT_PIVOT = 23.4375;
    /** Margin added to the island value before solving for the ceiling. */
    private static final double NOISE_HEADROOM = 1.5;
    /** Blocks above {@link #GRADIENT_FROM_Y} where the bound starts. */
    private static final int CELL_MARGIN = 4;

    /**
     * Highest y the scan must start from to find the solid ceiling at a column with this island value. Callers have
     * already ruled out the void at this column.
     */
    static int scanCeilingFor(double islandValue) {
        // Worked example: an island value of 0 gives reach 1.5, so 256 * 1.5 / 24.9375 is about
        // 15.4, rounded up to 16, giving 56 + 4 + 16 = 76.
        double reach = islandValue + NOISE_HEADROOM;
        // Also keeps the denominator GRADIENT_PIVOT + reach positive, since reach <= 0 returns
        // before the division.
        if (reach <= 0) {
            // No island value this low lifts the ceiling above the gradient's start.
            return GRADIENT_FROM_Y + CELL_MARGIN;
        }
        int ceiling = GRADIENT_FROM_Y + CELL_MARGIN
                + (int) Math.ceil(GRADIENT_SPAN * reach / (GRADIENT_PIVOT + reach));
        // The fraction approaches GRADIENT_SPAN but never reaches it. Any reach above about 3.84
        // already passes 96 and is capped here.
        return Math.min(ceiling, SCAN_CEILING);
    }

    /**
     * Diagnostic counters shared by every thread building columns; summary() reports them.
     */
    private static final java.util.concurrent.atomic.AtomicLong SOLID_COLUMNS =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong CEILING_CHECKS =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong CEILING_MISSES =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicInteger CEILING_WORST =
            new java.util.concurrent.atomic.AtomicInteger();

    /**
     * Starts at the extreme so the first accumulate replaces it; summary() prints "?" while it is
     * untouched.
     */
    private static final java.util.concurrent.atomic.AtomicInteger HIGHEST_TOP =
            new java.util.concurrent.atomic.AtomicInteger(Integer.MIN_VALUE);
    private static final java.util.concurrent.atomic.AtomicInteger LOWEST_BOTTOM =
            new java.util.concurrent.atomic.AtomicInteger(Integer.MAX_VALUE);
    private static final java.util.concurrent.atomic.AtomicLong VOID_SKIPS =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong VOID_CHECKS =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong VOID_MISSES =
            new java.util.concurrent.atomic.AtomicLong();

    private EndColumns() {}

    /** This dimension's counters as one report line. */
    public static String summary() {
        // Each counter is read once so the sentinel test and the printed number agree.
        int highest = HIGHEST_TOP.get();
        int lowest = LOWEST_BOTTOM.get();
        return String.format(
                "end: %d/%d sections empty, %d void skipped, %d wrong of %d checked, ceiling %d wrong of %d (worst %d blocks), islands y%s..y%s",
                SECTIONS_SKIPPED.get(),
                SECTIONS.get(),
                VOID_SKIPS.get(),
                VOID_MISSES.get(),
                VOID_CHECKS.get(),
                CEILING_MISSES.get(),
                CEILING_CHECKS.get(),
                CEILING_WORST.get(),
                lowest == Integer.MAX_VALUE ? "?" : Integer.toString(lowest),
                highest == Integer.MIN_VALUE ? "?" : Integer.toString(highest));
    }

    private static final java.util.concurrent.atomic.AtomicLong SECTIONS = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong SECTIONS_SKIPPED =
            new java.util.concurrent.atomic.AtomicLong();

    /** Finest step at which a section's island values are probed. */
    private static final int ISLAND_CELL = 8;

    /**
     * Whether a section footprint holds no spike, no island and no reaching city, so it can be recorded as empty.
     */
    public static boolean sectionIsVoid(
            SeedColumnSampler sampler,
            long seed,
            int originX,
            int originZ,
            int spanBlocks,
            int columnWidth,
            EndSpikes spikes,
            EndGround ground,
            boolean structuresEnabled) {
        SECTIONS.incrementAndGet();
        // A spike reaching the footprint makes the section non-empty whatever the island values
        // are.
        if (spikes.mayReach(originX, originZ, spanBlocks)) {
            return false;
        }

        // Must equal the void threshold in build(), so a section judged void matches columns that
        // take the void path there.
        double floor = SeedColumnSampler.ISLAND_FLOOR + VOID_EPSILON;
        // Probes are never closer than ISLAND_CELL; wider columns probe at their own width. For
        // example, columnWidth 16 over a 64-block span gives 4 x 4 probes.
        int step = Math.max(ISLAND_CELL, columnWidth);
        for (int x = originX; x < originX + spanBlocks; x += step) {
            for (int z = originZ; z < originZ + spanBlocks; z += step) {
                if (sampler.endIslandValue(x, z) > floor) {
                    return false;
                }
            }
        }
        // The city test runs last; it may solve and cache city sites.
        if (structuresEnabled && EndFeatures.cityReaches(seed, sampler, ground, originX, originZ, spanBlocks)) {
            // A city's stamp reaches into this footprint.
            return false;
        }
        SECTIONS_SKIPPED.incrementAndGet();
        return true;
    }

    /** Turns a block state into the wrapper written for cover spans. */
    public interface BlockWrapping {
        IDhApiBlockStateWrapper wrap(BlockState state);
    }

    /**
     * Writes one column: a spike pillar, an island slab with its cover, or whatever stands over the void. Returns
     * whether anything solid was written.
     */
    public static boolean build(
            ColumnWriter column,
            SeedColumnSampler sampler,
            long seed,
            int worldX,
            int worldZ,
            int minY,
            int maxY,
            IDhApiBlockStateWrapper endStone,
            IDhApiBlockStateWrapper obsidian,
            IDhApiBlockStateWrapper air,
            IDhApiBiomeWrapper biome,
            EndSpikes spikes,
            EndFeatures.Cover cover,
            BlockWrapping blocks,
            SeedGenConfig.Settings settings,
            EndGround ground) {
        // A pillar wins over any island in the same column.
        int pillarTop = spikes.pillarTopAt(worldX, worldZ);
        if (pillarTop > minY) {
            // Spike pillars are solid obsidian from the bottom of the column, capped below its top.
            int top = Math.min(pillarTop, maxY - 1);
            column.add(0, top - minY, obsidian, biome, END_LIGHT);
            fillAir(column, top, maxY, minY, air, biome);
            return true;
        }
        double islandValue = sampler.endIslandValue(worldX, worldZ);

        // Most End columns are void and need no scan at all.
        if (islandValue <= SeedColumnSampler.ISLAND_FLOOR + VOID_EPSILON) {
            // A mask of 0x3ff picks counts that are multiples of 1024; each thread tests its own count.
            if ((VOID_SKIPS.incrementAndGet() & 0x3ff) == 0) {
                VOID_CHECKS.incrementAndGet();
                // Every 1024th void column is checked against the full scan.
                if (sampler.floatingSurfaceHeight(worldX, worldZ) >= minY) {
                    // The full scan found a surface where the island value said void.
                    VOID_MISSES.incrementAndGet();
                }
            }
            return buildOverVoid(column, sampler, seed, worldX, worldZ, minY, maxY, air, biome, cover, blocks, settings, ground);
        }

        // The scan starts at the ceiling this island value allows; every 4096th solid column is checked against the
        // scan from the full height.
        int topY = sampler.floatingSurfaceHeight(worldX, worldZ, scanCeilingFor(islandValue));
        // A mask of 0xfff picks counts that are multiples of 4096.
        if ((SOLID_COLUMNS.incrementAndGet() & 0xfff) == 0) {
            CEILING_CHECKS.incrementAndGet();
            int fromTrueCeiling = sampler.floatingSurfaceHeight(worldX, worldZ);
            if (fromTrueCeiling != topY) {
                CEILING_MISSES.incrementAndGet();
                // Keeps the largest gap seen between the bounded scan and the full scan.
                CEILING_WORST.accumulateAndGet(Math.abs(fromTrueCeiling - topY), Math::max);
            }
        }
        // The scan found nothing at or above minY.
        if (topY < minY) {
            return buildOverVoid(column, sampler, seed, worldX, worldZ, minY, maxY, air, biome, cover, blocks, settings, ground);
        }
        // Clamped only after the void test, so topY lies in [minY, maxY - 2] and at least one
        // block stays above the slab.
        topY = Mth.clamp(topY, minY, maxY - 2);
        // Bottom is held in [minY, topY], so the slab is always at least one block tall.
        int bottomY = Mth.clamp(sampler.slabBottom(worldX, worldZ, topY), minY, topY);

        HIGHEST_TOP.accumulateAndGet(topY, Math::max);
        LOWEST_BOTTOM.accumulateAndGet(bottomY, Math::min);
        // Writes nothing when the slab starts at minY.
        fillAir(column, minY, bottomY, minY, air, biome);
        // The end is exclusive, so +1 includes topY.
        column.add(bottomY - minY, topY - minY + 1, endStone, biome, END_LIGHT);

        // Cover starts on the block directly above the slab.
        int cursor = topY + 1;
        if (EndFeatures.sample(seed, sampler, ground, worldX, worldZ, cover, settings.trees(), settings.structures())
                && cover.spans != null) {
            cursor = emitCover(column, cover, minY, maxY, cursor, air, blocks, biome);
        }
        // Spans are written bottom-up and contiguous, so the column covers [minY, maxY) with no
        // gaps.
        fillAir(column, cursor, maxY, minY, air, biome);
        return true;
    }

    private static boolean buildOverVoid(
            ColumnWriter column,
            SeedColumnSampler sampler,
            long seed,
            int worldX,
            int worldZ,
            int minY,
            int maxY,
            IDhApiBlockStateWrapper air,
            IDhApiBiomeWrapper biome,
            EndFeatures.Cover cover,
            BlockWrapping blocks,
            SeedGenConfig.Settings settings,
            EndGround ground) {
        int cursor = minY;
        boolean solid = false;
        // Over the void only a city can reach.
        if (EndFeatures.sampleOverVoid(seed, sampler, ground, worldX, worldZ, cover, settings.structures())
                && cover.spans != null) {
            int after = emitCover(column, cover, minY, maxY, cursor, air, blocks, biome);
            // A cover whose spans were all clipped leaves the cursor unchanged and counts as not
            // solid.
            solid = after != cursor;
            cursor = after;
        }
        fillAir(column, cursor, maxY, minY, air, biome);
        return solid;
    }

    private static void fillAir(
            ColumnWriter column, int fromY, int toY, int minY, IDhApiBlockStateWrapper air, IDhApiBiomeWrapper biome) {
        // Empty or inverted ranges write nothing.
        if (toY > fromY) {
            column.add(fromY - minY, toY - minY, air, biome, END_LIGHT);
        }
    }

    /** Writes the cover's spans above the cursor with air in the gaps, and returns the new cursor. */
    private static int emitCover(
            ColumnWriter column,
            EndFeatures.Cover cover,
            int minY,
            int maxY,
            int cursor,
            IDhApiBlockStateWrapper air,
            BlockWrapping blocks,
            IDhApiBiomeWrapper biome) {
        for (var span : cover.spans.spans()) {
            // Spans must come bottom-up; any part below the cursor is dropped. For example, base
            // 70 with span 0..5 writes y70..y74 and moves the cursor to 75.
            int spanBottom = Math.max(cursor, cover.base + span.bottom());
            int spanTop = Math.min(maxY - 1, cover.base + span.top());
            // A span clipped to nothing is skipped and the cursor stays where it was.
            if (spanTop <= spanBottom) {
                continue;
            }
            fillAir(column, cursor, spanBottom, minY, air, biome);
            column.add(spanBottom - minY, spanTop - minY, blocks.wrap(span.state()), biome, END_LIGHT);
            cursor = spanTop;
        }
        return cursor;
    }
}
