/*
 * Holds at most one delayed tournament start for the whole server while the arena is busy.
 * enqueueIfNeeded returns false to let the caller start at once, or true after refusing the
 * request or storing it as pending. The server tick cancels a pending start if the host leaves,
 * changes level, times out or strays from the announcer. Otherwise it replays the stored
 * StartSparringPacket once courtUnavailable turns false, and server shutdown discards it.
 */
package com.dramenix.noeabosses;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class TournamentStartQueue {
    private record Pending(UUID host, ServerLevel level, long expires, StartSparringPacket request) {}

    /**
     * Static, so it is shared across levels and is cleared by stop so nothing carries into another
     * server run.
     */
    private static Pending pending;

    public static boolean hasPending() {
        return pending != null;
    }

    public static boolean courtUnavailable(ServerLevel level) {
        TournamentSavedData data = TournamentSavedData.get(level);
        return !data.isBuilt() || data.isRepairPending() || TournamentSchematicBuilder.isRepairing()
                || TournamentSchematicBuilder.isBuilding() || TournamentSchematicBuilder.isRemoving();
    }

    public static Entity announcer(ServerPlayer player, int requested) {
        Entity entity = player.m_284548_().m_6815_(requested);
        // Prefers the requested entity if it is alive and tagged as an announcer. Otherwise it
        // looks up the UUID saved in TournamentSavedData, returning null if none is stored or
        // found.
        if (entity != null && entity.m_6084_() && entity.m_19880_().contains("noeabosses.tournament_announcer")) return entity;
        UUID id = TournamentSavedData.get(player.m_284548_()).getAnnouncerUuid();
        return id == null ? null : player.m_284548_().m_8791_(id);
    }

    public static boolean enqueueIfNeeded(ServerPlayer player, StartSparringPacket request) {
        if (pending != null && !pending.host.equals(player.m_20148_())) {
            player.m_213846_(Component.m_237113_("Another player has queued the next tournament match."));
            return true;
        }
        // A free court drops any queued request, including this host's own, and tells the caller
        // to start now.
        if (!courtUnavailable(player.m_284548_())) {
            pending = null;
            return false;
        }
        if (!TournamentSavedData.get(player.m_284548_()).isBuilt() || TournamentSchematicBuilder.isRemoving()) {
            player.m_213846_(Component.m_237113_("The tournament arena must be built before queuing a match."));
            return true;
        }
        // Re-queuing by the same host replaces the earlier request and restarts its 6000 window on
        // m_46467_.
        pending = new Pending(player.m_20148_(), player.m_284548_(),
                player.m_284548_().m_46467_() + 6000L, request);
        player.m_213846_(Component.m_237113_("Start queued! Stay near the announcer; your match will start automatically after repairs. Walk away to cancel."));
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || pending == null
                || pending.level.m_7654_() != event.getServer()) return;
        Pending queued = pending;
        ServerPlayer player = event.getServer().m_6846_().m_11259_(queued.host);
        Entity source = player == null ? null : announcer(player, queued.request.sourceEntityId());
        // The 256.0 announcer distance check applies only when an announcer can be resolved.
        if (player == null || !player.m_6084_() || player.m_5833_()
                || player.m_284548_() != queued.level || queued.level.m_46467_() > queued.expires
                || source != null && player.m_20280_(source) > 256.0) {
            pending = null;
            if (player != null) player.m_213846_(Component.m_237113_("Queued tournament start cancelled."));
            return;
        }
        // While the court is still busy, keep waiting until repairs or building finish or the
        // request expires.
        if (courtUnavailable(queued.level)) return;
        // Cleared before starting so the stored request runs only once.
        pending = null;
        StartSparringPacket r = queued.request;
        if (r.spectate()) SparringMatchService.startSpectating(player, r.sourceEntityId(), r.masterId(),
                r.fighterId(), r.secondFighterId(), true, TournamentPowerMode.byId(r.powerModeId()),
                TournamentArena.byId(r.arenaId()), r.powerUpsEnabled());
        else SparringMatchService.start(player, r.sourceEntityId(), r.masterId(), r.fighterId(), true,
                TournamentPowerMode.byId(r.powerModeId()), TournamentArena.byId(r.arenaId()), r.powerUpsEnabled());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        pending = null;
    }

    private TournamentStartQueue() {
    }
}
