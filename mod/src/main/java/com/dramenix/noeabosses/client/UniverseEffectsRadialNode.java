/*
 * Adds a "Universe effects" entry to the radial menu, drawn with the dragonminez aura icon and
 * sorted by a fixed key. Selecting it opens the universe effects settings screen, and the stats
 * data is ignored throughout.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class UniverseEffectsRadialNode extends AbstractRadialNode {
    @Override public Component label(StatsData data) { return Component.m_237113_("Universe effects"); }

    @Override public ResourceLocation icon(StatsData data) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/radial/aura.png");
    }

    @Override public String orderKey() { return "noea_universe_effects"; }

    @Override public void onSelect(StatsData data) {
        Minecraft.m_91087_().m_91152_(new UniverseEffectsScreen());
    }
}
