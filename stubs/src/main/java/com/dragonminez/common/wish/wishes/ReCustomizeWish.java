// Stand-in for the host mod's re-customise wish: lets a created character change its appearance once more
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.wish.Wish;
import net.minecraft.server.level.ServerPlayer;

public class ReCustomizeWish extends Wish {
    @Override
    public void grant(ServerPlayer player) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> stats.getStatus().setCanRecustomize(true));
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }
}
