// Stand-in for Minecraft's NoiseSettings: a dimension's height range and noise cell size.
package net.minecraft.world.level.levelgen;

/** Height range and cell size; sizes are in quarts (4 blocks). */
public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {

    public int getCellWidth() {
        return noiseSizeHorizontal * 4;
    }

    public int getCellHeight() {
        return noiseSizeVertical * 4;
    }
}
