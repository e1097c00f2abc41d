// Stand-in for the host mod's master skills screen: the skills a master offers, one button each that asks the server to learn the next level
package com.dragonminez.client.gui;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.network.NetworkHandler;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MastersSkillsScreen extends Screen {
    private final String masterName;

    public MastersSkillsScreen(String masterName) {
        super(Component.m_237115_("gui.dragonminez.master_skills." + masterName));
        this.masterName = masterName;
    }

    private List<String> getMasterSkills() {
        return new ArrayList<>(ConfigManager.getSkillsConfig().getSkillOfferings().getOrDefault(this.masterName, List.of()));
    }

    @Override
    protected void init() {
        int y = 10;
        for (String skill : getMasterSkills()) {
            addRenderableWidget(Button.m_253074_(Component.m_237115_("skill.dragonminez." + skill),
                    button -> NetworkHandler.sendToServer(new UpdateSkillC2S(skill, UpdateSkillC2S.SkillAction.UPGRADE)))
                    .m_252794_(this.width / 2 - 70, y += 24).m_253046_(140, 20).m_253136_());
        }
    }
}
