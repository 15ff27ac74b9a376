package mobius.seedrenderer.gpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.Random;

import com.mojang.blaze3d.systems.RenderSystem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;

/** JOBS #16 on a real GL context: a hidden GLFW window, as the client's is (run under xvfb-run). */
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
        for (int tick = 0; tick < 100 && GpuMeshTrial.agreed() == null; tick++) {
            SeedGenGpu.tick();
        }
        assertEquals(Boolean.TRUE, GpuSelfTest.result());
        assertEquals(Boolean.TRUE, GpuMeshTrial.agreed());
        assertTrue(SeedGenGpu.meshingAvailable());
    }

    @Test
    void brokenShaderCostsOnlyTheGpuPath() {
        assumeContext();
        assertNull(ComputeProgram.compile("test/broken", "#version 430\nlayout(local_size_x = 1) in;\nvoid main() { nope(); }\n"));
    }

    @Test
    void javaDecodersFollowDhLayout() {
        // Sky 0xA, block 5, depth 0x123, height 0x456; colour 0x80FF8040 keeps alpha's top nibble; material 14.
        long dp = DhDataFormat.create(0x456, 0x123, 0x80FF8040, 0xA, 5, 14);
        assertEquals(0xE8FF80404561235AL, dp);
        assertEquals(0x123, DhDataFormat.depth(dp));
        assertEquals(0x456, DhDataFormat.height(dp));
        assertEquals(5, DhDataFormat.block(dp));
        assertEquals(0xA, DhDataFormat.sky(dp));
        assertEquals(8, DhDataFormat.alphaNibble(dp));
        assertEquals(14, DhDataFormat.material(dp));
    }

    @Test
    void shaderDecodesDatapointsAsJavaDoes() {
        assumeContext();
        String source = "#version 430\nlayout(local_size_x = 64) in;\n"
                + "layout(std430, binding = 0) readonly buffer Data { uint data[]; };\n"
                + "layout(std430, binding = 1) writeonly buffer Out { int outs[]; };\n"
                + DhDataFormat.glslPreamble()
                + "void main() {\n"
                + "    uint i = gl_GlobalInvocationID.x; uint lo = dpLow(i); uint o = i * 6u;\n"
                + "    outs[o] = int(lo); outs[o + 1u] = int(dpHigh(i)); outs[o + 2u] = dpDepth(lo);\n"
                + "    outs[o + 3u] = dpHeight(lo); outs[o + 4u] = dpBlock(lo); outs[o + 5u] = dpSky(lo);\n"
                + "}\n";
        ComputeProgram program = ComputeProgram.compile("test/format", source);
        assertNotNull(program);
        long[] points = new Random(16).longs(64).toArray();
        points[0] = -1L;
        int data = GL15.glGenBuffers();
        int out = GL15.glGenBuffers();
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, data);
        GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, points, GL15.GL_STATIC_DRAW);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, out);
        GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, 64 * 6 * 4L, GL15.GL_DYNAMIC_READ);
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, data);
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 1, out);
        program.use();
        program.dispatch(1, 1, 1);
        int[] decoded = new int[64 * 6];
        GL15.glGetBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, decoded);
        program.close();
        GL15.glDeleteBuffers(new int[] {data, out});

        for (int i = 0; i < 64; i++) {
            long p = points[i];
            int[] java = {DhDataFormat.low(p), DhDataFormat.high(p), DhDataFormat.depth(p),
                    DhDataFormat.height(p), DhDataFormat.block(p), DhDataFormat.sky(p)};
            for (int f = 0; f < 6; f++) {
                assertEquals(java[f], decoded[i * 6 + f], "datapoint " + Long.toHexString(p) + " field " + f);
            }
        }
    }
}
