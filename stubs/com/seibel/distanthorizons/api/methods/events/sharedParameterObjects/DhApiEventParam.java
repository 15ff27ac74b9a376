// Stand-in for Distant Horizons' DhApiEventParam: carries an event's parameter object.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

/** What an event handler receives. */
public class DhApiEventParam<T> {

    public final T value;

    public DhApiEventParam(final T value) {
        this.value = value;
    }
}
