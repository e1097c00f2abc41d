// Stand-in for the host mod's race selection screen: the character it edits
package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.common.stats.character.Character;
import net.minecraft.network.chat.Component;

public class RaceSelectionScreen extends ScaledScreen {
    private final Character character;

    public RaceSelectionScreen(Character character) {
        super(Component.m_237115_("gui.dragonminez.race_selection"));
        this.character = character;
    }
}
