// Stand-in for the host mod's 3D form preview: rendering draws nothing
package com.dragonminez.client.gui.radial;

import net.minecraft.client.gui.GuiGraphics;

public class ModelFormPreview {
    public static void render(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY, FormPreview preview) {
    }
}
