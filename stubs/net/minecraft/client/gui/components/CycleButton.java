// Stand-in for Minecraft's CycleButton: steps through a list of values, labelled "Name: Value".
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/** A button whose press moves to the next value and reports it. */
public class CycleButton<T> extends AbstractWidget {
    /** Told each new value. */
    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueLabel;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(final int x, final int y, final int width, final int height, final Component name,
                        final List<T> values, final T value, final Function<T, Component> valueLabel,
                        final OnValueChange<T> onValueChange) {
        super(x, y, width, height, Component.empty());
        this.name = name;
        this.values = values;
        this.valueLabel = valueLabel;
        this.onValueChange = onValueChange;
        this.value = value;
        setMessage(label());
    }

    /** A button cycling true (ON) and false (OFF). */
    public static Builder<Boolean> onOffBuilder(final boolean initialValue) {
        return new Builder<Boolean>(on -> Component.literal(on ? "ON" : "OFF"), initialValue)
            .withValues(Boolean.TRUE, Boolean.FALSE);
    }

    public static <T> Builder<T> builder(final Function<T, Component> valueLabel, final T initialValue) {
        return new Builder<>(valueLabel, initialValue);
    }

    /** Moves to the next value, wrapping round, relabels and reports it. */
    public void onPress() {
        this.value = this.values.get((this.values.indexOf(this.value) + 1) % this.values.size());
        setMessage(label());
        this.onValueChange.onValueChange(this, this.value);
    }

    @Override
    public void onClick(final double mouseX, final double mouseY) {
        onPress();
    }

    /** Built afresh each time, so a label that depends on the moment stays current. */
    private Component label() {
        return Component.literal(this.name.getString() + ": " + this.valueLabel.apply(this.value).getString());
    }

    /** Collects the values, then creates the button. */
    public static final class Builder<T> {
        private final Function<T, Component> valueLabel;
        private final T initialValue;
        private List<T> values = List.of();

        private Builder(final Function<T, Component> valueLabel, final T initialValue) {
            this.valueLabel = valueLabel;
            this.initialValue = initialValue;
        }

        @SafeVarargs
        public final Builder<T> withValues(final T... values) {
            this.values = List.of(values);
            return this;
        }

        public CycleButton<T> create(final int x, final int y, final int width, final int height,
                                     final Component name, final OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, this.values, this.initialValue,
                                     this.valueLabel, onValueChange);
        }
    }
}
