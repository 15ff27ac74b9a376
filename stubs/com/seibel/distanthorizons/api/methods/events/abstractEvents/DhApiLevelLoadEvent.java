// Stand-in for Distant Horizons' DhApiLevelLoadEvent: when DH has loaded a level.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

/** Extend and register with {@code DhApiEventRegister.on}; fired when DH has loaded a level. */
public abstract class DhApiLevelLoadEvent implements IDhApiEvent<DhApiLevelLoadEvent.EventParam> {

    public abstract void onLevelLoad(DhApiEventParam<EventParam> input);

    @Override
    public final void fireEvent(final DhApiEventParam<EventParam> input) {
        onLevelLoad(input);
    }

    /** What the event carries. */
    public static class EventParam {
        public final IDhApiLevelWrapper levelWrapper;

        public EventParam(final IDhApiLevelWrapper levelWrapper) {
            this.levelWrapper = levelWrapper;
        }
    }
}
