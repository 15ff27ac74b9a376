// Stand-in for Minecraft's AbstractSliderButton: a 0..1 position set by clicking or dragging.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A slider; subclasses turn the position into a setting and a label. */
public abstract class AbstractSliderButton extends AbstractWidget {
    /** The handle is 8 pixels wide, so its centre travels from 4 pixels in to 4 pixels short of the end. */
    private static final int HANDLE_HALF = 4;

    /** The position, from 0 at the left to 1 at the right. */
    protected double value;

    protected AbstractSliderButton(final int x, final int y, final int width, final int height,
                                   final Component message, final double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    /** Sets the label from the position. */
    protected abstract void updateMessage();

    /** Passes a changed position on to the setting. */
    protected abstract void applyValue();

    /** Moves the handle, as a drag or the arrow keys do: clamped, applied when it changed, relabelled. */
    public void setValue(final double value) {
        final double old = this.value;
        this.value = Math.max(0.0, Math.min(1.0, value));
        if (old != this.value) {
            applyValue();
        }
        updateMessage();
    }

    /** A click puts the handle under the mouse. */
    @Override
    public void onClick(final double mouseX, final double mouseY) {
        setValue((mouseX - (getX() + HANDLE_HALF)) / (this.width - 2 * HANDLE_HALF));
    }
}
