// Stand-in for the host mod's icon button: a button showing a region of a texture
package com.dragonminez.client.gui.buttons;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class IconButton extends Button {
    private final ResourceLocation icon;
    private final int iconSize;
    private final int textureSize;

    public IconButton(int x, int y, int width, int height, ResourceLocation icon, int iconSize, int textureSize, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, f_252438_);
        this.icon = icon;
        this.iconSize = iconSize;
        this.textureSize = textureSize;
    }
}
