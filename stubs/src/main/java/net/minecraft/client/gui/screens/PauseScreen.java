// Stand-in for Minecraft's PauseScreen: pause menu
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    /**
     * No menu buttons are added, unlike Minecraft's.
     */
    public PauseScreen(boolean showPauseMenu) {
        super(Component.m_237115_(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }
}
