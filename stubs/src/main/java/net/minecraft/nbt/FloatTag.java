// Stand-in for Minecraft's float NBT tag (type 5): holds one float
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private final float value;

    public FloatTag(float value) {
        this.value = value;
    }

    @Override
    public Number getAsNumber() {
        return Float.valueOf(value);
    }

    @Override
    public byte m_7060_() {
        return 5;
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
