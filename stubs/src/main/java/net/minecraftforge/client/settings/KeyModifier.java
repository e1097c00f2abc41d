// Stand-in for Forge's key modifiers: the modifier key a key mapping needs held, read from the window's key state.
package net.minecraftforge.client.settings;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;

public enum KeyModifier {
    CONTROL(GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL),
    SHIFT(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT),
    ALT(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT),
    NONE();

    private final int[] keys;

    KeyModifier(int... keys) {
        this.keys = keys;
    }

    /** Whether this modifier is held now; NONE is active while no other modifier is held. */
    public boolean isActive(IKeyConflictContext conflictContext) {
        if (this == NONE) return !CONTROL.isActive(conflictContext) && !SHIFT.isActive(conflictContext)
                && !ALT.isActive(conflictContext);
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        for (int key : keys) {
            if (InputConstants.m_84830_(window, key)) return true;
        }
        return false;
    }
}
