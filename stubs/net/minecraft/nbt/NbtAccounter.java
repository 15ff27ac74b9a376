// Stand-in for Minecraft's NbtAccounter: limits how many bytes and how deep an NBT read may go.
package net.minecraft.nbt;

/** A byte quota and nesting limit for reading NBT. */
public final class NbtAccounter {
    private static final int MAX_DEPTH = 512;

    private final long quota;
    private long used;
    private int depth;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    /** No byte limit (the nesting limit still holds). */
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    /** Counts bytes read; fails once the quota is passed. */
    public void accountBytes(long bytes) {
        used += bytes;
        if (used > quota) {
            throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: " + used
                    + " bytes where max allowed: " + quota);
        }
    }

    void pushDepth() {
        if (++depth > MAX_DEPTH) {
            throw new IllegalStateException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
    }

    void popDepth() {
        depth--;
    }
}
