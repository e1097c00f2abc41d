// Stand-in for the host mod's training point events: a created, living character gains the configured passive training points every five seconds, and a kill gives the killer and the party members near it points by the victim's maximum health; each gain goes through the player's boosts and is posted as a TPGainEvent first
package com.dragonminez.server.events.players;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.TpSource;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class TPGainEvents {
    private static final int PASSIVE_INTERVAL_TICKS = 100;
    private static final float POINTS_PER_KILLED_HEALTH = 0.5F;
    private static final double PARTY_SHARE_DISTANCE = 32.0D;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % PASSIVE_INTERVAL_TICKS != 0) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).resolve()
                .filter(stats -> stats.getStatus().isHasCreatedCharacter() && stats.getStatus().isAlive())
                .ifPresent(stats -> stats.getResources().addTrainingPoints(gain(player, stats.applyTpBoosts(TpSource.PASSIVE,
                        ConfigManager.getServerConfig().getGameplay().getPassiveTpGain()))));
    }

    @SubscribeEvent
    public static void onEntityDeath(LivingDeathEvent event) {
        LivingEntity killed = event.getEntity();
        if (!(event.getSource().m_7639_() instanceof ServerPlayer killer) || killed instanceof Player) return;
        List<ServerPlayer> earners = new ArrayList<>(List.of(killer));
        if (PartyManager.isInParty(killer)) PartyManager.getAllPartyMembers(killer).stream()
                .filter(member -> member != killer && member.m_9236_() == killed.m_9236_()
                        && member.m_20280_(killed) < PARTY_SHARE_DISTANCE * PARTY_SHARE_DISTANCE)
                .forEach(earners::add);
        earners.forEach(earner -> {
            int points = Math.round(killed.m_21233_() * POINTS_PER_KILLED_HEALTH);
            StatsProvider.get(StatsCapability.INSTANCE, earner).resolve()
                    .filter(stats -> stats.getStatus().isHasCreatedCharacter())
                    .ifPresent(stats -> stats.getResources().addTrainingPoints(gain(earner, stats.applyTpBoosts(TpSource.COMBAT, points))));
        });
    }

    /** The points after the TPGainEvent's listeners have had their say. */
    private static float gain(Player player, int points) {
        DMZEvent.TPGainEvent event = new DMZEvent.TPGainEvent(player, points);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getTpGain();
    }
}
