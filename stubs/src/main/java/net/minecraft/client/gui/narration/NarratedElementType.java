// Stand-in for Minecraft's NarratedElementType: the kinds of narration
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
