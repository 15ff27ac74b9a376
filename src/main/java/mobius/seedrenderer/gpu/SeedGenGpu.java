package mobius.seedrenderer.gpu;

import com.mojang.blaze3d.systems.RenderSystem;

/** Render-thread entry points for the GPU path. */
public final class SeedGenGpu {

    /** Set once the capabilities query and self-test have been started. */
    private static volatile boolean checked;

    private SeedGenGpu() {
    }

    /** Render thread only. A no-op off it, so it is safe to call unconditionally. */
    public static void tick() {
        if (!RenderSystem.isOnRenderThread()) {
            return;
        }

        if (!checked) {
            // Set before the calls, so a throwing query or self-test is not retried every tick.
            checked = true;
            GlCapabilities.get();
            GpuSelfTest.runOnce();
        }

        GpuMeshTrial.runPending();
        GpuMeshQueue.drain();
    }

    /** True when compute shaders exist <em>and</em> the self-test agreed with the CPU. */
    public static boolean meshingAvailable() {
        // Boolean.TRUE.equals treats a self-test result that is null or not yet run as false.
        return GlCapabilities.computeAvailable()
                && Boolean.TRUE.equals(GpuSelfTest.result());
    }
}
