// Stand-in for Minecraft's double NBT tag (type 6): holds one double
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    private final double value;

    public DoubleTag(double value) {
        this.value = value;
    }

    /**
     * Minecraft's valueOf returns one shared tag for 0.0; this always makes a new one.
     */
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public Number getAsNumber() {
        return Double.valueOf(value);
    }

    @Override
    public byte m_7060_() {
        return 6;
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
