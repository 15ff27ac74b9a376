package mobius.seedrenderer.gpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.mojang.blaze3d.systems.RenderSystem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/** The GPU side on a real GL context: a hidden GLFW window, as the client's is (run under xvfb-run). */
class SeedGenGpuTest {

    private static long window;

    @BeforeAll
    static void makeContextCurrent() {
        if (!GLFW.glfwInit()) {
            return;
        }
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        // What the client asks for; Mesa answers with its highest core version.
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(16, 16, "seedgen-gpu-test", 0, 0);
        assertNotEquals(0L, window, "GLFW started but made no GL window");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    @AfterAll
    static void destroyContext() {
        if (window != 0) {
            GLFW.glfwDestroyWindow(window);
        }
        GLFW.glfwTerminate();
    }

    /** Only where GLFW cannot start at all (no display); under xvfb-run it always can. */
    private static void assumeContext() {
        assumeTrue(window != 0, "GLFW cannot start here (no display)");
    }

    @Test
    void tickSelfTestsThenRunsTheAsyncTrial() {
        assumeContext();
        RenderSystem.initRenderThread();
        // The trial tells its outcome only in the log, once its fence has signalled.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            for (int tick = 0; tick < 100 && !log.toString().contains("SeedGen GPU: async trial"); tick++) {
                SeedGenGpu.tick();
            }
        } finally {
            System.setErr(err);
        }
        assertEquals(Boolean.TRUE, GpuSelfTest.result());
        assertTrue(log.toString().contains("agrees with the synchronous cull"), log.toString());
        assertTrue(SeedGenGpu.meshingAvailable());
    }

    @Test
    void brokenShaderCostsOnlyTheGpuPath() {
        assumeContext();
        assertNull(ComputeProgram.compile("test/broken", "#version 430\nlayout(local_size_x = 1) in;\nvoid main() { nope(); }\n"));
    }
}
