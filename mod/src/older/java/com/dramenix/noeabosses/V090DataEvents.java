/*
 * Forge player events that keep the per-player v0.90 data alive and synced. Clone carries the data
 * onto the new player entity. Login clears the request gate, runs fusion recovery and absorption
 * revert, reconciles the custom-form skill, and then syncs the player and their trackers. A
 * dimension change resyncs, and starting to track another player sends that player's data to the
 * new observer only.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class V090DataEvents {
    private V090DataEvents() {
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Clone fires when the player entity is replaced, for example on respawn, so the
        // original's migrated data is saved onto the replacement.
        V090Data.save(event.getEntity(), V090Data.getOrMigrate(event.getOriginal()));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Clears the last accepted sequence, so a client that restarts its numbering after
        // reconnecting is not refused as a replay.
        V090RequestGate.reset(player.m_20148_());
        // Fusion recovery and absorption revert run before the data is read for the sync below.
        MasterFusionService.recoverOnLogin(player);
        MajinAbsorptionService.revert(player, false);
        V090Data data = V090Data.getOrMigrate(player);
        // Stats may be absent, in which case null is passed on to the reconcile step.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // A stats sync is sent only when reconciliation reports a change.
        if (CustomFormService.reconcileUnlockedSkill(stats, data)) {
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        }
        V090Network.sync(player, data);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        V090RequestGate.reset(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            V090Network.sync(player, V090Data.getOrMigrate(player));
        }
    }

    @SubscribeEvent
    public static void startTracking(PlayerEvent.StartTracking event) {
        // Acts only when a server player starts tracking another server player. Any other tracked
        // entity is ignored.
        Player target = event.getTarget() instanceof Player value ? value : null;
        if (target != null && event.getEntity() instanceof ServerPlayer observer && target instanceof ServerPlayer serverTarget) {
            V090Network.syncToObserver(observer, serverTarget, V090Data.getOrMigrate(target));
        }
    }
}
