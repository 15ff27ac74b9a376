// Stand-in for Forge's MinecraftForge: the game event bus.
package net.minecraftforge.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

/** Holds the game event bus, on which the host posts game events. */
public final class MinecraftForge {

    public static final IEventBus EVENT_BUS = new GameBus();

    static {
        // Forge posts Init.Post at the end of Screen.init; the stand-in Screen offers that hook.
        Screen.addAfterInitListener(screen -> EVENT_BUS.post(new ScreenEvent.Init.Post(screen)));
    }

    private MinecraftForge() {
    }

    /**
     * A listener added as a lambda or method reference carries no runtime trace of its event type,
     * so each event is offered to every listener and one whose cast to its parameter type fails is
     * skipped; that cast happens in the listener's own synthetic frame, so a ClassCastException thrown
     * from inside the listener's body is told apart and passed on.
     */
    private static final class GameBus implements IEventBus {

        private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Event> void addListener(final Consumer<T> consumer) {
            listeners.add((Consumer<Event>) consumer);
        }

        @Override
        public boolean post(final Event event) {
            for (Consumer<Event> listener : listeners) {
                try {
                    listener.accept(event);
                } catch (ClassCastException e) {
                    if (!thrownByListenerCast(e)) {
                        throw e;
                    }
                }
            }
            return false;
        }

        /** Whether nothing but synthetic lambda frames lie between this bus and where the cast failed. */
        private static boolean thrownByListenerCast(final ClassCastException e) {
            for (StackTraceElement frame : e.getStackTrace()) {
                if (frame.getClassName().equals(GameBus.class.getName())) {
                    return true;
                }
                if (!frame.getClassName().contains("$$Lambda")) {
                    return false;
                }
            }
            return false;
        }
    }
}
