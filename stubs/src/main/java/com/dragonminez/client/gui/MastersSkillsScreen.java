// Stand-in for the host mod's master skills screen, named by this add-on's mixins
package com.dragonminez.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MastersSkillsScreen extends Screen {
    public MastersSkillsScreen(Component title) {
        super(title);
    }
}
