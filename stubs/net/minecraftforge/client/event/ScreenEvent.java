// Stand-in for Forge's ScreenEvent: screen events, here the end of a screen's init.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

/** An event about one screen. */
public class ScreenEvent extends Event {

    private final Screen screen;

    public ScreenEvent(final Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** A screen's init. */
    public static class Init extends ScreenEvent {

        public Init(final Screen screen) {
            super(screen);
        }

        /** Posted after the screen built its widgets, on every init and resize. */
        public static class Post extends Init {

            public Post(final Screen screen) {
                super(screen);
            }

            /** Adds a widget to the screen, drawn and clicked like its own. */
            public void addListener(final AbstractWidget listener) {
                getScreen().renderables().add(listener);
            }
        }
    }
}
