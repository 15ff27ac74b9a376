// Stand-in for Fabric API's Event: listeners registered in order, called through one invoker.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.function.Function;

/**
 * Listeners of type {@code T}; {@link #invoker()} calls all of them in registration order. The
 * invoker is rebuilt on each register, so one fetched earlier does not see later listeners.
 */
public final class Event<T> {

    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private T[] listeners;
    private volatile T invoker;

    /** @param invokerFactory builds one listener that calls every listener in the array */
    @SuppressWarnings("unchecked")
    public Event(final Class<? super T> type, final Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        this.listeners = (T[]) Array.newInstance(type, 0);
        this.invoker = invokerFactory.apply(this.listeners);
    }

    public T invoker() {
        return invoker;
    }

    @SuppressWarnings("unchecked")
    public synchronized void register(final T listener) {
        final T[] grown = (T[]) Array.newInstance(type, listeners.length + 1);
        System.arraycopy(listeners, 0, grown, 0, listeners.length);
        grown[listeners.length] = listener;
        listeners = grown;
        invoker = invokerFactory.apply(grown);
    }
}
