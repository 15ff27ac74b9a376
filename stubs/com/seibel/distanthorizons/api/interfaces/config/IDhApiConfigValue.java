// Stand-in for Distant Horizons' IDhApiConfigValue: a config entry with a file value and an API override.
package com.seibel.distanthorizons.api.interfaces.config;

/** One DH setting: the file value and an optional API value shadowing it. */
public interface IDhApiConfigValue<T> {

    /** The API value when one is set, otherwise the file value. */
    T getValue();

    /** The value in the config file / menu. */
    T getTrueValue();

    /** Null when the API has set nothing. */
    T getApiValue();

    /** @return false when refused; null reverts to the true value. */
    boolean setValue(T newValue);

    /** Removes the API value. */
    boolean clearValue();
}
