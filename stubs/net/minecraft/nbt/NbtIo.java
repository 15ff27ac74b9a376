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
        return read(in, accounter);
    }

    /** Reads an uncompressed root compound. */
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        int type = in.readByte();
        if (type != COMPOUND) {
            throw new IOException("Root tag must be a named compound tag, got type " + type);
        }
        in.readUTF();
        return (CompoundTag) readPayload(in, type, accounter);
    }

    private static Object readPayload(DataInput in, int type, NbtAccounter accounter) throws IOException {
        switch (type) {
            case 1: accounter.accountBytes(1); return in.readByte();
            case 2: accounter.accountBytes(2); return in.readShort();
            case 3: accounter.accountBytes(4); return in.readInt();
            case 4: accounter.accountBytes(8); return in.readLong();
            case 5: accounter.accountBytes(4); return in.readFloat();
            case 6: accounter.accountBytes(8); return in.readDouble();
            case 7: {
                byte[] bytes = new byte[length(in, accounter, 1)];
                in.readFully(bytes);
                return bytes;
            }
            case 8: {
                String text = in.readUTF();
                accounter.accountBytes(2L * text.length());
                return text;
            }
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
                    String name = in.readUTF();
                    accounter.accountBytes(2L * name.length());
                    compound.put(name, readPayload(in, child, accounter));
                }
                accounter.popDepth();
                return compound;
            }
            case 11: {
                int[] ints = new int[length(in, accounter, 4)];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = in.readInt();
                }
                return ints;
            }
            case 12: {
                long[] longs = new long[length(in, accounter, 8)];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = in.readLong();
                }
                return longs;
            }
            default:
                throw new IOException("Invalid tag id: " + type);
        }
    }

    private static int length(DataInput in, NbtAccounter accounter, int elementBytes) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Negative array length " + length);
        }
        accounter.accountBytes((long) length * elementBytes);
        return length;
    }
}
