/*
 * Keeps three per-player cosmetic preferences as "disabled" flags in the player's persistent NBT,
 * so a missing flag reads as enabled. The getters treat a null player as disabled. The setters
 * store the flag, push the new state out to clients or the riding pod, and return the requested
 * value.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.SpacePodEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side booleans for player-managed flight/aura cosmetics.  Each
 * defaults to enabled; the pod aura flag is kept in the player's
 * {@code PlayerPersisted} compound.
 */
public final class FlightTrailSettings {
    private static final String DISABLED_TAG = "NoeaFlightTrailsDisabled";
    private static final String DASH_AURA_DISABLED_TAG = "NoeaSuperDashAuraDisabled";
    private static final String POD_AURA_DISABLED_TAG = "NoeaPodAuraDisabled";

    public static boolean isPodAuraEnabled(Player player) {
        // The flag lives inside the nested PlayerPersisted compound rather than at the top level
        // like the other two.
        return player != null && !player.getPersistentData().m_128469_("PlayerPersisted").m_128471_(POD_AURA_DISABLED_TAG);
    }

    public static boolean setPodAuraEnabled(ServerPlayer player, boolean enabled) {
        CompoundTag persistent = player.getPersistentData().m_128469_("PlayerPersisted");
        persistent.m_128379_(POD_AURA_DISABLED_TAG, !enabled);
        // The compound is put back under the same key, so the flag is stored whether or not the
        // lookup returned a compound already attached.
        player.getPersistentData().m_128365_("PlayerPersisted", persistent);
        // Turning the aura off while riding a SpacePodEntity clears that pod's wake at once
        // instead of waiting for the next update.
        if (!enabled && player.m_20202_() instanceof SpacePodEntity pod) {
            PodWakeService.clear(pod);
        }
        return enabled;
    }

    private FlightTrailSettings() {}

    public static boolean isEnabled(Player player) {
        return player != null && !player.getPersistentData().m_128471_(DISABLED_TAG);
    }

    /**
     * Stores the preference and broadcasts a stopped trail state for the
     * player.
     */
    public static boolean setEnabled(ServerPlayer player, boolean enabled) {
        player.getPersistentData().m_128379_(DISABLED_TAG, !enabled);
        // A stopped trail with a zero vector is broadcast whether the flag was turned on or off.
        DeepSpaceNetwork.broadcastTrail(player, false, Vec3.f_82478_);
        return enabled;
    }

    public static boolean isDashAuraEnabled(Player player) {
        return player != null && !player.getPersistentData().m_128471_(DASH_AURA_DISABLED_TAG);
    }

    public static boolean setDashAuraEnabled(ServerPlayer player, boolean enabled) {
        player.getPersistentData().m_128379_(DASH_AURA_DISABLED_TAG, !enabled);
        // As with trails, an inactive super-dash effect is broadcast for both values.
        DeepSpaceNetwork.broadcastDashEffect(player, false, FlightTrailStateS2CPacket.SUPER_DASH, Vec3.f_82478_);
        return enabled;
    }
}
