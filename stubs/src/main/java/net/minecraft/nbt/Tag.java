// Stand-in for Minecraft's NBT tag: type ids as in the binary format, copy, text form
package net.minecraft.nbt;

public interface Tag {
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_ANY_NUMERIC = 99;

    /** The type id written before this tag in the binary format. */
    byte m_7060_();

    Tag m_6426_();

    /** The value as plain text: a string's own characters, otherwise its SNBT form. */
    default String m_7916_() {
        return toString();
    }
}
