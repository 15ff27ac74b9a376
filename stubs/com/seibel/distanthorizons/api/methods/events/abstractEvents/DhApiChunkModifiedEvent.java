// Stand-in for Distant Horizons' DhApiChunkModifiedEvent: when a chunk DH tracks was modified.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

/** Extend and register with {@code DhApiEventRegister.on}; fired when a chunk DH tracks was modified. */
public abstract class DhApiChunkModifiedEvent implements IDhApiEvent<DhApiChunkModifiedEvent.EventParam> {

    public abstract void onChunkModified(DhApiEventParam<EventParam> input);

    @Override
    public final void fireEvent(final DhApiEventParam<EventParam> input) {
        onChunkModified(input);
    }

    /** What the event carries. */
    public static class EventParam {
        public final IDhApiLevelWrapper levelWrapper;
        public final int chunkX;
        public final int chunkZ;

        public EventParam(final IDhApiLevelWrapper levelWrapper, final int chunkX, final int chunkZ) {
            this.levelWrapper = levelWrapper;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }
    }
}
