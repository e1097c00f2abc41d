// Stand-in for Minecraft's FormattedCharSequence: a line of styled characters, read through a sink
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    /** accept: hands each character and its style to the sink until it returns false */
    boolean m_13731_(FormattedCharSink sink);

    /** forward: a plain text with one style */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); i++) {
                if (!sink.m_6411_(i, style, text.charAt(i))) {
                    return false;
                }
            }
            return true;
        };
    }
}
