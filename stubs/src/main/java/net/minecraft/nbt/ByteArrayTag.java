// Stand-in for Minecraft's byte array NBT tag (type 7): holds the array
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Unlike Minecraft's, which is a CollectionTag of ByteTag, this stub only implements Tag.
 */
public final class ByteArrayTag implements Tag {
    final byte[] values;

    public ByteArrayTag(byte[] values) {
        this.values = values;
    }

    @Override
    public byte m_7060_() {
        return 7;
    }

    @Override
    public ByteArrayTag m_6426_() {
        return new ByteArrayTag(values.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteArrayTag tag && Arrays.equals(values, tag.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[B;");
        for (int i = 0; i < values.length; i++) out.append(i == 0 ? "" : ",").append(values[i]).append('B');
        return out.append(']').toString();
    }
}
