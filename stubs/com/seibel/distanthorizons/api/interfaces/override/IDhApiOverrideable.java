// Stand-in for Distant Horizons' IDhApiOverrideable: an override with a priority.
package com.seibel.distanthorizons.api.interfaces.override;

import com.seibel.distanthorizons.coreapi.interfaces.dependencyInjection.IBindable;
import com.seibel.distanthorizons.coreapi.interfaces.dependencyInjection.IOverrideInjector;

/** Anything that can override a DH part; higher priorities win. */
public interface IDhApiOverrideable extends IBindable {

    default int getPriority() {
        return IOverrideInjector.DEFAULT_NON_CORE_OVERRIDE_PRIORITY;
    }
}
