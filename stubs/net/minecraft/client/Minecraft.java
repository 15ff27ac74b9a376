// Stand-in for Minecraft's client (net.minecraft.client.Minecraft): the current screen, its font and
// the GUI-scaled window size.
package net.minecraft.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * The one client; the thread that builds it becomes the render thread, as at start-up, if it holds
 * a GL context.
 */
public final class Minecraft {
    private static volatile Minecraft instance;

    /** The font every screen and widget draws with. */
    public final Font font = new Font();
    /** The screen showing, or null in game. */
    public Screen screen;
    private int guiWidth;
    private int guiHeight;

    /** Starts the client with a window of the given GUI-scaled size. */
    public Minecraft(final int guiWidth, final int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        // The game's render thread always holds the window's GL context. Without a display there is
        // none, so there is no render thread and the GPU side, which calls GL there, does not run.
        if (GLFW.glfwGetCurrentContext() != 0L) {
            RenderSystem.initRenderThread();
        }
        instance = this;
    }

    /** @return the running client, or null before it started. */
    public static Minecraft getInstance() {
        return instance;
    }

    /** Shows the screen, sized to the window, or none when null. */
    public void setScreen(final Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, this.guiWidth, this.guiHeight);
        }
    }

    /** Shows the screen at once; with nothing drawn between frames here, the same as setScreen. */
    public void setScreenAndShow(final Screen screen) {
        setScreen(screen);
    }

    /** The window was resized: the showing screen is laid out again at the new size. */
    public void resizeDisplay(final int guiWidth, final int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        if (this.screen != null) {
            this.screen.resize(this, guiWidth, guiHeight);
        }
    }
}
