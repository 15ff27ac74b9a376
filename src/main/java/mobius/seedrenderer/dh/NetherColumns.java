package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;

import java.util.concurrent.atomic.AtomicLong;

import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Turns a column of the Nether's noise into runs of blocks.
 *
 * <p>The column is marched at the sampler's cell height and each change between solid and open
 * is found by bisection, so a column is written as a handful of runs instead of block by block.
 * Open runs are lava below the lava level and air above it.
 */
public final class NetherColumns {
    /** The sky does not reach the Nether. */
    private static final int SKY_LIGHT = 0;

    /** Light level of lava. */
    private static final int LAVA_LIGHT = 15;

    private static final int AMBIENT_LIGHT = 0;

    /** Open blocks below this level are lava, at and above it air. */
    private static final int LAVA_LEVEL = 32;

    /** Most run boundaries a column's profile holds. */
    private static final int MAX_RUNS = 20;

    /** Counters for the summary; they count and do not decide. */
    private static final AtomicLong COLUMNS = new AtomicLong();
    private static final AtomicLong RUNS = new AtomicLong();
    private static final AtomicLong SAMPLES = new AtomicLong();

    private NetherColumns() {}

    public static String summary() {
        // At least 1 so the averages divide safely before any column; the printed count is the
        // real one.
        long columns = Math.max(1, COLUMNS.get());
        return String.format(
                "nether: %d columns, %.1f runs, %.1f samples each",
                COLUMNS.get(), (double) RUNS.get() / columns, (double) SAMPLES.get() / columns);
    }

    /** Wraps a block state for Distant Horizons. */
    public interface BlockWrapping {
        IDhApiBlockStateWrapper wrap(BlockState state);
    }

    /** The blocks and biome a section's columns are written with. */
    public record Palette(
            IDhApiBlockStateWrapper floor,
            IDhApiBlockStateWrapper ceiling,
            IDhApiBlockStateWrapper filler,
            IDhApiBiomeWrapper biome) {}

    /**
     * The runs of one column as the march found them.
     *
     * <p>{@code bounds[0]} is the bottom of the region and {@code bounds[count]} the top, with
     * runs alternating between solid and open in between.
     */
    public static final class Profile {
        /**
         * One more than MAX_RUNS, since the march caps count at MAX_RUNS and bounds[count] is
         * written.
         */
        private final int[] bounds = new int[MAX_RUNS + 1];
        private int count;
        private boolean startsSolid;

        /** Whether run {@code index} is solid rather than air and lava. */
        private boolean solidRun(int index) {
            // Run 0 has the bottom sample's solidity and runs alternate from there: startsSolid
            // true makes the even runs solid.
            return startsSolid == ((index & 1) == 0);
        }
    }

    /** Emits one column's runs, with any feature cover drawn into its open runs. */
    public static void build(
            ColumnWriter column,
            SeedColumnSampler sampler,
            Profile profile,
            NetherGround ground,
            NetherBiomes biome,
            NetherFeatures.Cover cover,
            BlockWrapping blocks,
            SeedGenConfig.Settings settings,
            long seed,
            int worldX,
            int worldZ,
            int minY,
            int maxY,
            Palette palette,
            IDhApiBlockStateWrapper air,
            IDhApiBlockStateWrapper lava,
            IDhApiBlockStateWrapper bedrock,
            IDhApiBlockStateWrapper basalt,
            IDhApiBlockStateWrapper fire,
            IDhApiBlockStateWrapper brick) {
        COLUMNS.incrementAndGet();
        march(sampler, profile, worldX, worldZ, minY, maxY);

        boolean found = NetherFeatures.sample(
                seed, sampler, ground, biome, worldX, worldZ, cover, settings.trees(), settings.structures());
        // only a cover that has something to draw counts
        boolean covered = found
                && (cover.spans != null || cover.fortress != null || cover.shape != NetherFeatures.Shape.NONE);
        // Without a cover, bottom MAX_VALUE and top MIN_VALUE make the overlap test below always
        // fail.
        int coverBottom = covered ? cover.base : Integer.MAX_VALUE;
        int coverTop = !covered ? Integer.MIN_VALUE : cover.spans != null ? cover.base + cover.spans.top() : cover.shapeTop;
        // a supported fortress column reaches down to the floor of the open run it stands in
        boolean supported = cover.fortress != null
                && NetherFortressShapes.supportsAt(cover.fortress, worldX, worldZ);
        // The cover's bottom moves down to the floor of the open run it starts in.
        if (supported) {
            coverBottom = openRunFloor(profile, coverBottom);
        }
        for (int i = 0; i < profile.count; i++) {
            int bottom = profile.bounds[i];
            int top = profile.bounds[i + 1];
            // Bisection can leave two equal bounds; such empty runs write nothing.
            if (top <= bottom) {
                continue;
            }
            RUNS.incrementAndGet();
            if (profile.solidRun(i)) {
                emitSolid(column, profile, bottom, top, minY, maxY, palette, bedrock);
                continue;
            }
            // Half-open overlap of the run [bottom, top) with the cover [coverBottom, coverTop).
            if (!covered || coverTop <= bottom || coverBottom >= top) {
                emitOpen(column, profile, bottom, top, minY, palette, air, lava);
                continue;
            }

            // open below the cover, the cover itself, then open again above it
            emitOpen(column, profile, bottom, Math.max(bottom, coverBottom), minY, palette, air, lava);
            // emitCover returns where its blocks stopped, so the rest of the open run above it is
            // air or lava again.
            int cursor =
                    emitCover(column, cover, profile, supported, Math.max(bottom, coverBottom), Math.min(top, coverTop), minY, palette, air, blocks, basalt, fire, brick, worldX, worldZ);
            emitOpen(column, profile, cursor, top, minY, palette, air, lava);
        }
    }

