// Stand-in for the host mod's shadow dummy summons: which dummy each player has out, and dismissing it
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.stats.StatsData;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerPlayer;

public class SummonPlayerShadowDummyC2S {
    private static final Map<UUID, ShadowDummyEntity> SUMMONED = new ConcurrentHashMap<>();

    public static void remember(ServerPlayer player, ShadowDummyEntity dummy) {
        SUMMONED.put(player.m_20148_(), dummy);
    }

    public static void clearPlayerShadowDummy(ServerPlayer player, StatsData stats) {
        ShadowDummyEntity dummy = SUMMONED.remove(player.m_20148_());
        if (dummy != null) dummy.m_146870_();
    }

    public static void dismissByDummy(ShadowDummyEntity dummy) {
        SUMMONED.values().remove(dummy);
        dummy.m_146870_();
    }
}
