// Stand-in for Minecraft's Font: measures text so drawn strings can be placed; nothing is rasterised.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** The default font's metrics, with every glyph taken as the common 6 pixel advance. */
public final class Font {
    /** @return the width of the text in GUI pixels. */
    public int width(final Component text) {
        return text.getString().length() * 6;
    }
}
