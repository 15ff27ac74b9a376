// Stand-in for Minecraft's GuiGraphicsExtractor: what a screen draws its text on.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** One frame's draw calls. */
public final class GuiGraphicsExtractor {

    /** Draws the text centred on {@code centreX}; this host has no window, so nothing is kept. */
    public void centeredText(final Font font, final Component text, final int centreX, final int y,
                             final int colour) {
    }
}
