// Stand-in for the host mod's revival service: players waiting to arrive as spirits, and Enma's return of a dead player to the living world
package com.dragonminez.server.util;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class BabaReviveService {
    private static final Set<UUID> SPIRIT_ARRIVALS = ConcurrentHashMap.newKeySet();

    public static boolean isSpiritArrivalPending(UUID player) {
        return SPIRIT_ARRIVALS.contains(player);
    }

    public static boolean isTempReviveActive(StatsData stats) {
        return stats.getStatus().getTempReturnTimer() > 0;
    }

    public static void teleportToLivingWorld(ServerPlayer player) {
        ServerLevel overworld = player.f_8924_.m_129783_();
        BlockPos spawn = overworld.m_220360_();
        player.m_8999_(overworld, spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, player.m_146908_(), player.m_146909_());
    }

    /** Enma returns a dead player to life, in the living world. */
    public static void handleEnmaReturn(ServerPlayer player) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> stats.getStatus().setAlive(true));
        teleportToLivingWorld(player);
    }
}
