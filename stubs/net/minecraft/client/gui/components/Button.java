// Stand-in for Minecraft's Button: a labelled widget that runs an action when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A push button. */
public class Button extends AbstractWidget {
    /** What a press does. */
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    private final OnPress onPress;

    protected Button(final int x, final int y, final int width, final int height, final Component message,
                     final OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(final Component message, final OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** Runs the button's action, as a click or Enter does. */
    public void onPress() {
        this.onPress.onPress(this);
    }

    @Override
    public void onClick(final double mouseX, final double mouseY) {
        onPress();
    }

    /** Builds a button; 150 by 20 at the origin unless bounds are given. */
    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(final Component message, final OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(final int x, final int y, final int width, final int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(this.x, this.y, this.width, this.height, this.message, this.onPress);
        }
    }
}
