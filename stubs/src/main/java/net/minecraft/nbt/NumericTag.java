// Stand-in for Minecraft's numeric NBT tag: the value and its conversions
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public long getAsLong() {
        Number value = getAsNumber();
        return value instanceof Float || value instanceof Double ? (long) Math.floor(value.doubleValue()) : value.longValue();
    }

    public int getAsInt() {
        Number value = getAsNumber();
        return value instanceof Float || value instanceof Double ? (int) Math.floor(value.doubleValue()) : value.intValue();
    }

    public short getAsShort() {
        return (short) getAsInt();
    }

    public byte getAsByte() {
        return (byte) getAsInt();
    }

    public float getAsFloat() {
        return getAsNumber().floatValue();
    }

    public double getAsDouble() {
        return getAsNumber().doubleValue();
    }

    @Override
    public NumericTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        // Here 0.0 and -0.0 differ and two NaN tags match, unlike Minecraft's float and double
        // tags, which compare with ==.
        return other != null && other.getClass() == getClass() && getAsNumber().equals(((NumericTag) other).getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }
}
