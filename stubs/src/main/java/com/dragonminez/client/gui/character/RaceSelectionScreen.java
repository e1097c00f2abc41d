// Stand-in for the host mod's race selection screen: the character creator, a button per loaded race and a confirm button that asks the server to create the character
package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.C2S.CreateCharacterC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.character.Character;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class RaceSelectionScreen extends ScaledScreen {
    private final Character character;

    public RaceSelectionScreen(Character character) {
        super(Component.m_237115_("gui.dragonminez.race_selection"));
        this.character = character;
    }

    @Override
    protected void m_7856_() {
        int y = 20;
        for (String race : ConfigManager.getLoadedRaces()) {
            m_142416_(Button.m_253074_(Component.m_237113_(race), button -> this.character.setRace(race)).m_252794_(20, y).m_253136_());
            y += 22;
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Confirm"), button -> {
            NetworkHandler.sendToServer(new CreateCharacterC2S(this.character.getRace()));
            this.f_96541_.m_91152_(null);
        }).m_252794_(20, y).m_253136_());
    }
}
