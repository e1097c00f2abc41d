// Stand-in for Minecraft's NBT file reader and writer: the binary NBT format, gzip-compressed or plain
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag m_128939_(InputStream input) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)))) {
            return m_128928_(data);
        }
    }

    public static CompoundTag readCompressed(File file) throws IOException {
        try (InputStream input = Files.newInputStream(file.toPath())) {
            return m_128939_(input);
        }
    }

    public static void m_128947_(CompoundTag tag, OutputStream output) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)))) {
            write(tag, data);
        }
    }

    public static void writeCompressed(CompoundTag tag, File file) throws IOException {
        try (OutputStream output = Files.newOutputStream(file.toPath())) {
            m_128947_(tag, output);
        }
    }

    /** Reads one root tag, which must be a compound: its type byte, an empty name, then its payload. */
    public static CompoundTag m_128928_(DataInput input) throws IOException {
        byte type = input.readByte();
        if (type != 10) throw new IOException("Root tag must be a named compound tag, found type " + type);
        input.readUTF();
        return (CompoundTag) read(input, type);
    }

    private static void write(CompoundTag root, DataOutput output) throws IOException {
        output.writeByte(10);
        output.writeUTF("");
        payload(root, output);
    }

    /**
     * Nesting depth is not limited here, unlike Minecraft's reader, which throws on tags nested
     * deeper than 512.
     */
    private static Tag read(DataInput input, byte type) throws IOException {
        switch (type) {
            case 1: return new ByteTag(input.readByte());
            case 2: return new ShortTag(input.readShort());
            case 3: return new IntTag(input.readInt());
            case 4: return new LongTag(input.readLong());
            case 5: return new FloatTag(input.readFloat());
            case 6: return new DoubleTag(input.readDouble());
            case 7: {
                byte[] values = new byte[length(input)];
                input.readFully(values);
                return new ByteArrayTag(values);
            }
            case 8: return StringTag.m_129297_(input.readUTF());
            case 9: {
                byte elements = input.readByte();
                int size = length(input);
                if (elements == 0 && size > 0) throw new IOException("List of end tags");
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(read(input, elements));
                return list;
            }
            case 10: {
                CompoundTag compound = new CompoundTag();
                for (byte next = input.readByte(); next != 0; next = input.readByte()) {
                    String key = input.readUTF();
                    compound.m_128365_(key, read(input, next));
                }
                return compound;
            }
            case 11: {
                int[] values = new int[length(input)];
                for (int i = 0; i < values.length; i++) values[i] = input.readInt();
                return new IntArrayTag(values);
            }
            case 12: {
                long[] values = new long[length(input)];
                for (int i = 0; i < values.length; i++) values[i] = input.readLong();
                return new LongArrayTag(values);
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int length(DataInput input) throws IOException {
        int length = input.readInt();
        if (length < 0) throw new IOException("Negative NBT length " + length);
        return length;
    }

    private static void payload(Tag tag, DataOutput output) throws IOException {
        if (tag instanceof ByteTag number) output.writeByte(number.getAsByte());
        else if (tag instanceof ShortTag number) output.writeShort(number.getAsShort());
        else if (tag instanceof IntTag number) output.writeInt(number.getAsInt());
        else if (tag instanceof LongTag number) output.writeLong(number.getAsLong());
        else if (tag instanceof FloatTag number) output.writeFloat(number.getAsFloat());
        else if (tag instanceof DoubleTag number) output.writeDouble(number.getAsDouble());
        else if (tag instanceof ByteArrayTag array) {
            output.writeInt(array.values.length);
            output.write(array.values);
        } else if (tag instanceof StringTag text) output.writeUTF(text.m_7916_());
        else if (tag instanceof ListTag list) {
            output.writeByte(list.m_7264_());
            output.writeInt(list.size());
            for (Tag element : list) payload(element, output);
        } else if (tag instanceof CompoundTag compound) {
            for (String key : compound.m_128431_()) {
                Tag value = compound.m_128423_(key);
                output.writeByte(value.m_7060_());
                output.writeUTF(key);
                payload(value, output);
            }
            output.writeByte(0);
        } else if (tag instanceof IntArrayTag array) {
            output.writeInt(array.values.length);
            for (int value : array.values) output.writeInt(value);
        } else if (tag instanceof LongArrayTag array) {
            output.writeInt(array.values.length);
            for (long value : array.values) output.writeLong(value);
        } else throw new IOException("Unknown NBT tag " + tag.getClass().getName());
    }
}
