// Stand-in for the host mod's colour slider: an integer value in a range, reported on change; it draws nothing
package com.dragonminez.client.gui.buttons;

import java.util.function.IntConsumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class ColorSlider extends AbstractWidget {
    private final int minimum;
    private final int maximum;
    private final IntConsumer onValueChange;
    private int value;
    private int currentHue;
    private int currentSaturation;

    private ColorSlider(Builder builder) {
        super(builder.x, builder.y, builder.width, builder.height, builder.message);
        this.minimum = builder.minimum;
        this.maximum = builder.maximum;
        this.onValueChange = builder.onValueChange;
        this.value = builder.value;
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = Math.max(this.minimum, Math.min(this.maximum, value));
    }

    public void setCurrentHue(int hue) {
        this.currentHue = hue;
    }

    public void setCurrentSaturation(int saturation) {
        this.currentSaturation = saturation;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        double fraction = (mouseX - m_252754_()) / Math.max(1, m_5711_());
        setValue((int) Math.round(this.minimum + fraction * (this.maximum - this.minimum)));
        if (this.onValueChange != null) this.onValueChange.accept(this.value);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }

    public static class Builder {
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private int minimum;
        private int maximum = 100;
        private int value;
        private Component message = Component.m_237119_();
        private IntConsumer onValueChange;

        public Builder position(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder range(int minimum, int maximum) {
            this.minimum = minimum;
            this.maximum = maximum;
            return this;
        }

        public Builder value(int value) {
            this.value = value;
            return this;
        }

        public Builder message(Component message) {
            this.message = message;
            return this;
        }

        public Builder onValueChange(IntConsumer onValueChange) {
            this.onValueChange = onValueChange;
            return this;
        }

        public ColorSlider build() {
            return new ColorSlider(this);
        }
    }
}
