// Stand-in for the host mod's technique dispatcher: whether a player's ki attack is being fired
package com.dragonminez.common.stats.techniques;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.level.ServerPlayer;

public class TechniqueDispatcher {
    public static boolean isFiringKiAttack(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> stats.getTechniques().isTechniqueChargeActive()).orElse(false);
    }
}
