// Stand-in for the host mod's text helper: centred text with a border, drawn as centred text
package com.dragonminez.client.util;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class TextUtil {
    public static void drawCenteredStringWithBorder(GuiGraphics graphics, Font font, Component text, int x, int y, int color) {
        graphics.m_280653_(font, text, x, y, color);
    }
}
