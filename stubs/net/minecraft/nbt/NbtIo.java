// Stand-in for Minecraft's NbtIo: reads gzip-compressed NBT in the standard binary format.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/** Reads NBT: big-endian, tag id byte, then a modified-UTF-8 name and the payload. */
public final class NbtIo {
    private static final int END = 0;
    private static final int COMPOUND = 10;

    private NbtIo() {
    }

    /** Reads a gzip'd file whose root is a compound. */
    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)));
        int type = in.readByte();
        if (type != COMPOUND) {
            throw new IOException("Root tag must be a named compound tag, got type " + type);
        }
        in.readUTF();
        return (CompoundTag) readPayload(in, type, accounter);
    }

    /**
     * Payloads come back as plain Java values (boxed numbers, strings and arrays) and the stub
     * ListTag and CompoundTag, where Minecraft wraps each one in its own Tag class.
     */
    private static Object readPayload(DataInput in, int type, NbtAccounter accounter) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: {
                byte[] bytes = new byte[length(in)];
                in.readFully(bytes);
                return bytes;
            }
            case 8: return in.readUTF();
            case 9: {
                int elementType = in.readByte();
                int count = in.readInt();
                if (elementType == END && count > 0) {
                    throw new IOException("Missing type on ListTag");
                }
                accounter.pushDepth();
                ListTag list = new ListTag();
                for (int i = 0; i < count; i++) {
                    list.add(readPayload(in, elementType, accounter));
                }
                accounter.popDepth();
                return list;
            }
            case COMPOUND: {
                accounter.pushDepth();
                CompoundTag compound = new CompoundTag();
                for (int child = in.readByte(); child != END; child = in.readByte()) {
                    compound.put(in.readUTF(), readPayload(in, child, accounter));
                }
                accounter.popDepth();
                return compound;
            }
            case 11: {
                int[] ints = new int[length(in)];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = in.readInt();
                }
                return ints;
            }
            case 12: {
                long[] longs = new long[length(in)];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = in.readLong();
                }
                return longs;
            }
            default:
                throw new IOException("Invalid tag id: " + type);
        }
    }

    private static int length(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Negative array length " + length);
        }
        return length;
    }
}
