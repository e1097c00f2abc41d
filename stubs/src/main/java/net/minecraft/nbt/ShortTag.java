// Stand-in for Minecraft's short NBT tag (type 2): holds one short
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private final short value;

    public ShortTag(short value) {
        this.value = value;
    }

    @Override
    public Number getAsNumber() {
        return Short.valueOf(value);
    }

    @Override
    public byte m_7060_() {
        return 2;
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
