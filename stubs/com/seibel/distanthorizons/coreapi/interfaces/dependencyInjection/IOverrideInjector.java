// Stand-in for Distant Horizons' IOverrideInjector: the override priorities.
package com.seibel.distanthorizons.coreapi.interfaces.dependencyInjection;

/** Overrides per interface, the highest priority winning. */
public interface IOverrideInjector {

    /** Reserved for DH's own implementations. */
    int CORE_PRIORITY = -1;
    int MIN_NON_CORE_OVERRIDE_PRIORITY = 0;
    int DEFAULT_NON_CORE_OVERRIDE_PRIORITY = 10;
}
