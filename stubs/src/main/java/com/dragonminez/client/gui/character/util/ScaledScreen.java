// Stand-in for the host mod's scaled screen: a screen laid out on a virtual size that follows the window
package com.dragonminez.client.gui.character.util;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ScaledScreen extends Screen {
    protected ScaledScreen(Component title) {
        super(title);
    }

    public boolean isNotAnimating() {
        return true;
    }

    public double toUiX(double screenX) {
        return screenX;
    }

    public double toUiY(double screenY) {
        return screenY;
    }

    public int getUiWidth() {
        return this.f_96543_;
    }

    public int getUiHeight() {
        return this.f_96544_;
    }
}
