// Stand-in for Minecraft's FriendlyByteBuf: wraps a netty ByteBuf and writes/reads varints, strings, UUIDs, enums, ids, NBT and plain numbers as real bytes
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf {
    public static final int DEFAULT_MAX_STRING_LENGTH = 32767;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte current;
        do {
            current = source.readByte();
            value |= (current & 127) << shift;
            shift += 7;
            if (shift > 35) {
                throw new RuntimeException("VarInt too big");
            }
        } while ((current & 128) == 128);
        return value;
    }

    /** writeVarLong */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & -128L) != 0L) {
            source.writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    /** readVarLong */
    public long m_130258_() {
        long value = 0L;
        int shift = 0;
        byte current;
        do {
            current = source.readByte();
            value |= (long) (current & 127) << shift;
            shift += 7;
            if (shift > 70) {
                throw new RuntimeException("VarLong too big");
            }
        } while ((current & 128) == 128);
        return value;
    }

    /** writeUtf(String, int): fails when the text is longer than the limit */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        // Minecraft throws netty's EncoderException for these length checks, not
        // IllegalArgumentException.
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** writeUtf(String) */
    public FriendlyByteBuf m_130070_(String text) {
        return m_130072_(text, DEFAULT_MAX_STRING_LENGTH);
    }

    /** readUtf(int): fails when the text read is longer than the limit */
    public String m_130136_(int maxLength) {
        int length = m_130242_();
        // Minecraft throws netty's DecoderException for these length checks, not
        // IllegalArgumentException.
        if (length > maxLength * 3) {
            throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        }
        if (length < 0) {
            throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        }
        String text = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.readerIndex(source.readerIndex() + length);
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    /** readUtf() */
    public String m_130277_() {
        return m_130136_(DEFAULT_MAX_STRING_LENGTH);
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID uuid) {
        source.writeLong(uuid.getMostSignificantBits());
        source.writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() {
        return new UUID(source.readLong(), source.readLong());
    }

    /** writeEnum: the constant's ordinal as a varint */
    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }

    /** writeResourceLocation */
    public FriendlyByteBuf m_130085_(ResourceLocation location) {
        return m_130070_(location.toString());
    }

    /** readResourceLocation */
    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130136_(DEFAULT_MAX_STRING_LENGTH));
    }

    /** writeNbt: a length then the compressed binary tag; length 0 stands for null */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        // Minecraft writes null as a single zero byte and a tag as plain uncompressed NBT with no
        // length prefix, while this stub writes a varint length and gzip-compressed NBT, so the
        // two byte formats do not match.
        if (tag == null) {
            return m_130130_(0);
        }
        ByteBuf bytes = source.alloc().buffer();
        try {
            try (ByteBufOutputStream output = new ByteBufOutputStream(bytes)) {
                NbtIo.m_128947_(tag, output);
            }
            m_130130_(bytes.readableBytes());
            source.writeBytes(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write NBT", e);
        } finally {
            bytes.release();
        }
        return this;
    }

    /** readNbt */
    public CompoundTag m_130260_() {
        // Minecraft peeks a type byte, reads uncompressed NBT straight from the buffer and limits
        // it to 2097152 bytes, while here a varint length and gzip data are read with no size
        // limit.
        int length = m_130242_();
        if (length == 0) {
            return null;
        }
        try (ByteBufInputStream input = new ByteBufInputStream(source.readSlice(length))) {
            return NbtIo.m_128939_(input);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read NBT", e);
        }
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeFloat(float value) {
        source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    public boolean release() {
        return source.release();
    }
}
