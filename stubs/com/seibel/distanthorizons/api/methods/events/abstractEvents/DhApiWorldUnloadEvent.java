// Stand-in for Distant Horizons' DhApiWorldUnloadEvent: when DH unloads a world.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

/** Extend and register with {@code DhApiEventRegister.on}; fired when DH unloads a world. */
public abstract class DhApiWorldUnloadEvent implements IDhApiEvent<DhApiWorldUnloadEvent.EventParam> {

    public abstract void onWorldUnload(DhApiEventParam<EventParam> input);

    @Override
    public final void fireEvent(final DhApiEventParam<EventParam> input) {
        onWorldUnload(input);
    }

    /** What the event carries. */
    public static class EventParam {

        public EventParam() {
        }
    }
}
