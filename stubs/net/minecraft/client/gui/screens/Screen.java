// Stand-in for Minecraft's Screen: sizing and (re)building its widgets, drawing and closing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** A full-window menu holding widgets. */
public abstract class Screen {
    /**
     * Run after every init, where the loaders hook in (Fabric's AFTER_INIT, Forge's Init.Post).
     */
    private static final List<Consumer<Screen>> AFTER_INIT = new CopyOnWriteArrayList<>();
    private static final int KEY_ESCAPE = 256;

    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> renderables = new ArrayList<>();

    protected Screen(final Component title) {
        this.title = title;
    }

    /** Lets a loader act after each init of any screen, as its injection into init does. */
    public static void addAfterInitListener(final Consumer<Screen> listener) {
        AFTER_INIT.add(listener);
    }

    /** Sizes the screen and builds its widgets afresh; each call drops the widgets of the last. */
    public final void init(final Minecraft minecraft, final int width, final int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        this.renderables.clear();
        init();
        AFTER_INIT.forEach(listener -> listener.accept(this));
    }

    /** The window changed size: lays the screen out again. */
    public void resize(final Minecraft minecraft, final int width, final int height) {
        init(minecraft, width, height);
    }

    /** Adds this screen's widgets; a plain screen has none. */
    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(final T widget) {
        this.renderables.add(widget);
        return widget;
    }

    /** The live widget list: what is added to it is drawn and clicked (Fabric hands it out). */
    public List<AbstractWidget> renderables() {
        return this.renderables;
    }

    /** Draws the widgets; subclasses draw their own text on top. */
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final float partialTick) {
        for (AbstractWidget widget : this.renderables) {
            widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Escape closes the screen, as it does every screen that lets it. */
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        if (keyCode == KEY_ESCAPE) {
            onClose();
            return true;
        }
        return false;
    }

    /** Leaves the menu for the game. */
    public void onClose() {
        this.minecraft.setScreen(null);
    }
}
