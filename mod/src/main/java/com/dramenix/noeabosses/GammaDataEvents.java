/*
 * Keeps Gamma data attached to the player across respawns and sends it to clients at the points
 * where they need it. On clone, the old entity's data is migrated if needed and saved onto the new
 * one, along with a true Cell max flag. Login and dimension change push the player's own data to
 * them and to anyone tracking them. When a player starts tracking another player, only that
 * observer receives the target's data.
 */
package com.dramenix.noeabosses;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class GammaDataEvents {
    private GammaDataEvents() {
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Reads from the original entity, because the new entity starts without the copied
        // persistent compound.
        GammaData.save(event.getEntity(), GammaData.getOrMigrate(event.getOriginal()));
        // Copied only when true, so an existing true flag on the new entity is never cleared.
        if (event.getOriginal().getPersistentData().m_128471_("DragonBlockNoeaCellMaxUnlocked")) {
            event.getEntity().getPersistentData().m_128379_("DragonBlockNoeaCellMaxUnlocked", true);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The Cell max repair runs before the Gamma sync on each login.
            WaifuWishEvents.repairCellMaxUnlock(player);
            GammaNetwork.sync(player, GammaData.getOrMigrate(player), false);
        }
    }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            GammaNetwork.sync(player, GammaData.getOrMigrate(player), false);
        }
    }

    @SubscribeEvent
    public static void startTracking(PlayerEvent.StartTracking event) {
        // Tracking of non-player entities is ignored.
        Player target = event.getTarget() instanceof Player player ? player : null;
        if (target != null && event.getEntity() instanceof ServerPlayer observer) {
            // Sent only to the observer's connection with openScreen false, so no customizer
            // screen opens for someone else's data.
            GammaNetwork.CHANNEL.sendTo(
                    new GammaSyncPacket(target.m_20148_(), GammaData.getOrMigrate(target), false),
                    observer.f_8906_.f_9742_,
                    NetworkDirection.PLAY_TO_CLIENT
            );
        }
    }
}
