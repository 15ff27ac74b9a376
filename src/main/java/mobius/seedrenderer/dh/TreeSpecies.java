package mobius.seedrenderer.dh;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Every tree the placement can grow, with its blocks, its trunk height and the generic shape of its canopy.
 */
public enum TreeSpecies {
    /**
     * Arguments: log, leaves, shortest trunk, extra trunk variation, canopy radius, canopy height,
     * profile. For example, oak trunks are 4 to 6 tall.
     */
    OAK(Blocks.OAK_LOG, Blocks.OAK_LEAVES, 4, 2, 2.4f, 4, Profile.BLOB),
    BIRCH(Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES, 5, 2, 2.2f, 4, Profile.BLOB),
    SPRUCE(Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES, 5, 3, 2.5f, 6, Profile.CONE),
    MEGA_SPRUCE(Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES, 13, 8, 3.2f, 15, Profile.CONE),
    JUNGLE(Blocks.JUNGLE_LOG, Blocks.JUNGLE_LEAVES, 4, 8, 2.2f, 3, Profile.BLOB),
    MEGA_JUNGLE(Blocks.JUNGLE_LOG, Blocks.JUNGLE_LEAVES, 14, 12, 2.6f, 3, Profile.BLOB),
    ACACIA(Blocks.ACACIA_LOG, Blocks.ACACIA_LEAVES, 6, 3, 4.0f, 1, Profile.PLATE),
    DARK_OAK(Blocks.DARK_OAK_LOG, Blocks.DARK_OAK_LEAVES, 6, 2, 3.4f, 4, Profile.BLOB),
    PALE_OAK(Blocks.PALE_OAK_LOG, Blocks.PALE_OAK_LEAVES, 6, 2, 3.4f, 4, Profile.BLOB),
    CHERRY(Blocks.CHERRY_LOG, Blocks.CHERRY_LEAVES, 7, 1, 4.6f, 5, Profile.BLOB),
    MANGROVE(Blocks.MANGROVE_LOG, Blocks.MANGROVE_LEAVES, 3, 2, 4.2f, 2, Profile.PLATE),
    SWAMP_OAK(Blocks.OAK_LOG, Blocks.OAK_LEAVES, 5, 3, 3.0f, 3, Profile.BLOB),
    /**
     * A canopy height of 0 on a plate still yields 1 block, since canopyTopAt returns at least 1
     * for plates.
     */
    CACTUS(Blocks.CACTUS, Blocks.CACTUS, 3, 1, 0.6f, 0, Profile.PLATE),
    BAMBOO(Blocks.BAMBOO_BLOCK, Blocks.BAMBOO_BLOCK, 12, 4, 0.7f, 0, Profile.PLATE),
    RED_MUSHROOM(Blocks.MUSHROOM_STEM, Blocks.RED_MUSHROOM_BLOCK, 5, 2, 2.6f, 1, Profile.PLATE),
    ISLAND_RED_MUSHROOM(Blocks.MUSHROOM_STEM, Blocks.RED_MUSHROOM_BLOCK, 6, 3, 3.0f, 2, Profile.PLATE),
    BROWN_MUSHROOM(Blocks.MUSHROOM_STEM, Blocks.BROWN_MUSHROOM_BLOCK, 4, 1, 3.2f, 1, Profile.PLATE),
    JUNGLE_BUSH(Blocks.JUNGLE_LOG, Blocks.JUNGLE_LEAVES, 1, 0, 2.0f, 2, Profile.BLOB),
    /**
     * The trunk ranges from 8 to 24 blocks.
     */
    ICE_SPIKE(Blocks.PACKED_ICE, Blocks.PACKED_ICE, 8, 16, 1.5f, 8, Profile.CONE),
    /** Floats on the water rather than growing from the ground. */
    ICEBERG(Blocks.PACKED_ICE, Blocks.PACKED_ICE, 0, 0, 8.0f, 11, Profile.CONE),
    BLUE_ICEBERG(Blocks.BLUE_ICE, Blocks.PACKED_ICE, 0, 0, 10.0f, 14, Profile.CONE),
    ;

    /**
     * What {@link #canopyTopAt} stands for, as the shapes a tree actually has.
     */
    public enum Profile {
        /**
         * Round like an ellipsoid, highest over the trunk and rounding to nothing at the edge.
         */
        BLOB,
        /**
         * Straight from the trunk to a point.
         */
        CONE,
        /**
         * One flat slab at a single height across the whole spread.
         */
        PLATE,
    }

    private final BlockState log;
    private final BlockState leaves;
    /** The shortest trunk; a height draw adds up to {@link #trunkVariation} more. */
    private final int trunkHeight;
    private final int trunkVariation;
    /** The widest the canopy reaches, in blocks from the trunk. */
    private final float canopyRadius;
    /** How far the canopy rises above the trunk top at its highest. */
    private final int canopyHeight;
    private final Profile profile;

    /**
     * How far a template sinks below the ground it grows from; no species sinks.
     */
    public int sinkDepth() {
        return 0;
    }

    /**
     * Only these two float. This decides both the water-level base and the far-cell presence
     * ceiling.
     */
    public boolean floats() {
        return this == ICEBERG || this == BLUE_ICEBERG;
    }

    TreeSpecies(final Block log, final Block leaves, final int trunkHeight, final int trunkVariation,
                final float canopyRadius, final int canopyHeight, final Profile profile) {
        this.log = log.defaultBlockState();
        this.leaves = leaves.defaultBlockState();
        this.trunkHeight = trunkHeight;
        this.trunkVariation = trunkVariation;
        this.canopyRadius = canopyRadius;
        this.canopyHeight = canopyHeight;
        this.profile = profile;
    }

    public BlockState log() {
        return this.log;
    }

    public BlockState leaves() {
        return this.leaves;
    }

    public float canopyRadius() {
        return this.canopyRadius;
    }

    /**
     * The trunk height for a height draw {@code variation} in [0, 1).
     */
    public int trunkHeightFor(final float variation) {
        // Truncation spreads draws over 0 to trunkVariation extra. For oak, a draw of 0.9 gives 4
        // + (int) 2.7 = 6.
        return this.trunkHeight + (int) (variation * (this.trunkVariation + 1));
    }

    /**
     * How far above the trunk top the canopy reaches at {@code radius} blocks from the trunk, or -1 if that is outside the canopy.
     */
    public float canopyTopAt(final float radius) {
        // A radius exactly on the edge still counts as canopy; blob and cone give 0 there.
        if (radius > this.canopyRadius) {
            return -1f;
        }
        final float t = radius / this.canopyRadius;
        return switch (this.profile) {
            // For example, oak at 1.2 blocks gives t = 0.5 and 4 × √0.75 ≈ 3.46.
            case BLOB -> this.canopyHeight * (float) Math.sqrt(Math.max(0.0, 1.0 - t * t));
            case CONE -> this.canopyHeight * (1.0f - t);
            case PLATE -> Math.max(1f, this.canopyHeight);
        };
    }

    /**
     * How far below the trunk top the lowest leaf of a blob canopy hangs at {@code radius}; 0 for the other profiles.
     */
    public float canopyBottomAt(final float radius) {
        if (this.profile != Profile.BLOB) {
            return 0f;
        }
        // There is no radius guard here; past the edge the clamp makes the result 0.
        final float t = radius / this.canopyRadius;
        // The result is negative, an offset below the trunk top reaching 40% of the canopy height
        // at the trunk.
        return -this.canopyHeight * 0.4f * (float) Math.sqrt(Math.max(0.0, 1.0 - t * t));
    }
}
