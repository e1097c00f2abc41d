// Stand-in for the host mod's master skills screen: a class this add-on's mixins name, holding nothing
package com.dragonminez.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MastersSkillsScreen extends Screen {
    public MastersSkillsScreen(Component title) {
        super(title);
    }
}
