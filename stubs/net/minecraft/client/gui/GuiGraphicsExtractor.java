// Stand-in for Minecraft's GuiGraphicsExtractor: records the text a screen draws, so a host can print it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Collects one frame's draw calls; the stand-in keeps them as text instead of rendering. */
public final class GuiGraphicsExtractor {
    /** One string drawn, with its left edge, top and ARGB colour. */
    public record Text(String text, int x, int y, int colour) {
    }

    private final List<Text> texts = new ArrayList<>();

    /** Draws the text centred on {@code centreX}. */
    public void centeredText(final Font font, final Component text, final int centreX, final int y,
                             final int colour) {
        this.texts.add(new Text(text.getString(), centreX - font.width(text) / 2, y, colour));
    }

    /** @return everything drawn so far, in drawing order. */
    public List<Text> texts() {
        return List.copyOf(this.texts);
    }
}
