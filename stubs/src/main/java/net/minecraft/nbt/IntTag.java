// Stand-in for Minecraft's int NBT tag (type 3): holds one int
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private final int value;

    public IntTag(int value) {
        this.value = value;
    }

    @Override
    public Number getAsNumber() {
        return Integer.valueOf(value);
    }

    @Override
    public byte m_7060_() {
        return 3;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