    /**
     * The top block of the highest solid run below the region's top run, or
     * {@link Integer#MIN_VALUE} if there is none at or above the lava level.
     */
    static int floorOf(
            SeedColumnSampler sampler, Profile profile, int worldX, int worldZ, int minY, int maxY) {
        march(sampler, profile, worldX, worldZ, minY, maxY);
        // Starts at count - 2, skipping the top run.
        for (int i = profile.count - 2; i >= 0; i--) {
            if (profile.solidRun(i)) {
                int top = profile.bounds[i + 1] - 1;
                // A floor under the lava level is reported as none.
                return top < LAVA_LEVEL ? Integer.MIN_VALUE : top;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * The blocks of a cover over {@code [fromY, toY)}, returning where they stopped, which is
     * where the air resumes.
     */
    private static int emitCover(
            ColumnWriter column,
            NetherFeatures.Cover cover,
            Profile profile,
            boolean supported,
            int fromY,
            int toY,
            int minY,
            Palette palette,
            IDhApiBlockStateWrapper air,
            BlockWrapping blocks,
            IDhApiBlockStateWrapper basalt,
            IDhApiBlockStateWrapper fire,
            IDhApiBlockStateWrapper brick,
            int worldX,
            int worldZ) {
        if (cover.fortress != null) {
            return NetherFortressShapes.emit(
                    column,
                    cover.fortress,
                    supported,
                    worldX,
                    worldZ,
                    fromY,
                    toY,
                    minY,
                    brick,
                    air,
                    palette.biome(),
                    lightAt(fromY),
                    SKY_LIGHT);
        }
        if (cover.shape != NetherFeatures.Shape.NONE) {
            // An empty range writes nothing.
            if (toY <= fromY) {
                return fromY;
            }
            boolean onFire = cover.shape == NetherFeatures.Shape.FIRE;
            column.add(
                    fromY - minY,
                    toY - minY,
                    onFire ? fire : basalt,
                    palette.biome(),
                    onFire ? LAVA_LIGHT : lightAt(fromY),
                    SKY_LIGHT);
            return toY;
        }
        int cursor = fromY;
        for (TreeTemplate.Span span : cover.spans.spans()) {
            // Span heights are relative to cover.base and are clipped to [cursor, toY); gaps
            // between spans are filled with air.
            int start = Math.max(cursor, cover.base + span.bottom());
            int end = Math.min(toY, cover.base + span.top());
            if (end <= start) {
                continue;
            }
            if (start > cursor) {
                column.add(cursor - minY, start - minY, air, palette.biome(), lightAt(cursor), SKY_LIGHT);
            }
            column.add(start - minY, end - minY, blocks.wrap(span.state()), palette.biome(), lightAt(start), SKY_LIGHT);
            cursor = end;
        }
        return cursor;
    }

    /**
     * Walks the column at the sampler's cell height and records every change between solid
     * and open, each found exactly by bisection.
     */
    private static void march(SeedColumnSampler sampler, Profile profile, int worldX, int worldZ,
            int minY, int maxY) {
        int step = sampler.cellHeight();
        // Samples stop at the top block; the region top maxY closes the last run.
        int lastBlock = maxY - 1;
        boolean previous = sampler.solidAt(worldX, minY, worldZ);
        int samples = 1;
        profile.startsSolid = previous;
        profile.count = 0;
        profile.bounds[0] = minY;

        // Stops after MAX_RUNS - 1 boundaries so the final maxY still fits; any changes above that
        // fold into the last run.
        for (int y = minY; y < lastBlock && profile.count < MAX_RUNS - 1; ) {
            int next = Math.min(y + step, lastBlock);
            boolean solid = sampler.solidAt(worldX, next, worldZ);
            samples++;
            if (solid != previous) {
                // Only sample points are compared, so solidity that flips and flips back within
                // one step is not seen.
                profile.bounds[++profile.count] = crossing(sampler, worldX, worldZ, y, next, previous);
                // Adds the bisection's sample count, ceil(log2(step)): step 8 gives 3.
                samples += crossingSamples(step);
                previous = solid;
            }
            y = next;
        }
        profile.bounds[++profile.count] = maxY;
        SAMPLES.addAndGet(samples);
    }

    /** The first block above {@code inside} whose solidity differs from {@code inSolid}, up to {@code outside}. */
    private static int crossing(
            SeedColumnSampler sampler, int worldX, int worldZ, int inside, int outside, boolean inSolid) {
        int lowY = inside;
        int highY = outside;
        // lowY keeps inSolid's solidity and highY the other; the loop ends when they are
        // adjacent.
        while (highY - lowY > 1) {
            int mid = (lowY + highY) >>> 1;
            if (sampler.solidAt(worldX, mid, worldZ) == inSolid) lowY = mid; else highY = mid;
        }
        return highY;
    }

    private static int crossingSamples(int step) {
        return 32 - Integer.numberOfLeadingZeros(Math.max(1, step - 1));
    }

    private static void emitOpen(
            ColumnWriter column,
            Profile profile,
            int fromY,
            int toY,
            int minY,
            Palette palette,
            IDhApiBlockStateWrapper air,
            IDhApiBlockStateWrapper lava) {
        if (toY <= fromY) {
            return;
        }
        // lava below the lava level, air above it
        int split = Math.min(toY, LAVA_LEVEL);
        if (split > fromY) {
            // Column heights are offsets from minY.
            column.add(fromY - minY, split - minY, lava, palette.biome(), LAVA_LIGHT, SKY_LIGHT);
        }
        if (toY > split) {
            int from = Math.max(fromY, split);
            column.add(from - minY, toY - minY, air, palette.biome(), lightAt(from), SKY_LIGHT);
        }
    }

    private static void emitSolid(
            ColumnWriter column,
            Profile profile,
            int fromY,
            int toY,
            int minY,
            int maxY,
            Palette palette,
            IDhApiBlockStateWrapper bedrock) {
        int y = fromY;
        // the bottom block of the run, bedrock at the region's bottom
        column.add(y - minY, y + 1 - minY, y == minY ? bedrock : palette.ceiling(), palette.biome(), lightAt(y), SKY_LIGHT);
        y++;

        // Keeps the run's last block for the top: run 10..12 gets bottom 10 and top 11 with no
        // filler, and run 10..11 gets only its bottom block.
        int meetY = Math.max(y, toY - 1);
        if (meetY > y) {
            column.add(y - minY, meetY - minY, palette.filler(), palette.biome(), lightAt(y), SKY_LIGHT);
            y = meetY;
        }
        // the top block of the run, bedrock at the region's top
        if (toY > y) {
            column.add(y - minY, toY - minY, toY == maxY ? bedrock : palette.floor(), palette.biome(), lightAt(y), SKY_LIGHT);
        }
    }

    /** The floor of the open run containing {@code blockY}, or {@code blockY} if it is in none. */
    private static int openRunFloor(Profile profile, int blockY) {
        for (int j = 0; j < profile.count; j++) {
            // Runs are half-open, so the block at bounds[j + 1] is already the solid run above.
            if (!profile.solidRun(j) && blockY >= profile.bounds[j] && blockY < profile.bounds[j + 1]) {
                return profile.bounds[j];
            }
        }
        return blockY;
    }

    /** Light falling off from the lava level: 15 there, one less per block away, never below 0. */
    private static int lightAt(int blockY) {
        int distance = Math.abs(blockY - LAVA_LEVEL);
        // y = 40 gives 7; y = 32 gives 15; at or below 17 and at or above 47 it is 0.
        return distance >= LAVA_LIGHT ? 0 : LAVA_LIGHT - distance;
    }

}
