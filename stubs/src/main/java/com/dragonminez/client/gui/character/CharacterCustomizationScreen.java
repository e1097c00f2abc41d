// Stand-in for the host mod's character customisation screen: edits the given character, returning to its parent screen
package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.common.stats.character.Character;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CharacterCustomizationScreen extends ScaledScreen {
    private final Screen parent;
    private final Character character;

    public CharacterCustomizationScreen(Screen parent, Character character) {
        super(Component.m_237115_("gui.dragonminez.customization"));
        this.parent = parent;
        this.character = character;
    }

    public void reloadPreviewFormOptions() {
    }
}
