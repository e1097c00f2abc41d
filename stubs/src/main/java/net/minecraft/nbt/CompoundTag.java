// Stand-in for Minecraft's compound NBT tag (type 10): a map of named tags with typed getters and setters
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, Tag> values = new LinkedHashMap<>();

    public CompoundTag() {
    }

    public Set<String> m_128431_() {
        return values.keySet();
    }

    public Set<String> getAllKeys() {
        return m_128431_();
    }

    public int m_128440_() {
        return values.size();
    }

    public boolean m_128456_() {
        return values.isEmpty();
    }

    /** Stores the tag under the key and returns the tag it replaced, if any. */
    public Tag m_128365_(String key, Tag tag) {
        // A null tag throws NullPointerException here, whereas Minecraft throws
        // IllegalArgumentException naming the key.
        return values.put(key, Objects.requireNonNull(tag, "Invalid null NBT value"));
    }

    public Tag put(String key, Tag tag) {
        return m_128365_(key, tag);
    }

    public void m_128344_(String key, byte value) {
        m_128365_(key, new ByteTag(value));
    }

    public void m_128405_(String key, int value) {
        m_128365_(key, new IntTag(value));
    }

    public void m_128356_(String key, long value) {
        m_128365_(key, new LongTag(value));
    }

    public void putLong(String key, long value) {
        m_128356_(key, value);
    }

    public void m_128350_(String key, float value) {
        m_128365_(key, new FloatTag(value));
    }

    public void putFloat(String key, float value) {
        m_128350_(key, value);
    }

    public void m_128347_(String key, double value) {
        m_128365_(key, new DoubleTag(value));
    }

    public void putShort(String key, short value) {
        m_128365_(key, new ShortTag(value));
    }

    public void m_128359_(String key, String value) {
        m_128365_(key, StringTag.m_129297_(value));
    }

    public void putString(String key, String value) {
        m_128359_(key, value);
    }

    public void m_128379_(String key, boolean value) {
        m_128365_(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    public void putBoolean(String key, boolean value) {
        m_128379_(key, value);
    }

    public void m_128385_(String key, int[] value) {
        m_128365_(key, new IntArrayTag(value));
    }

    public void m_128388_(String key, long[] value) {
        m_128365_(key, new LongArrayTag(value));
    }

    /** A UUID is stored as an array of four ints, most significant first. */
    public void m_128362_(String key, UUID value) {
        long most = value.getMostSignificantBits(), least = value.getLeastSignificantBits();
        m_128385_(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public boolean m_128403_(String key) {
        return values.get(key) instanceof IntArrayTag tag && tag.values.length == 4;
    }

    public UUID m_128342_(String key) {
        if (!(values.get(key) instanceof IntArrayTag tag) || tag.values.length != 4)
            throw new IllegalArgumentException("Expected a UUID as four ints under " + key);
        int[] v = tag.values;
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public Tag m_128423_(String key) {
        return values.get(key);
    }

    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }

    /** True when the key holds a tag of the type id; 99 accepts any number. */
    public boolean m_128425_(String key, int type) {
        Tag tag = values.get(key);
        if (tag == null) return false;
        return tag.m_7060_() == type || type == TAG_ANY_NUMERIC && tag instanceof NumericTag;
    }

    private NumericTag number(String key) {
        return values.get(key) instanceof NumericTag tag ? tag : null;
    }

    public byte m_128445_(String key) {
        NumericTag tag = number(key);
        return tag == null ? 0 : tag.getAsByte();
    }

    public short m_128448_(String key) {
        NumericTag tag = number(key);
        return tag == null ? 0 : tag.getAsShort();
    }

    public int m_128451_(String key) {
        NumericTag tag = number(key);
        return tag == null ? 0 : tag.getAsInt();
    }

    public int getInt(String key) {
        return m_128451_(key);
    }

    public long m_128454_(String key) {
        NumericTag tag = number(key);
        return tag == null ? 0L : tag.getAsLong();
    }

    public long getLong(String key) {
        return m_128454_(key);
    }

    public float m_128457_(String key) {
        NumericTag tag = number(key);
        return tag == null ? 0F : tag.getAsFloat();
    }

    public double m_128459_(String key) {
        NumericTag tag = number(key);
        return tag == null ? 0D : tag.getAsDouble();
    }

    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    public boolean getBoolean(String key) {
        return m_128471_(key);
    }

    public String m_128461_(String key) {
        return values.get(key) instanceof StringTag tag ? tag.m_7916_() : "";
    }

    public String getString(String key) {
        return m_128461_(key);
    }

    public byte[] m_128463_(String key) {
        return values.get(key) instanceof ByteArrayTag tag ? tag.values : new byte[0];
    }

    public int[] m_128465_(String key) {
        return values.get(key) instanceof IntArrayTag tag ? tag.values : new int[0];
    }

    public long[] m_128467_(String key) {
        return values.get(key) instanceof LongArrayTag tag ? tag.values : new long[0];
    }

    /** The compound stored under the key, or a new empty one that is not stored. */
    public CompoundTag m_128469_(String key) {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public CompoundTag getCompound(String key) {
        return m_128469_(key);
    }

    /** The list stored under the key if it is empty or holds the type; otherwise a new empty one. */
    public ListTag m_128437_(String key, int type) {
        return values.get(key) instanceof ListTag tag && (tag.isEmpty() || tag.m_7264_() == type) ? tag : new ListTag();
    }

    public void m_128473_(String key) {
        values.remove(key);
    }

    public void remove(String key) {
        m_128473_(key);
    }

    /** Copies every entry of the other compound in; nested compounds are merged, not replaced. */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> entry : other.values.entrySet()) {
            Tag tag = entry.getValue();
            if (tag instanceof CompoundTag nested && values.get(entry.getKey()) instanceof CompoundTag own) own.m_128391_(nested);
            else m_128365_(entry.getKey(), tag.m_6426_());
        }
        return this;
    }

    public CompoundTag merge(CompoundTag other) {
        return m_128391_(other);
    }

    @Override
    public byte m_7060_() {
        return 10;
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, tag) -> copy.values.put(key, tag.m_6426_()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag tag && values.equals(tag.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    /** SNBT with keys in sorted order; keys that are not plain words are quoted. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (String key : new TreeSet<>(values.keySet())) {
            if (out.length() > 1) out.append(',');
            out.append(PLAIN_KEY.matcher(key).matches() ? key : StringTag.m_129303_(key)).append(':').append(values.get(key));
        }
        return out.append('}').toString();
    }
}
