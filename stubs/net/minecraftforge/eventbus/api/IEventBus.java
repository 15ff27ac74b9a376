// Stand-in for Forge's IEventBus: typed listeners and posting.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** Delivers each posted event to the listeners whose event type it is an instance of. */
public interface IEventBus {

    /** Adds a listener for the event type the consumer takes. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /**
     * Delivers the event to every listener of its type, in the order they were added.
     *
     * @return whether the event was cancelled; none of the events posted here can be
     */
    boolean post(Event event);
}
