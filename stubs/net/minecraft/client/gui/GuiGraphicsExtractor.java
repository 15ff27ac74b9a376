// Stand-in for Minecraft's GuiGraphicsExtractor: what a screen draws its text on.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** One frame's draw calls. */
public final class GuiGraphicsExtractor {
    private final List<String> drawn = new ArrayList<>();

    /** Draws the text centred on {@code centreX}; this host has no window, so the text is kept. */
    public void centeredText(final Font font, final Component text, final int centreX, final int y,
                             final int colour) {
        drawn.add(text.getString());
    }

    /** The texts drawn this frame, for the host to show. */
    public List<String> drawn() {
        return drawn;
    }
}
