// Stand-in for the host mod's NPC dialogue screen: a class this add-on's mixins name, holding nothing
package com.dragonminez.client.gui.dialogue;

import com.dragonminez.client.gui.character.util.ScaledScreen;
import net.minecraft.network.chat.Component;

public class NpcDialogueScreen extends ScaledScreen {
    public NpcDialogueScreen(Component title) {
        super(title);
    }
}
