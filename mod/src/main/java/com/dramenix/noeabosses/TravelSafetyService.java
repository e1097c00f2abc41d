/*
 * Saves a player's inventory and Curios contents when they die in one of a fixed set of
 * dimensions, suppresses the drops, and puts the items back on the respawned player. The death
 * handler runs at highest priority and writes an armed, unconfirmed record into the player's
 * persistent data. The drops handler runs at lowest priority, confirms that record and empties the
 * drops. The clone and login handlers then restore only a confirmed record and delete it. A death
 * whose drops were never confirmed leaves an unconfirmed record that nothing restores.
 */
package com.dramenix.noeabosses;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class TravelSafetyService {
    private static final String RECORD = "NoeaTravelSafetyDeath";
    private static final String ARMED = "Armed";
    private static final String CONFIRMED = "Confirmed";
    private static final String INVENTORY = "Inventory";
    private static final String CURIOS = "Curios";
    private static final String DIMENSION = "Dimension";
    private static final String PERSISTED = "PlayerPersisted";

    /**
     * Checked against the full namespaced id of the player's current level; any other dimension
     * gets ordinary death handling.
     */
    private static final Set<String> PROTECTED_DIMENSIONS = Set.of(
            "dmzsuper:space",
            "dmzsuper:planet_surface",
            "dmzsuper:beerus_planet",
            "dragonminez:namek",
            "dragonminez:sacredkaiplanet"
    );

    private TravelSafetyService() {
    }

    public static boolean isOffWorldInventoryEnabled(MinecraftServer server) {
        return TravelSafetySavedData.get(server.m_129783_()).offWorldInventory();
    }

    public static void setOffWorldInventoryEnabled(MinecraftServer server, boolean enabled) {
        TravelSafetySavedData.get(server.m_129783_()).setOffWorldInventory(enabled);
    }

    static boolean isProtectedDimension(String dimensionId) {
        return dimensionId != null && PROTECTED_DIMENSIONS.contains(dimensionId);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureInventory(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Any earlier record is dropped first, so a death outside protection cannot restore items
        // from an older record.
        clearRecord(player);
        if (!shouldProtect(player)) return;

        CompoundTag record = new CompoundTag();
        record.m_128379_(ARMED, true);
        record.m_128379_(CONFIRMED, false);
        record.m_128359_(DIMENSION, player.m_9236_().m_46472_().m_135782_().toString());
        record.m_128365_(INVENTORY, player.m_150109_().m_36026_(new ListTag()));
        // A player with no Curios handler gets an empty list, so the record still has a CURIOS
        // entry.
        record.m_128365_(CURIOS, CuriosApi.getCuriosInventory(player)
                .resolve()
                .map(handler -> handler.saveInventory(false).m_6426_())
                .orElseGet(ListTag::new));
        writeRecord(player, record);
    }

    /**
     * Because this listener receives canceled events, a drops event already canceled by an earlier
     * listener is still confirmed and emptied here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void suppressConfirmedDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag record = readRecord(player);
        // An armed flag and a list-typed inventory are both required; a missing record reads as an
        // empty tag and stops here.
        if (!record.m_128471_(ARMED) || !record.m_128425_(INVENTORY, Tag.TAG_LIST)) return;

        record.m_128379_(CONFIRMED, true);
        writeRecord(player, record);
        event.getDrops().clear();
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void restoreAfterDeath(PlayerEvent.Clone event) {
        if (!event.isWasDeath()) return;
        if (!(event.getOriginal() instanceof ServerPlayer original)
                || !(event.getEntity() instanceof ServerPlayer replacement)) return;
        restoreConfirmed(original, replacement);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void restoreAfterInterruptedRespawn(PlayerEvent.PlayerLoggedInEvent event) {
        // Covers a confirmed record still present at login without a clone, restoring into the
        // same player when m_21224_ is false.
        if (event.getEntity() instanceof ServerPlayer player && !player.m_21224_()) restoreConfirmed(player, player);
    }

    /**
     * All three must hold: the saved flag is on, the game rule f_46133_ is off, and the current
     * dimension is in the protected set.
     */
    private static boolean shouldProtect(ServerPlayer player) {
        return isOffWorldInventoryEnabled(player.m_20194_())
                && !player.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)
                && isProtectedDimension(player.m_9236_().m_46472_().m_135782_().toString());
    }

    private static void restoreConfirmed(ServerPlayer source, ServerPlayer destination) {
        CompoundTag record = readRecord(source);
        // Both flags are required, so a record armed at death but never confirmed by the drops
        // handler is left untouched.
        if (!record.m_128471_(ARMED) || !record.m_128471_(CONFIRMED)
                || !record.m_128425_(INVENTORY, Tag.TAG_LIST)) return;

        ListTag inventory = record.m_128437_(INVENTORY, Tag.TAG_COMPOUND);
        // The destination inventory is emptied before loading, so the snapshot replaces what it
        // held instead of merging with it.
        destination.m_150109_().m_6211_();
        destination.m_150109_().m_36035_(inventory);
        destination.m_150109_().m_6596_();
        ListTag curios = record.m_128437_(CURIOS, Tag.TAG_COMPOUND);
        CuriosApi.getCuriosInventory(destination).resolve().ifPresent(handler -> handler.loadInventory(curios.m_6426_()));
        destination.f_36096_.m_38946_();
        // When source and destination differ, the destination's record is removed as well, so
        // neither player keeps a record that a later login could restore again.
        clearRecord(source);
        if (source != destination) clearRecord(destination);
        destination.m_213846_(Component.m_237115_("message.noeabosses.travel_safety.inventory_restored"));
    }

    private static CompoundTag readRecord(Player player) {
        CompoundTag persisted = player.getPersistentData().m_128469_(PERSISTED);
        return persisted.m_128469_(RECORD);
    }

    /**
     * The nested compound is put back into the persistent data because a missing entry is read as
     * a fresh tag that is not yet attached.
     */
    private static void writeRecord(Player player, CompoundTag record) {
        CompoundTag forgeData = player.getPersistentData();
        CompoundTag persisted = forgeData.m_128469_(PERSISTED);
        persisted.m_128365_(RECORD, record);
        forgeData.m_128365_(PERSISTED, persisted);
    }

    private static void clearRecord(Player player) {
        CompoundTag forgeData = player.getPersistentData();
        CompoundTag persisted = forgeData.m_128469_(PERSISTED);
        if (!persisted.m_128441_(RECORD)) return;
        persisted.m_128473_(RECORD);
        forgeData.m_128365_(PERSISTED, persisted);
    }
}
