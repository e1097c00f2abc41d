// Stand-in for the host mod's character stats screen: shows the player's name as it is drawn, and opens the skills menu and the techniques menu
package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.techniques.TechniquesMenuScreen;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class CharacterStatsScreen extends BaseMenuScreen {
    private Button playerName;

    public CharacterStatsScreen() {
        super(Component.m_237115_("gui.dragonminez.character_stats"));
    }

    @Override
    protected void init() {
        this.playerName = addRenderableWidget(Button.m_253074_(Component.m_237119_(), button -> { }).m_252794_(this.width / 2 - 90, 14).m_253046_(180, 19).m_253136_());
        this.playerName.f_93623_ = false;
        addRenderableWidget(Button.m_253074_(Component.m_237115_("gui.dragonminez.skills"), button -> this.minecraft.m_91152_(new SkillsMenuScreen()))
                .m_252794_(this.width / 2 - 40, this.height - 30).m_253046_(80, 20).m_253136_());
        addRenderableWidget(Button.m_253074_(Component.m_237115_("gui.dragonminez.techniques"), button -> this.minecraft.m_91152_(new TechniquesMenuScreen()))
                .m_252794_(this.width / 2 + 50, this.height - 30).m_253046_(80, 20).m_253136_());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderPlayerInfo(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void renderPlayerInfo(GuiGraphics graphics) {
        LocalPlayer player = this.minecraft.f_91074_;
        if (player == null) return;
        Component name = player.m_7755_();
        this.playerName.m_93666_(name);
        graphics.m_280653_(this.font, name, this.width / 2, 20, 0xFFFFFF);
    }
}
