// Stand-in for Fabric API's Screens: access to a screen's widgets.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/** Screen helpers. */
public final class Screens {

    private Screens() {
    }

    /** The screen's live widget list; what is added is drawn and clicked. */
    public static List<AbstractWidget> getWidgets(final Screen screen) {
        return screen.renderables();
    }
}
