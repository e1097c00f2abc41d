// Stand-in for the host mod's Discord link button: a plain button
package com.dragonminez.client.gui.buttons;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DiscordTitleButton extends Button {
    public DiscordTitleButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, f_252438_);
    }
}
