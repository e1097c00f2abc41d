// Stand-in for the host mod's character menu screen base: a scaled screen
package com.dragonminez.client.gui.character.util;

import net.minecraft.network.chat.Component;

public class BaseMenuScreen extends ScaledScreen {
    protected BaseMenuScreen(Component title) {
        super(title);
    }
}
