// Stand-in for Minecraft's long array NBT tag (type 12): holds the array
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Not a list here, unlike Minecraft's, which is a list of long tags.
 */
public final class LongArrayTag implements Tag {
    final long[] values;

    public LongArrayTag(long[] values) {
        this.values = values;
    }

    @Override
    public byte m_7060_() {
        return 12;
    }

    @Override
    public LongArrayTag m_6426_() {
        return new LongArrayTag(values.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LongArrayTag tag && Arrays.equals(values, tag.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[L;");
        for (int i = 0; i < values.length; i++) out.append(i == 0 ? "" : ",").append(values[i]).append('L');
        return out.append(']').toString();
    }
}
