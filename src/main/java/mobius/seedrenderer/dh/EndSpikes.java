package mobius.seedrenderer.dh;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.feature.EndSpikeFeature;

/**
 * The End's obsidian pillars, read from the level's spike feature.
 *
 * <p>If the spikes cannot be read, there are none.
 */
public final class EndSpikes {
    /** The square around the origin outside which no spike is looked for. */
    private static final int BOUNDING_RADIUS = 60;

    private final int[] centreX;
    private final int[] centreZ;
    private final int[] radiusSquared;
    private final int[] height;

    private EndSpikes(int[] centreX, int[] centreZ, int[] radiusSquared, int[] height) {
        this.centreX = centreX;
        this.centreZ = centreZ;
        this.radiusSquared = radiusSquared;
        this.height = height;
    }

    public static EndSpikes forLevel(ServerLevel level) {
        try {
            List<EndSpikeFeature.EndSpike> spikes = EndSpikeFeature.getSpikesForLevel(level);
            int count = spikes.size();
            int[] x = new int[count];
            int[] z = new int[count];
            // squared radius with one block of slack at the disc's edge
            int[] r2 = new int[count];
            int[] h = new int[count];
            for (int i = 0; i < count; i++) {
                EndSpikeFeature.EndSpike spike = spikes.get(i);
                x[i] = spike.getCenterX();
                z[i] = spike.getCenterZ();
                // Using the square avoids a square root per query; radius 3 gives 9 + 1 = 10, so
                // (3, 1) at distance squared 10 still counts.
                r2[i] = spike.getRadius() * spike.getRadius() + 1;
                h[i] = spike.getHeight();
            }
            return new EndSpikes(x, z, r2, h);
        } catch (Throwable unavailable) {
            return new EndSpikes(new int[0], new int[0], new int[0], new int[0]);
        }
    }

    /** The pillar standing at this column, or {@link EndGround#VOID}. */
    public int pillarTopAt(int worldX, int worldZ) {
        // Bounds are inclusive, so -60 and 60 are still tested; anything outside the square skips
        // the loop.
        if (worldX < -BOUNDING_RADIUS
                || worldX > BOUNDING_RADIUS
                || worldZ < -BOUNDING_RADIUS
                || worldZ > BOUNDING_RADIUS) {
            return EndGround.VOID;
        }
        // Where discs overlap, the earliest spike in the level's list wins.
        for (int i = 0; i < centreX.length; i++) {
            int dx = worldX - centreX[i];
            int dz = worldZ - centreZ[i];
            if (dx * dx + dz * dz <= radiusSquared[i]) {
                return height[i];
            }
        }
        return EndGround.VOID;
    }

    /** Whether the square {@code [originX, originX + spanBlocks)} could be covered by any spike at all. */
    public boolean mayReach(int originX, int originZ, int spanBlocks) {
        // Overlap of the half-open span with the inclusive square: origin -64, span 4 covers
        // -64..-61 and gives -60 > -60, false.
        return originX <= BOUNDING_RADIUS
                && originX + spanBlocks > -BOUNDING_RADIUS
                && originZ <= BOUNDING_RADIUS
                && originZ + spanBlocks > -BOUNDING_RADIUS;
    }
}
