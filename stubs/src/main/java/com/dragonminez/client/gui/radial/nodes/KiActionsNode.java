// Stand-in for the host mod's ki actions radial node: its child switches the permanent aura
package com.dragonminez.client.gui.radial.nodes;

import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.common.network.C2S.ExecuteActionC2S;
import com.dragonminez.common.stats.StatsData;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class KiActionsNode extends AbstractRadialNode {
    @Override
    public Component label(StatsData stats) {
        return Component.m_237115_("dmz.radial.ki_actions");
    }

    @Override
    public ResourceLocation icon(StatsData stats) {
        return icon("aura");
    }

    @Override
    public String orderKey() {
        return "ki_actions";
    }

    @Override
    public void onSelect(StatsData stats) {
    }

    @Override
    public List<RadialNode> children(StatsData stats) {
        return buildChildren(stats);
    }

    private List<RadialNode> buildChildren(StatsData stats) {
        return List.of(new ActionsNode.Action(ExecuteActionC2S.ActionType.TOGGLE_AURA, data -> data.getStatus().isPermanentAura()));
    }
}
