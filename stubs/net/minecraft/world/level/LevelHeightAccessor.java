// Stand-in for Minecraft's LevelHeightAccessor: a world's vertical range.
package net.minecraft.world.level;

/** The vertical range of a level. */
public interface LevelHeightAccessor {
    int getMinY();

    int getHeight();

    /** One above the top block. */
    default int getMaxY() {
        return getMinY() + getHeight();
    }
}
