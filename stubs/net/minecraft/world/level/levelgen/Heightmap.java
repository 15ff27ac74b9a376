// Stand-in for Minecraft's Heightmap: only the heightmap kinds a generator's base height is asked for.
package net.minecraft.world.level.levelgen;

/** Heightmaps. */
public final class Heightmap {
    private Heightmap() {
    }

    /** Which blocks a heightmap counts. */
    public enum Types {
        WORLD_SURFACE_WG(true),
        OCEAN_FLOOR_WG(false),
        WORLD_SURFACE(true),
        OCEAN_FLOOR(false),
        MOTION_BLOCKING(true);

        private final boolean countsFluid;

        Types(boolean countsFluid) {
            this.countsFluid = countsFluid;
        }

        /** Whether fluid counts as the surface. */
        public boolean countsFluid() {
            return countsFluid;
        }
    }
}
