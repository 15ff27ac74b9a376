package mobius.seedrenderer.gpu;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL43;

/**
 * One output slot of {@link SectionCuller#dispatchInto}: its own quad and counter buffers
 * and the fence behind the dispatch that fills them, so the render thread can go on and
 * collect the quads on a later frame instead of stalling on the GPU.
 */
public final class AsyncCullBatch implements AutoCloseable {

    private int quadBuffer;
    private int countBuffer;
    /** Records the quad buffer holds; it only grows. */
    private int capacity;
    private long sectionPos;
    private long fence;
    private long dispatchedNanos;
    private long signalledNanos;
    private int overflow;

    /**
     * Readies the slot for one section: grows the quad buffer towards {@code wantedQuads}
     * records, zeroes both counters and binds the buffers where the shader writes them.
     */
    public void begin(long sectionPos, int wantedQuads) {
        if (this.quadBuffer == 0) {
            this.quadBuffer = GL15.glGenBuffers();
            this.countBuffer = GL15.glGenBuffers();
        }
        deleteFence();
        this.sectionPos = sectionPos;
        this.signalledNanos = 0;
        this.overflow = 0;

        // One storage block may not exceed the driver's limit; what does not fit is counted by the
        // shader as overflow rather than written out of bounds.
        GlCapabilities caps = GlCapabilities.get();
        int fits = caps == null ? wantedQuads : caps.maxShaderStorageBlockSize / (8 * Integer.BYTES);
        int wanted = Math.min(wantedQuads, fits);
        if (wanted > this.capacity) {
            this.capacity = wanted;
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, this.quadBuffer);
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, (long) wanted * 8 * Integer.BYTES, GL15.GL_DYNAMIC_READ);
        }
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, this.countBuffer);
        // Two zero ints re-specify the counters: quadCount and overflow.
        GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, new int[2], GL15.GL_DYNAMIC_READ);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, SectionCuller.BINDING_QUADS, this.quadBuffer);
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, SectionCuller.BINDING_COUNTS, this.countBuffer);
    }

    /** Records the slot holds; the shader gets it as {@code uQuadLimit}. */
    public int capacity() {
        return this.capacity;
    }

    /** Fences everything issued so far, the dispatch included. */
    public void markDispatched() {
        this.fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        // Without a flush the fence may sit in the driver's queue and never signal to a 0-timeout poll.
        GL11.glFlush();
        this.dispatchedNanos = System.nanoTime();
    }

    /** Polls the fence without waiting. */
    public boolean isDone() {
        if (this.fence == 0) {
            return false;
        }
        if (this.signalledNanos == 0) {
            int status = GL32.glClientWaitSync(this.fence, 0, 0);
            if (status != GL32.GL_ALREADY_SIGNALED && status != GL32.GL_CONDITION_SATISFIED) {
                return false;
            }
            this.signalledNanos = System.nanoTime();
        }
        return true;
    }

    /**
     * Reads the counters and the quads, 8 ints each; call once {@link #isDone()}. Quads past the
     * capacity were never written, so only those that fit come back and {@link #overflow()} says
     * how many did not.
     */
    public int[] readBack() {
        int[] counters = new int[2];
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, this.countBuffer);
        GL15.glGetBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, counters);
        this.overflow = counters[1];
        int[] quads = new int[Math.min(counters[0], this.capacity) * 8];
        if (quads.length > 0) {
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, this.quadBuffer);
            GL15.glGetBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, quads);
        }
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
        return quads;
    }

    /** Quads the shader could not write on the last read back. */
    public int overflow() {
        return this.overflow;
    }

    /** The DhSectionPos given to {@link #begin}. */
    public long sectionPos() {
        return this.sectionPos;
    }

    /** CPU nanoseconds from the fence to the poll that first saw it signalled. */
    public long fenceNanos() {
        return this.signalledNanos - this.dispatchedNanos;
    }

    private void deleteFence() {
        if (this.fence != 0) {
            GL32.glDeleteSync(this.fence);
            this.fence = 0;
        }
    }

    /** Frees the buffers and the fence; the slot can begin again afterwards. */
    @Override
    public void close() {
        deleteFence();
        if (this.quadBuffer != 0) {
            GL15.glDeleteBuffers(this.quadBuffer);
            GL15.glDeleteBuffers(this.countBuffer);
            this.quadBuffer = 0;
            this.countBuffer = 0;
            this.capacity = 0;
        }
    }
}
