// Stand-in for the host mod's utility slot radial node: wraps a utility menu slot
package com.dragonminez.client.gui.radial;

import com.dragonminez.client.gui.utilitymenu.ButtonInfo;
import com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot;
import com.dragonminez.common.stats.StatsData;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class IUtilityMenuSlotAdapter extends AbstractRadialNode {
    private final IUtilityMenuSlot slot;
    private final String key;

    public IUtilityMenuSlotAdapter(IUtilityMenuSlot slot, String key) {
        this.slot = slot;
        this.key = key;
    }

    @Override
    public Component label(StatsData stats) {
        ButtonInfo info = this.slot.render(stats);
        return info == null || info.getLine1() == null ? Component.m_237119_() : info.getLine1();
    }

    @Override
    public ResourceLocation icon(StatsData stats) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/radial/" + this.key + ".png");
    }

    @Override
    public String orderKey() {
        return "slot:" + this.key;
    }

    @Override
    public void onSelect(StatsData stats) {
        this.slot.handle(stats, false);
    }
}
