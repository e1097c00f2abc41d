// Stand-in for the host mod's utility menu button text: two lines and whether it is enabled
package com.dragonminez.client.gui.utilitymenu;

import net.minecraft.network.chat.Component;

public class ButtonInfo {
    private final Component line1;
    private final Component line2;
    private final boolean enabled;

    public ButtonInfo() {
        this(null, null, false);
    }

    public ButtonInfo(Component line1, Component line2, boolean enabled) {
        this.line1 = line1;
        this.line2 = line2;
        this.enabled = enabled;
    }

    public Component getLine1() {
        return this.line1;
    }

    public Component getLine2() {
        return this.line2;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
