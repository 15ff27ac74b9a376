// Stand-in for Distant Horizons' API config value: a setting's file value shadowed by an API value.
package com.seibel.distanthorizons.core.api.external.methods.config;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

/**
 * The true (file) value and an optional API value shadowing it. The bounds are the menu's and the file's;
 * an API value is refused only by a setting that cannot be overridden by the API.
 */
public final class DhApiConfigValue<T extends Comparable<T>> implements IDhApiConfigValue<T> {

    private final T minValue;
    private final T maxValue;
    private final boolean canBeOverrodeByApi;
    private volatile T trueValue;
    private volatile T apiValue;

    public DhApiConfigValue(final T defaultValue, final T minValue, final T maxValue) {
        this(defaultValue, minValue, maxValue, true);
    }

    public DhApiConfigValue(final T defaultValue, final T minValue, final T maxValue, final boolean canBeOverrodeByApi) {
        this.trueValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.canBeOverrodeByApi = canBeOverrodeByApi;
    }

    public boolean getCanBeOverrodeByApi() {
        return canBeOverrodeByApi;
    }

    /** The menu's and the file's lower bound. */
    public T getMinValue() {
        return minValue;
    }

    /** The menu's and the file's upper bound. */
    public T getMaxValue() {
        return maxValue;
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

    /** The player's own change, as from DH's menu or file. */
    public void setTrueValue(final T newValue) {
        trueValue = newValue;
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
