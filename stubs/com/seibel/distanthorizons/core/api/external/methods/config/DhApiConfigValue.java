// Stand-in for Distant Horizons' API config value: a setting's file value shadowed by an API value.
package com.seibel.distanthorizons.core.api.external.methods.config;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

/** The true (file) value and an optional API value shadowing it, refused by a setting the API may not override. */
public final class DhApiConfigValue<T> implements IDhApiConfigValue<T> {

    private final boolean canBeOverrodeByApi;
    private final T trueValue;
    private volatile T apiValue;

    public DhApiConfigValue(final T defaultValue, final boolean canBeOverrodeByApi) {
        this.trueValue = defaultValue;
        this.canBeOverrodeByApi = canBeOverrodeByApi;
    }

    @Override
    public T getValue() {
        final T api = apiValue;
        return api != null ? api : trueValue;
    }

    @Override
    public T getTrueValue() {
        return trueValue;
    }

    @Override
    public T getApiValue() {
        return apiValue;
    }

    @Override
    public boolean setValue(final T newValue) {
        if (!canBeOverrodeByApi) {
            return false;
        }
        apiValue = newValue;
        return true;
    }

    @Override
    public boolean clearValue() {
        return setValue(null);
    }
}
