// Stand-in for Minecraft's TextColor: an RGB text colour, named when it is a legacy colour
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    /** fromRgb */
    public static TextColor m_131266_(int rgb) {
        for (ChatFormatting format : ChatFormatting.values()) {
            if (format.m_126664_() && format.m_126665_() == (rgb & 0xFFFFFF)) {
                return new TextColor(rgb, format.m_126666_());
            }
        }
        return new TextColor(rgb, null);
    }

    /** fromLegacyFormat: null for a format that is no colour */
    public static TextColor m_131270_(ChatFormatting format) {
        return format.m_126664_() ? new TextColor(format.m_126665_(), format.m_126666_()) : null;
    }

    /** serialize */
    public String m_131274_() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof TextColor color && color.value == value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        return m_131274_();
    }
}
