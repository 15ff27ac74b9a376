// Stand-in for Fabric API's ScreenEvents: the after-init event, fired after every screen (re)init.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Screen events. */
public final class ScreenEvents {

    /** Fired after a screen has been initialised or resized, with its widgets built. */
    public static final Event<AfterInit> AFTER_INIT = new Event<>(AfterInit.class,
            listeners -> (client, screen, scaledWidth, scaledHeight) -> {
                for (AfterInit listener : listeners) {
                    listener.afterInit(client, screen, scaledWidth, scaledHeight);
                }
            });

    static {
        // Fabric hooks the end of Screen.init; the stand-in Screen offers that hook.
        Screen.addAfterInitListener(screen ->
                AFTER_INIT.invoker().afterInit(Minecraft.getInstance(), screen, screen.width, screen.height));
    }

    private ScreenEvents() {
    }

    /** A listener for {@link #AFTER_INIT}. */
    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }
}
