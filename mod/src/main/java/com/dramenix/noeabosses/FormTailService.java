/*
 * Flips the tail-visibility flag in a player's DMZ stats, but only when FormTailSupport.canToggle
 * accepts those stats. It then sends a stats sync to the player and to everyone tracking them, so
 * those clients receive the new state.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;

public final class FormTailService {

    public static void toggle(ServerPlayer player) {
        final StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (!FormTailSupport.canToggle(stats)) {
            return;
        }
        stats.getStatus().setTailVisible(!stats.getStatus().isTailVisible());
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
    }

    private FormTailService() {}
}
