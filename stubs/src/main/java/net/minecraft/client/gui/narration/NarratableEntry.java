// Stand-in for Minecraft's NarratableEntry: something on a screen that can be narrated
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
