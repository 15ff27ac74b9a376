// Stand-in for Distant Horizons' IDhApiEvent: a handler DH fires with a parameter object.
package com.seibel.distanthorizons.api.methods.events.interfaces;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.coreapi.interfaces.dependencyInjection.IBindable;

/** An event handler; the abstract event classes forward {@link #fireEvent} to their own method. */
public interface IDhApiEvent<T> extends IBindable {

    void fireEvent(DhApiEventParam<T> input);
}
