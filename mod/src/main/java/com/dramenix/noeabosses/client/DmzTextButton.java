/*
 * A text button drawn by stretching one 74x20 cell of a 256x256 sprite sheet to its own size and
 * centring its label on top, shrinking the label when it is too wide. Pressing runs the given
 * Runnable. The BooleanSupplier is re-read on every draw to pick the selected cell and the dark
 * text colour.
 */
package com.dramenix.noeabosses.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class DmzTextButton extends AbstractButton {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "textures/gui/sparring/characterbuttons.png");
    private static final int SOURCE_WIDTH = 74;
    private static final int SOURCE_HEIGHT = 20;

    private final Runnable press;
    private final BooleanSupplier selected;

    public DmzTextButton(int x, int y, int width, int height, Component message, Runnable press) {
        // Without a supplier the button never shows as selected.
        this(x, y, width, height, message, press, () -> false);
    }
    public DmzTextButton(int x, int y, int width, int height, Component message, Runnable press,
                         BooleanSupplier selected) {
        super(x, y, width, height, message);
        this.press = press;
        this.selected = selected;
    }

    @Override
    public void m_5691_() {
        press.run();
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Picks the sheet row: 89 when selected, otherwise 49 when m_198029_ is true, otherwise
        // 29. Selection takes precedence.
        int sourceY = selected.getAsBoolean() ? 89 : m_198029_() ? 49 : 29;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(m_252754_(), m_252907_(), 0.0F);
        // Stretches the 74x20 source cell to the button's size: a 111-by-20 button scales it by
        // 1.5 horizontally and 1 vertically.
        g.m_280168_().m_85841_(f_93618_ / (float) SOURCE_WIDTH, f_93619_ / (float) SOURCE_HEIGHT, 1.0F);
        g.m_280163_(TEXTURE, 0, 0, 0.0F, sourceY, SOURCE_WIDTH, SOURCE_HEIGHT, 256, 256);
        g.m_280168_().m_85849_();

        int color = selected.getAsBoolean() ? 0xFF191000 : 0xFFFFFFFF;
        Font font = Minecraft.m_91087_().f_91062_;
        // The floor of 1 keeps an empty label from dividing by zero.
        int textWidth = Math.max(1, font.m_92852_(m_6035_()));
        // Shrink long labels to fit the button, but never below 55%
        float scale = Math.min(1.0F, Math.max(0.55F, (f_93618_ - 8.0F) / textWidth));
        // A label that fits is drawn at full size without touching the pose stack. For a 60-wide
        // button and an 80-wide label the scale is 52/80 = 0.65. A 100-wide label on a 40-wide
        // button would give 0.32, but is held at 0.55 and overflows.
        if (scale >= 0.999F) {
            g.m_280653_(font, m_6035_(), m_252754_() + f_93618_ / 2,
                    m_252907_() + (f_93619_ - 8) / 2, color);
            return;
        }
        g.m_280168_().m_85836_();
        // Vertical centring uses the scaled text height, 8 * scale.
        g.m_280168_().m_252880_(m_252754_() + f_93618_ / 2.0F,
                m_252907_() + (f_93619_ - 8.0F * scale) / 2.0F, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280653_(font, m_6035_(), 0, 0, color);
        g.m_280168_().m_85849_();
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
