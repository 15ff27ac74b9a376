package mobius.seedrenderer.gpu;

import mobius.seedrenderer.SeedRenderer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

/** A linked compute-shader program. Render thread only, like every GL call. */
public final class ComputeProgram implements AutoCloseable {

    private int id;

    private ComputeProgram(int id) {
        this.id = id;
    }

    /**
     * @return the program, or {@code null} with the driver's reason logged if the source does
     *         not compile or link. A broken shader must cost the GPU path, never the game.
     */
    public static ComputeProgram compile(String name, String source) {
        int shader = GL20.glCreateShader(GL43.GL_COMPUTE_SHADER);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, shader);
        // A shader that did not compile fails the link, so one check covers both; its log says why.
        GL20.glLinkProgram(program);
        String log = (GL20.glGetShaderInfoLog(shader) + "\n" + GL20.glGetProgramInfoLog(program)).trim();
        // A linked program keeps its own copy of the code, so the shader object can go either way.
        GL20.glDetachShader(program, shader);
        GL20.glDeleteShader(shader);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            SeedRenderer.LOGGER.error("SeedGen GPU: shader {} failed to build: {}", name, log);
            GL20.glDeleteProgram(program);
            return null;
        }
        return new ComputeProgram(program);
    }

    /** Makes this the program that uniforms and dispatches go to. */
    public void use() {
        GL20.glUseProgram(this.id);
    }

    /** The GL program name, for uniform look-ups. */
    public int id() {
        return this.id;
    }

    /**
     * Runs the program in use. Its output is read back through buffer calls
     * (glGetBufferSubData) or by later shaders reading the same storage buffers, so the barrier
     * covers exactly those two paths.
     */
    public void dispatch(int groupsX, int groupsY, int groupsZ) {
        GL43.glDispatchCompute(groupsX, groupsY, groupsZ);
        GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT | GL42.GL_BUFFER_UPDATE_BARRIER_BIT);
    }

    /** Deletes the program; a second call does nothing. */
    @Override
    public void close() {
        if (this.id != 0) {
            GL20.glDeleteProgram(this.id);
            this.id = 0;
        }
    }
}
