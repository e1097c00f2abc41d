/*
 * Radial menu entry that shows step-vanish status and, when selected, either tells the player how
 * to enable experimental combat or starts or cancels training through StepVanishClient.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class StepVanishRadialNode extends AbstractRadialNode {
    public Component label(StatsData stats) {
        if (!V090ClientState.experimentalCombat()) return Component.m_237113_("Step Vanish: experimental off");
        // Training is checked first, then a skill level below 1, then the unlock, so an active
        // session always shows the cancel label.
        return Component.m_237113_(StepVanishClient.training ? "Cancel Step training"
                : stats.getSkills().getSkillLevel("stepvanish") < 1 ? "Step Vanish: learn from Goku"
                : StepVanishClient.unlocked ? "Step Vanish: ready" : "Step Vanish: practice near Goku");
    }

    public ResourceLocation icon(StatsData stats) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/radial/aura.png");
    }

    public String orderKey() { return "noea_step_training"; }

    public void onSelect(StatsData stats) {
        if (!V090ClientState.experimentalCombat()) {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null) player.m_213846_(Component.m_237113_(
                    "Enable Noea Styled Combat with /noea experimental combat on to use Step Vanish."));
            return;
        }
        // Sends a start or cancel request, depending on whether training is active.
        StepVanishClient.trainingAction();
    }
}
