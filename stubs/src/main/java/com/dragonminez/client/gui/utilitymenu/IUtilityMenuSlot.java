// Stand-in for the host mod's utility menu slot: what it shows and what a click does
package com.dragonminez.client.gui.utilitymenu;

import com.dragonminez.common.stats.StatsData;

public interface IUtilityMenuSlot {
    ButtonInfo render(StatsData stats);

    void handle(StatsData stats, boolean remove);
}
