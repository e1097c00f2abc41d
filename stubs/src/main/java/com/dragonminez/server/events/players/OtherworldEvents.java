// Stand-in for the host mod's Otherworld: its landmarks are built, and its tournament grounds' build started, as the server starts; a player with a created character who dies is dead and respawns on the Otherworld's arrival cloud deck
package com.dragonminez.server.events.players;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.dimension.OtherworldDimension;
import com.dragonminez.server.world.dimension.OtherworldLandmarks;
import com.dragonminez.server.world.dimension.OtherworldTournamentGrounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Server start, at highest priority, builds the Otherworld's landmarks and then starts its
 * tournament grounds, skipping both when the dimension is absent. Death, at lowest priority, marks
 * only a created character as dead, and only while the config enables the Otherworld. Respawn
 * moves a player marked not alive to the arrival point.
 */
public class OtherworldEvents {
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerStarted(ServerStartedEvent event) {
        ServerLevel otherworld = event.getServer().m_129880_(OtherworldDimension.OTHERWORLD);
        if (otherworld == null) return;
        OtherworldLandmarks.build(otherworld);
        OtherworldTournamentGrounds.start(otherworld);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !ConfigManager.getServerConfig().getWorldGen().getOtherworldActive()) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            if (stats.getStatus().isHasCreatedCharacter()) stats.getStatus().setAlive(false);
        });
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ServerLevel otherworld = player.f_8924_.m_129880_(OtherworldDimension.OTHERWORLD);
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            if (stats.getStatus().isAlive() || otherworld == null) return;
            Vec3 arrival = OtherworldDimension.SPIRIT_ARRIVAL;
            player.m_8999_(otherworld, arrival.f_82479_, arrival.f_82480_, arrival.f_82481_, player.m_146908_(), player.m_146909_());
        });
    }
}
