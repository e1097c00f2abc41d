// Stand-in for the host mod's CharacterStatsScreen: a class this add-on's mixins name, holding nothing
package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import net.minecraft.network.chat.Component;

public class CharacterStatsScreen extends BaseMenuScreen {
    public CharacterStatsScreen(Component title) {
        super(title);
    }
}
