// Stand-in for the host mod's NPC dialogue screen: opened on a master or quest NPC, it names the NPC and lays out its choices: the master's skills, and goodbye
package com.dragonminez.client.gui.dialogue;

import com.dragonminez.client.gui.MastersSkillsScreen;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class NpcDialogueScreen extends ScaledScreen {
    private final String npcId;
    private final int entityId;

    public NpcDialogueScreen(String npcId, int entityId) {
        super(Component.m_237115_("dialogue.dragonminez." + npcId));
        this.npcId = npcId;
        this.entityId = entityId;
    }

    @Override
    protected void init() {
        layout();
    }

    private void layout() {
        m_169413_();
        addRenderableWidget(Button.m_253074_(Component.m_237115_("gui.dragonminez.dialogue.skills"), button -> this.minecraft.m_91152_(new MastersSkillsScreen(this.npcId)))
                .m_252794_(this.width / 2 - 60, this.height - 60).m_253046_(120, 20).m_253136_());
        addRenderableWidget(Button.m_253074_(Component.m_237115_("gui.dragonminez.dialogue.goodbye"), button -> onClose())
                .m_252794_(this.width / 2 - 60, this.height - 36).m_253046_(120, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
