/*
 * Forge event handlers that carry the per-player "DragonBlockNoeaV090" persistent-data entry
 * across player clones and push it to clients. On clone the old player's compound goes through
 * V090Data.clonedTag together with whatever the new player already holds. On login the request
 * gate is cleared, fusion recovery and absorption revert run, data is loaded or migrated, the
 * custom form skill is reconciled and everything is synced. Dimension changes and start-tracking
 * resend the data; logout only clears the gate.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class V090DataEvents {
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        CompoundTag originalRoot = event.getOriginal().getPersistentData();
        CompoundTag destination = event.getEntity().getPersistentData();
        // A non-compound entry already on the new player is left untouched
        if (destination.m_128441_("DragonBlockNoeaV090") && !destination.m_128425_("DragonBlockNoeaV090", 10))
            return;
        // A non-compound entry on the old player is copied over as-is
        if (originalRoot.m_128441_("DragonBlockNoeaV090")
                && !originalRoot.m_128425_("DragonBlockNoeaV090", 10)) {
            // The raw entry is written only when V090Data.writable allows it for the new player;
            // otherwise the new player gets no entry from the old one.
            if (V090Data.writable(event.getEntity()))
                destination.m_128365_("DragonBlockNoeaV090",
                        originalRoot.m_128423_("DragonBlockNoeaV090").m_6426_());
            return;
        }
        // From here both entries are compounds or absent, and the result of clonedTag replaces the
        // new player's entry as a whole.
        CompoundTag original = originalRoot.m_128469_("DragonBlockNoeaV090");
        destination.m_128365_("DragonBlockNoeaV090",
                V090Data.clonedTag(original, destination.m_128469_("DragonBlockNoeaV090")));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The gate for this UUID is cleared on both login and logout, so a new session starts with
        // no gated requests.
        V090RequestGate.reset(player.m_20148_());
        // Fusion recovery and absorption revert run before the data is loaded and synced, so the
        // client receives the data as it stands after both.
        MasterFusionService.recoverOnLogin(player);
        MajinAbsorptionService.revert(player, false);
        V090Data data = V090Data.getOrMigrate(player);
        // Stats may be null when the capability is absent; the null is passed on to
        // reconcileUnlockedSkill as is.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // A stats resync is sent only when reconciliation reports a change; the V090 sync below is
        // always sent.
        if (CustomFormService.reconcileUnlockedSkill(stats, data))
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        V090Network.sync(player, data);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        V090RequestGate.reset(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Resent to the player and to everyone tracking them after the dimension change.
        if (event.getEntity() instanceof ServerPlayer player)
            V090Network.sync(player, V090Data.getOrMigrate(player));
    }

    @SubscribeEvent
    public static void startTracking(PlayerEvent.StartTracking event) {
        // Only players are handled; both observer and target must be server players, and only the
        // target's data goes to that one observer.
        Player target = event.getTarget() instanceof Player player ? player : null;
        if (target != null && event.getEntity() instanceof ServerPlayer observer
                && target instanceof ServerPlayer serverTarget)
            V090Network.syncToObserver(observer, serverTarget, V090Data.getOrMigrate(target));
    }

    private V090DataEvents() {}
}
