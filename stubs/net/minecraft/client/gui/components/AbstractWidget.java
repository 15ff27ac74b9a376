// Stand-in for Minecraft's AbstractWidget: bounds, message, drawing and clicks.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A rectangle on a screen with a label. */
public abstract class AbstractWidget {
    private static final int TEXT_COLOUR = 0xFFFFFFFF;

    private final int x;
    private final int y;
    protected final int width;
    protected final int height;
    private Component message;

    protected AbstractWidget(final int x, final int y, final int width, final int height, final Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public Component getMessage() {
        return this.message;
    }

    public void setMessage(final Component message) {
        this.message = message;
    }

    /** Hover text needs a pointer over a window, which this host does not have, so it is not kept. */
    public void setTooltip(final Tooltip tooltip) {
    }

    /** A left click at the given screen position, which lies on this widget. */
    public abstract void onClick(double mouseX, double mouseY);

    /** Draws the label centred on the widget. */
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final float partialTick) {
        graphics.centeredText(Minecraft.getInstance().font, this.message, this.x + this.width / 2,
                              this.y + (this.height - 8) / 2, TEXT_COLOUR);
    }
}
