// Stand-in for the host mod's SkillsMenuScreen: a class this add-on's mixins name, holding nothing
package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import net.minecraft.network.chat.Component;

public class SkillsMenuScreen extends BaseMenuScreen {
    public SkillsMenuScreen(Component title) {
        super(title);
    }
}
