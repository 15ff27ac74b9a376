// Stand-in for Distant Horizons' OverrideInjector: overrides per interface, ordered by priority.
package com.seibel.distanthorizons.coreapi.DependencyInjection;

import com.seibel.distanthorizons.api.interfaces.override.IDhApiOverrideable;
import com.seibel.distanthorizons.coreapi.interfaces.dependencyInjection.IOverrideInjector;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** Per interface, the bound overrides by priority; only classes under the core package may bind at CORE_PRIORITY. */
public class OverrideInjector implements IOverrideInjector {

    /**
     * Each interface maps to a TreeMap keyed by priority, so get takes lastEntry as the winner:
     * with overrides bound at 0 and 10, get returns the one at 10, and after unbinding that one,
     * the one at 0; a second bind at 10 throws instead of replacing it.
     */
    private final HashMap<Class<? extends IDhApiOverrideable>, TreeMap<Integer, IDhApiOverrideable>> overrideContainerByInterface = new HashMap<>();
    private final String corePackagePath;

    public OverrideInjector(final String corePackagePath) {
        this.corePackagePath = corePackagePath;
    }

    /** @throws IllegalStateException when the implementation's priority is already taken */
    public synchronized void bind(final Class<? extends IDhApiOverrideable> dependencyInterface,
            final IDhApiOverrideable dependencyImplementation) throws IllegalStateException, IllegalArgumentException {
        final int priority = dependencyImplementation.getPriority();
        if (priority == CORE_PRIORITY ? !dependencyImplementation.getClass().getName().startsWith(corePackagePath)
                : priority < MIN_NON_CORE_OVERRIDE_PRIORITY) {
            throw new IllegalArgumentException("Priority " + priority + " is not allowed for " + dependencyImplementation.getClass().getName());
        }
        final TreeMap<Integer, IDhApiOverrideable> byPriority =
                overrideContainerByInterface.computeIfAbsent(dependencyInterface, key -> new TreeMap<>());
        if (byPriority.putIfAbsent(priority, dependencyImplementation) != null) {
            throw new IllegalStateException("An override for " + dependencyInterface.getSimpleName()
                    + " is already bound at priority " + priority);
        }
    }

    /** Removes that one implementation. */
    public synchronized void unbind(final Class<? extends IDhApiOverrideable> dependencyInterface,
            final IDhApiOverrideable dependencyImplementation) {
        final TreeMap<Integer, IDhApiOverrideable> byPriority = overrideContainerByInterface.get(dependencyInterface);
        if (byPriority != null) {
            byPriority.values().removeIf(bound -> bound == dependencyImplementation);
        }
    }

    /** @return the highest-priority implementation, or null */
    public synchronized <T extends IDhApiOverrideable> T get(final Class<T> interfaceClass) throws ClassCastException {
        final TreeMap<Integer, IDhApiOverrideable> byPriority = overrideContainerByInterface.get(interfaceClass);
        final Map.Entry<Integer, IDhApiOverrideable> highest = byPriority == null ? null : byPriority.lastEntry();
        return highest == null ? null : interfaceClass.cast(highest.getValue());
    }
}
