// Stand-in for Minecraft's EndSpikeFeature: the End's obsidian pillars, placed from the world seed (own layout).
package net.minecraft.world.level.levelgen.feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.server.level.ServerLevel;

/** Ten obsidian pillars on a ring around the End's origin; which size stands where depends on the seed. */
public final class EndSpikeFeature {
    private static final int NUMBER_OF_SPIKES = 10;
    private static final int RING_RADIUS = 42;

    private EndSpikeFeature() {
    }

    /** The level's spikes, in ring order. */
    public static List<EndSpike> getSpikesForLevel(ServerLevel level) {
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < NUMBER_OF_SPIKES; i++) {
            sizes.add(i);
        }
        Collections.shuffle(sizes, new Random(level.getSeed()));
        List<EndSpike> spikes = new ArrayList<>();
        for (int i = 0; i < NUMBER_OF_SPIKES; i++) {
            double angle = 2.0 * Math.PI * i / NUMBER_OF_SPIKES;
            int size = sizes.get(i);
            int x = (int) Math.floor(RING_RADIUS * Math.cos(angle));
            int z = (int) Math.floor(RING_RADIUS * Math.sin(angle));
            // Bigger pillars are taller.
            spikes.add(new EndSpike(x, z, 2 + size / 3, 76 + size * 3));
        }
        return spikes;
    }

    /** One pillar: a disc of obsidian from the ground up to {@code height}. */
    public record EndSpike(int getCenterX, int getCenterZ, int getRadius, int getHeight) {
    }
}
