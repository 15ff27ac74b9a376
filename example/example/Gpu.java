// The example host's window: the GL context and render thread that Minecraft's window gives a client.
package example;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/** Opens a hidden window with a GL 4.3 context on this thread, which becomes the render thread. */
final class Gpu {

    private Gpu() {
    }

    static void openWindow() {
        if (!GLFW.glfwInit()) {
            System.out.println("[host] no display: the client runs without a GL context");
            return;
        }
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        long window = GLFW.glfwCreateWindow(854, 480, "example", 0, 0);
        if (window == 0) {
            System.out.println("[host] no GL 4.3 context: the client runs without one");
            return;
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        // Only now: a render thread without a context would make the GPU side call GL with none.
        RenderSystem.initRenderThread();
    }
}
