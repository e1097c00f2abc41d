// Stand-in for the host mod's radial menu node: label, icon, order key, children and what selecting it does
package com.dragonminez.client.gui.radial;

import com.dragonminez.common.stats.StatsData;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public interface RadialNode {
    Component label(StatsData stats);

    ResourceLocation icon(StatsData stats);

    String orderKey();

    void onSelect(StatsData stats);

    default boolean visible(StatsData stats) {
        return true;
    }

    default boolean active(StatsData stats) {
        return true;
    }

    default int labelColor(StatsData stats) {
        return 0xFFFFFF;
    }

    default List<RadialNode> children(StatsData stats) {
        return List.of();
    }
}
