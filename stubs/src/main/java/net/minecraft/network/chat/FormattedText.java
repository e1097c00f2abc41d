// Stand-in for Minecraft's FormattedText: text that can be read as a plain string
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
