// Stand-in for Minecraft's Tooltip: the text shown while a widget is hovered.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget's hover text. */
public record Tooltip(Component message) {

    public static Tooltip create(final Component message) {
        return new Tooltip(message);
    }
}
