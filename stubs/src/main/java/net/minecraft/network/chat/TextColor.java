// Stand-in for Minecraft's TextColor: a legacy text colour with its RGB value and name
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /** fromLegacyFormat: null for a format that is no colour */
    public static TextColor m_131270_(ChatFormatting format) {
        return format.m_126664_() ? new TextColor(format.m_126665_(), format.m_126666_()) : null;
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
        return name;
    }
}
