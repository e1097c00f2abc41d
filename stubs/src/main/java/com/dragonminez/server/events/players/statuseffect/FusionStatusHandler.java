// Stand-in for the host mod's fusion status handler: each tick a fusion leader's fusion timer runs down, and the fusion ends when it runs out
package com.dragonminez.server.events.players.statuseffect;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.util.FusionLogic;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class FusionStatusHandler {
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            if (stats.getStatus().isFused() && stats.getStatus().isFusionLeader()) fusionTickHandling(player, stats);
        });
    }

    private static void fusionTickHandling(ServerPlayer player, StatsData stats) {
        int timer = stats.getStatus().getFusionTimer();
        if (timer <= 0) return;
        stats.getStatus().setFusionTimer(timer - 1);
        if (timer > 1) return;
        player.m_213846_(Component.m_237113_("Your fusion has worn off."));
        FusionLogic.endFusion(player, stats, true);
    }
}
