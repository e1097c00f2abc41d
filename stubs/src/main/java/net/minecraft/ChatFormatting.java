// Stand-in for Minecraft's ChatFormatting: the legacy colours and styles with their codes and RGB values
package net.minecraft;

public enum ChatFormatting {
    BLACK('0', 0x000000),
    DARK_BLUE('1', 0x0000AA),
    DARK_GREEN('2', 0x00AA00),
    DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', null),
    BOLD('l', null),
    STRIKETHROUGH('m', null),
    UNDERLINE('n', null),
    ITALIC('o', null),
    RESET('r', -1);

    private final boolean isFormat;
    private final String toString;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.isFormat = color == null;
        this.toString = "\u00a7" + code;
        this.color = color == null || color < 0 ? null : color;
    }

    /** isColor */
    public boolean m_126664_() {
        return !isFormat && this != RESET;
    }

    /** getColor */
    public Integer m_126665_() {
        return color;
    }

    /** getName */
    public String m_126666_() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String toString() {
        return toString;
    }
}
