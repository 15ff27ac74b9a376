// Stand-in for Minecraft's RenderSystem (Blaze3D): only the render-thread check Seed Renderer calls.
package com.mojang.blaze3d.systems;

/** Knows which thread renders; the client claims it at start-up. */
public final class RenderSystem {
    private static volatile Thread renderThread;

    private RenderSystem() {
    }

    /** Makes the calling thread the render thread, as the client does once when it starts. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    /** @return whether the caller runs on the render thread; false before the client started. */
    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }
}
