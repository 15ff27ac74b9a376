package mobius.seedrenderer.gpu;

import mobius.seedrenderer.SeedRenderer;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GLCapabilities;

/**
 * What the live GL context can do.
 *
 * <p>This is <b>feature detection, not version detection</b>. Compute shaders need
 * GL 4.3 <em>or</em> {@code GL_ARB_compute_shader}; a driver can report something
 * lower and still expose the extension, so checking the version string alone would be
 * wrong in exactly the cases that matter on other people's machines.
 */
public final class GlCapabilities {

    /** Which mesher the context can back. */
    public enum Tier {
        /** No compute shaders; the CPU mesher is all there is. */
        CPU,
        /** Compute-shader mesher. */
        COMPUTE
    }

    /** Set once the query has succeeded; stays null if it failed. */
    private static volatile GlCapabilities instance;

    /** The renderer string identifies the GPU; the vendor, who wrote the driver. */
    public final String vendor;
    public final String renderer;
    public final String version;

    public final boolean computeShaders;
    public final int maxWorkGroupInvocations;
    /**
     * Filled per axis (x, y, z) only when compute shaders exist; otherwise all three entries stay
     * 0.
     */
    public final int[] maxWorkGroupCount = new int[3];
    public final int[] maxWorkGroupSize = new int[3];
    public final int maxShaderStorageBlockSize;
    public final int maxComputeStorageBlocks;

    public final Tier tier;

    private GlCapabilities() {
        this.vendor = safeString(GL11.GL_VENDOR);
        this.renderer = safeString(GL11.GL_RENDERER);
        this.version = safeString(GL11.GL_VERSION);

        GLCapabilities caps = GL.getCapabilities();
        this.computeShaders = caps.OpenGL43 || caps.GL_ARB_compute_shader;

        if (this.computeShaders) {
            // These enums are part of compute support, so they are only queried inside this
            // branch.
            this.maxWorkGroupInvocations = GL11.glGetInteger(GL43.GL_MAX_COMPUTE_WORK_GROUP_INVOCATIONS);
            this.maxShaderStorageBlockSize = GL11.glGetInteger(GL43.GL_MAX_SHADER_STORAGE_BLOCK_SIZE);
            this.maxComputeStorageBlocks = GL11.glGetInteger(GL43.GL_MAX_COMPUTE_SHADER_STORAGE_BLOCKS);
            for (int axis = 0; axis < 3; axis++) {
                this.maxWorkGroupCount[axis] = GL30.glGetIntegeri(GL43.GL_MAX_COMPUTE_WORK_GROUP_COUNT, axis);
                this.maxWorkGroupSize[axis] = GL30.glGetIntegeri(GL43.GL_MAX_COMPUTE_WORK_GROUP_SIZE, axis);
            }
        } else {
            // Every final field needs a value on both paths; zeros here go with tier CPU.
            this.maxWorkGroupInvocations = 0;
            this.maxShaderStorageBlockSize = 0;
            this.maxComputeStorageBlocks = 0;
        }

        this.tier = this.computeShaders ? Tier.COMPUTE : Tier.CPU;
    }

    /** @return the capabilities, or {@code null} if the context could not be queried. */
    public static GlCapabilities get() {
        // Double-checked locking: the volatile field is read once into a local, so the fast path
        // takes no lock.
        GlCapabilities local = instance;
        if (local == null) {
            synchronized (GlCapabilities.class) {
                local = instance;
                if (local == null) {
                    try {
                        local = new GlCapabilities();
                    } catch (Throwable t) {
                        SeedRenderer.LOGGER.warn("Could not query GL capabilities; staying on the CPU mesher", t);
                        // instance stays null on failure, so the next get() tries the query again
                        // and logs again.
                        return null;
                    }
                    // Published only after the constructor has finished.
                    instance = local;
                    SeedRenderer.LOGGER.info("SeedGen GPU: {}", local.summary());
                }
                return local;
            }
        }
        return local;
    }

    /**
     * Never runs the query itself; false until a call to get() has succeeded.
     */
    public static boolean computeAvailable() {
        GlCapabilities local = instance;
        return local != null && local.tier == Tier.COMPUTE;
    }

    public String summary() {
        if (!this.computeShaders) {
            return "tier=CPU (no compute shaders) | " + this.renderer + " | " + this.version;
        }
        return "tier=COMPUTE | " + this.renderer + " | " + this.version
                + " | maxInvocations=" + this.maxWorkGroupInvocations
                + " groupSize=" + this.maxWorkGroupSize[0] + "x" + this.maxWorkGroupSize[1] + "x" + this.maxWorkGroupSize[2]
                + " ssboBlocks=" + this.maxComputeStorageBlocks
                + " ssboMax=" + (this.maxShaderStorageBlockSize / (1024 * 1024)) + "MB";
    }

    private static String safeString(int name) {
        String s = GL11.glGetString(name);
        // A null string from GL shows as "unknown" rather than "null" in the summary.
        return s == null ? "unknown" : s;
    }
}
