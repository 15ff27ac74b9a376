// Stand-in for Distant Horizons' config screen: the screen DH's settings open in.
package com.seibel.distanthorizons.common.wrappers.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** DH's own settings screen. */
public class ConfigScreen extends Screen {

    /** @param parent the screen it was opened from; closing it here returns to the game */
    public ConfigScreen(final Screen parent) {
        super(Component.literal("Distant Horizons"));
    }
}
