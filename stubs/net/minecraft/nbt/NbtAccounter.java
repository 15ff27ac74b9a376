// Stand-in for Minecraft's NbtAccounter: limits how deep an NBT read may nest.
package net.minecraft.nbt;

/** The nesting limit for reading NBT; the only accounter Seed Renderer asks for sets no byte quota. */
public final class NbtAccounter {
    private static final int MAX_DEPTH = 512;

    private int depth;

    private NbtAccounter() {
    }

    /** No byte limit (the nesting limit still holds). */
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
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
