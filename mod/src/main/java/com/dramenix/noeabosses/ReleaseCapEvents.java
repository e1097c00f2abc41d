/*
 * Keeps a player's "potentialunlock" skill at level 20 or higher, both current and max level, once
 * the player carries the unlock flag in persistent data. grant sets the flag and repairs at once.
 * After that, a server tick handler repairs every 20 ticks, and login and respawn repair with a
 * forced sync. The clone handler copies the flag onto the new player entity so it survives death,
 * and repair sends a stats sync to the client only when a value was raised or a sync is forced.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class ReleaseCapEvents {
    /**
     * Persistent-data flag that the tick, login and respawn handlers check before repairing, and
     * that clone carries forward.
     */
    public static final String UNLOCK_TAG = "NoeaReleaseCap150";
    private static final int POTENTIAL_LEVEL = 20;

    private ReleaseCapEvents() {}

    public static boolean grant(ServerPlayer player) {
        player.getPersistentData().m_128379_(UNLOCK_TAG, true);
        return repair(player, true);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Acts only in the END phase, only for server players, only on ticks where the counter is
        // a multiple of 20, and only when flagged; without forceSync the client hears nothing
        // unless a value was raised.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) ||
                player.f_19797_ % 20 != 0 || !player.getPersistentData().m_128471_(UNLOCK_TAG)) return;
        repair(player, false);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player &&
                player.getPersistentData().m_128471_(UNLOCK_TAG)) repair(player, true);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().m_128471_(UNLOCK_TAG))
            event.getEntity().getPersistentData().m_128379_(UNLOCK_TAG, true);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player &&
                player.getPersistentData().m_128471_(UNLOCK_TAG)) repair(player, true);
    }

    /**
     * Returns false when the player has no stats capability, true otherwise. A missing skill is
     * registered first. Values are only raised and never lowered: a max level of 25 stays 25 while
     * a level of 3 becomes 20.
     */
    private static boolean repair(ServerPlayer player, boolean forceSync) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> {
            StatsData stats = (StatsData) data;
            Skill potential = stats.getSkills().getSkill("potentialunlock");
            if (potential == null) {
                stats.getSkills().registerDefaultSkill("potentialunlock", POTENTIAL_LEVEL);
                potential = stats.getSkills().getSkill("potentialunlock");
            }
            // changed is computed before the setters run, because afterwards both values are
            // already at least 20.
            boolean changed = potential.getMaxLevel() < POTENTIAL_LEVEL ||
                    potential.getLevel() < POTENTIAL_LEVEL;
            potential.setMaxLevel(Math.max(POTENTIAL_LEVEL, potential.getMaxLevel()));
            potential.setLevel(Math.max(POTENTIAL_LEVEL, potential.getLevel()));
            if (changed || forceSync) NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            return true;
        }).orElse(false);
    }
}
