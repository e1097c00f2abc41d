// Stand-in for Minecraft's Style: colour, bold, italic, underline, strikethrough, obfuscation and click/hover events of a component
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null);
    public static final Style EMPTY = f_131099_;

    /**
     * Minecraft's Style also holds an insertion text and a font; this stub has neither.
     */
    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
            Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** withColor(TextColor) */
    public Style m_131148_(TextColor color) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** withColor(ChatFormatting) */
    public Style m_131140_(ChatFormatting format) {
        return m_131148_(format == null ? null : TextColor.m_131270_(format));
    }

    /** withBold */
    public Style m_131136_(Boolean bold) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent clickEvent) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent hoverEvent) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** applyFormat: a colour replaces the colour, a format switches itself on, RESET clears all */
    public Style m_131157_(ChatFormatting format) {
        TextColor newColor = color;
        Boolean newBold = bold;
        Boolean newItalic = italic;
        Boolean newUnderlined = underlined;
        Boolean newStrikethrough = strikethrough;
        Boolean newObfuscated = obfuscated;
        switch (format) {
            case OBFUSCATED -> newObfuscated = true;
            case BOLD -> newBold = true;
            case STRIKETHROUGH -> newStrikethrough = true;
            case UNDERLINE -> newUnderlined = true;
            case ITALIC -> newItalic = true;
            case RESET -> {
                return f_131099_;
            }
            default -> newColor = TextColor.m_131270_(format);
        }
        return new Style(newColor, newBold, newItalic, newUnderlined, newStrikethrough, newObfuscated, clickEvent,
                hoverEvent);
    }

    /** applyFormats */
    public Style m_131152_(ChatFormatting... formats) {
        Style result = this;
        for (ChatFormatting format : formats) {
            result = result.m_131157_(format);
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Each flag is compared as stored, so unset and false differ here; Minecraft compares
        // through isBold() and the like, which read unset as false, and also compares insertion
        // and font.
        return this == other || other instanceof Style style && Objects.equals(color, style.color)
                && Objects.equals(bold, style.bold) && Objects.equals(italic, style.italic)
                && Objects.equals(underlined, style.underlined) && Objects.equals(strikethrough, style.strikethrough)
                && Objects.equals(obfuscated, style.obfuscated) && Objects.equals(clickEvent, style.clickEvent)
                && Objects.equals(hoverEvent, style.hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }
}
