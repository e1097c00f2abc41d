// Stand-in for the host mod's utility menu: the slots added to it
package com.dragonminez.client.gui;

import com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class UtilityMenuScreen extends Screen {
    private static final List<IUtilityMenuSlot> SLOTS = new ArrayList<>();

    public UtilityMenuScreen() {
        super(Component.m_237115_("gui.dragonminez.utility_menu"));
    }

    public static void addMenuSlot(IUtilityMenuSlot slot) {
        SLOTS.add(slot);
    }
}
