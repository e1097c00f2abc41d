// Stand-in for Minecraft's Toast: a toast shown in the corner
package net.minecraft.client.gui.components.toasts;

public interface Toast {
}
