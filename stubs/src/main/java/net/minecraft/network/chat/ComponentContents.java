// Stand-in for Minecraft's ComponentContents: the own text of a component (literal or translatable)
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The text this part shows, without its siblings. */
    String text();
}
