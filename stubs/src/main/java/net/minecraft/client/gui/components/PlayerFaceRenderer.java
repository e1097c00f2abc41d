// Stand-in for the game's player face drawer: draws nothing
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {
    }

    public static void m_280354_(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size) {
    }
}
