package com.dramenix.noeabosses.client;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Draws a clickable square whose fill color is read from a supplier on every render, with a border
 * that shows selection or hover, and runs a supplied action when pressed. Because both color and
 * selection come from suppliers, the swatch follows outside state without being rebuilt.
 */
public final class ColorSwatchButton extends AbstractButton {

    private final IntSupplier color;
    private final BooleanSupplier selected;
    private final Runnable press;

    public ColorSwatchButton(
            int x,
            int y,
            int width,
            int height,
            Component narration,
            IntSupplier color,
            BooleanSupplier selected,
            Runnable press) {
        super(x, y, width, height, narration);
        this.color = color;
        this.selected = selected;
        this.press = press;
    }

    @Override
    public void m_5691_() {
        // The action runs only while f_93623_ is set.
        if (f_93623_) {
            press.run();
        }
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int rgb = color.getAsInt() & 0x00FFFFFF;
        // Selection outranks hover for the border: cyan when selected, white when m_198029_ is
        // true, otherwise near-black.
        int border = selected.getAsBoolean() ? 0xFF55FFFF : m_198029_() ? 0xFFFFFFFF : 0xFF151B24;
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, border);
        // The fill is inset 2 pixels on each side and forced fully opaque, whatever alpha bits the
        // supplier returned.
        graphics.m_280509_(m_252754_() + 2, m_252907_() + 2, m_252754_() + f_93618_ - 2, m_252907_() + f_93619_ - 2,
                0xFF000000 | rgb);
        if (selected.getAsBoolean()) {
            int marker = FormColorHarmony.readableText(rgb);
            int centerX = m_252754_() + f_93618_ / 2;
            int centerY = m_252907_() + f_93619_ / 2;
            // A 3-by-3 marker centered on the swatch, tinted to stand out from the fill; a 20-wide
            // swatch at x 10 gets a marker spanning 19 to 22.
            graphics.m_280509_(centerX - 1, centerY - 1, centerX + 2, centerY + 2, marker);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
