// Stand-in for Minecraft's Heightmap: only the heightmap kind a generator's base height is asked for.
package net.minecraft.world.level.levelgen;

/** Heightmaps. */
public final class Heightmap {
    private Heightmap() {
    }

    /** Which blocks a heightmap counts. */
    public enum Types {
        /** Solid blocks only, as world generation sees them: fluid does not count. */
        OCEAN_FLOOR_WG
    }
}
