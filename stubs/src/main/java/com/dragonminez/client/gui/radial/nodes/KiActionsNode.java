// Stand-in for the host mod's ki actions radial node: its child switches the permanent aura
package com.dragonminez.client.gui.radial.nodes;

import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.common.network.C2S.ExecuteActionC2S;
import com.dragonminez.common.stats.StatsData;
import java.util.List;

public class KiActionsNode extends ActionsNode {
    public KiActionsNode() {
        super("ki_actions");
    }

    @Override
    public List<RadialNode> children(StatsData stats) {
        return buildChildren(stats);
    }

    private List<RadialNode> buildChildren(StatsData stats) {
        return List.of(new ActionsNode.Action(ExecuteActionC2S.ActionType.TOGGLE_AURA, data -> data.getStatus().isPermanentAura()));
    }
}
