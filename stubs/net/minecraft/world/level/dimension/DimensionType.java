// Stand-in for Minecraft's DimensionType: a dimension's ceiling and height range.
package net.minecraft.world.level.dimension;

/** What kind of dimension a level is. */
public record DimensionType(boolean hasCeiling, int minY, int height) {
}
