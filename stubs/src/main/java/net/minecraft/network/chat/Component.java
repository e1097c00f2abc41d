// Stand-in for Minecraft's Component: chat text made of contents, a style and siblings; getString gives what a player reads
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends Message, FormattedText {
    /** getStyle */
    Style m_7383_();

    /** getContents */
    ComponentContents m_214077_();

    default ComponentContents getContents() {
        return m_214077_();
    }

    /** getSiblings */
    List<Component> m_7360_();

    default List<Component> getSiblings() {
        return m_7360_();
    }

    /** The text a player reads: the contents, then each sibling in order. */
    @Override
    default String getString() {
        StringBuilder text = new StringBuilder(m_214077_().text());
        for (Component sibling : m_7360_()) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    /** plainCopy */
    default MutableComponent m_6879_() {
        return MutableComponent.m_237204_(m_214077_());
    }

    /** copy */
    default MutableComponent m_6881_() {
        MutableComponent copy = m_6879_().m_6270_(m_7383_());
        for (Component sibling : m_7360_()) {
            copy.m_7220_(sibling.m_6881_());
        }
        return copy;
    }

    /** literal */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.m_237204_(new LiteralContents(text));
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.m_237204_(new TranslatableContents(key, new Object[0]));
    }

    static MutableComponent translatable(String key) {
        return m_237115_(key);
    }

    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, args));
    }

    static MutableComponent translatable(String key, Object... args) {
        return m_237110_(key, args);
    }

    /** empty */
    static MutableComponent m_237119_() {
        // Minecraft builds this from ComponentContents.EMPTY, not from literal contents as this
        // stub does.
        return m_237113_("");
    }
}
