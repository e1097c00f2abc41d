// Stand-in for Minecraft's byte NBT tag (type 1): holds one byte
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private final byte value;

    public ByteTag(byte value) {
        this.value = value;
    }

    @Override
    public Number getAsNumber() {
        return Byte.valueOf(value);
    }

    @Override
    public byte m_7060_() {
        return 1;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
