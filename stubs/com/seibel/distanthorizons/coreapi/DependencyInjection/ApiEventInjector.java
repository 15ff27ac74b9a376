// Stand-in for Distant Horizons' ApiEventInjector: holds event handlers and fires them.
package com.seibel.distanthorizons.coreapi.DependencyInjection;

import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

/**
 * Handlers per abstract event class. A host fires an event as DH does, e.g.
 * {@code fireAllEvents(DhApiLevelLoadEvent.class, new DhApiLevelLoadEvent.EventParam(levelWrapper))}.
 */
public class ApiEventInjector {

    public static final ApiEventInjector INSTANCE = new ApiEventInjector();

    private final Map<Class<?>, List<IDhApiEvent<?>>> handlersByEvent = new ConcurrentHashMap<>();

    /** @throws IllegalArgumentException when the handler is not of the event class */
    public void bind(final Class<? extends IDhApiEvent> eventInterface, final IDhApiEvent<?> handler) {
        if (!eventInterface.isInstance(handler)) {
            throw new IllegalArgumentException(handler.getClass().getName() + " is not a " + eventInterface.getName());
        }
        handlersByEvent.computeIfAbsent(eventInterface, key -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /**
     * Fires every handler of the event class; one that throws is logged and the rest still run.
     *
     * @return whether any handler was bound
     */
    @SuppressWarnings("unchecked")
    public <T, U extends IDhApiEvent<T>> boolean fireAllEvents(final Class<U> eventClass, final T eventParameter) {
        final List<IDhApiEvent<?>> handlers = handlersByEvent.getOrDefault(eventClass, List.of());
        for (IDhApiEvent<?> handler : handlers) {
            try {
                ((IDhApiEvent<T>) handler).fireEvent(new DhApiEventParam<>(eventParameter));
            } catch (Exception e) {
                LoggerFactory.getLogger("DistantHorizons").error("Event handler {} failed", handler.getClass().getName(), e);
            }
        }
        return !handlers.isEmpty();
    }
}
