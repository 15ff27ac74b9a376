// Stand-in for Distant Horizons' config screen: the screen DH's settings open in.
package com.seibel.distanthorizons.common.wrappers.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** DH's own settings screen; closing it returns to the screen it was opened from. */
public class ConfigScreen extends Screen {

    private final Screen parent;

    public ConfigScreen(final Screen parent) {
        super(Component.literal("Distant Horizons"));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(parent);
    }
}
