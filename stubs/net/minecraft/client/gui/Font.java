// Stand-in for Minecraft's Font: the font a screen hands to its draw calls.
package net.minecraft.client.gui;

/** The default font; this host rasterises nothing, so it needs no metrics. */
public final class Font {
}
