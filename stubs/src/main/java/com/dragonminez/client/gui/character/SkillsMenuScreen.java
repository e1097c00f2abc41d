// Stand-in for the host mod's SkillsMenuScreen, named by this add-on's mixins
package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import net.minecraft.network.chat.Component;

public class SkillsMenuScreen extends BaseMenuScreen {
    public SkillsMenuScreen(Component title) {
        super(title);
    }
}
