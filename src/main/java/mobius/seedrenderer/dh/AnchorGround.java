package mobius.seedrenderer.dh;

import java.util.Arrays;

import mobius.seedrenderer.sample.LodCaches;
import mobius.seedrenderer.sample.SampleQuality;
import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.util.Mth;

/**
 * The ground trees are anchored on when columns are finer than a noise cell: each tree cell reads
 * its own surface and biome rule. Heights are data-source heights, counted up from the level's
 * minimum Y, like the column being written. Built per thread on that thread's sampler and palette.
 *
 * <p>Building one binds the palette to the level's sea level. Neighbouring columns search the
 * same tree cells, so the surface and rule found at each probed position are kept in a
 * direct-mapped cache.
 */
public final class AnchorGround implements TreeCover.Ground {
    private static final int SLOTS = 2048;
    /** Unreachable for real columns, whose block coordinates fit well inside 28 bits. */
    private static final long NO_COLUMN = Long.MIN_VALUE;

    private final SeedColumnSampler sampler;
    private final SurfaceBlocks palette;
    private final int minY;
    private final int seaLevel;

    private final long[] keys = new long[SLOTS];
    private final int[] surfaceYs = new int[SLOTS];
    private final TreeCover.Rule[] rules = new TreeCover.Rule[SLOTS];
    private final boolean[] ruleKnown = new boolean[SLOTS];

    public AnchorGround(SeedColumnSampler sampler, SurfaceBlocks palette, int minY, int seaLevel) {
        this.sampler = sampler;
        this.palette = palette;
        this.minY = minY;
        this.seaLevel = seaLevel;
        // The palette is this thread's for the same level, and the sampler knows that level's sea.
        palette.bindSeaLevel(seaLevel);
        Arrays.fill(keys, NO_COLUMN);
    }

    /** The first free height above the surface block, as the column writer counts it. */
    @Override
    public int surfaceTopAt(int blockX, int blockZ) {
        return surfaceYs[slotFor(blockX, blockZ)] - minY + 1;
    }

    /** The height just above the highest water block. */
    @Override
    public int waterTop() {
        return seaLevel - minY;
    }

    /**
     * The rule of the biome at this column, where a tree of it could stand: on land from the biome's
     * lowest tree height up, or in water no deeper than the biome allows; {@code null} elsewhere.
     */
    @Override
    public TreeCover.Rule ruleAt(int blockX, int blockZ) {
        int slot = slotFor(blockX, blockZ);
        if (!ruleKnown[slot]) {
            int surfaceY = surfaceYs[slot];
            // The biome is read where the column itself reads it: at sea level for sea floors.
            SurfaceBlocks.Surface surface = palette.surfaceFor(sampler.biome(blockX, Math.max(surfaceY, seaLevel), blockZ));
            boolean standing = surfaceY >= surface.minTreeY()
                    || surfaceY < seaLevel - 1 && seaLevel - surfaceY <= surface.maxFeatureWaterDepth();
            rules[slot] = standing ? surface.trees() : null;
            ruleKnown[slot] = true;
        }
        return rules[slot];
    }

    /** Finds or fills the slot of a column; filling solves its surface as the column writer does. */
    private int slotFor(int blockX, int blockZ) {
        long key = LodCaches.columnKey(blockX, blockZ);
        int slot = EndGround.mix(key) & (SLOTS - 1);
        if (keys[slot] != key) {
            keys[slot] = key;
            surfaceYs[slot] = Mth.clamp(sampler.surfaceHeight(blockX, blockZ, SampleQuality.STANDARD), minY, sampler.maxY() - 2);
            rules[slot] = null;
            ruleKnown[slot] = false;
        }
        return slot;
    }
}
