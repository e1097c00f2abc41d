// Stand-in for Minecraft's long NBT tag (type 4): holds one long
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private final long value;

    public LongTag(long value) {
        this.value = value;
    }

    @Override
    public Number getAsNumber() {
        return Long.valueOf(value);
    }

    @Override
    public byte m_7060_() {
        return 4;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
