// Stand-in for Distant Horizons' DhApiEventRegister: registers event handlers with ApiEventInjector.
package com.seibel.distanthorizons.api.methods.events;

import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.coreapi.DependencyInjection.ApiEventInjector;

/** Where mods register for DH's events. */
public class DhApiEventRegister {

    /** Binds the handler for the event class; a refused bind becomes a fail result. */
    public static DhApiResult<Void> on(final Class<? extends IDhApiEvent> eventInterface,
            final IDhApiEvent eventHandlerImplementation) {
        try {
            ApiEventInjector.INSTANCE.bind(eventInterface, eventHandlerImplementation);
            return DhApiResult.createSuccess();
        } catch (IllegalStateException e) {
            return DhApiResult.createFail(e.getMessage());
        }
    }
}
