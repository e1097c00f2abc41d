/*
 * Runs the appearance editor on the server. open snapshots the saved data into ORIGINAL, previews
 * sync a sanitized candidate without saving it, and commit saves that candidate. Cancel, dimension
 * change and logout drop the snapshot, and cancel and dimension change also resync the kept
 * appearance. LAST_PREVIEW throttles previews per player.
 */
package com.dramenix.noeabosses;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side preview, save and cancel handling for the Gamma appearance editor. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class GammaCustomization {
    /**
     * Per-player copy of the saved data taken when editing began; while it is present, the player
     * has an unsaved session.
     */
    private static final Map<UUID, GammaData> ORIGINAL = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_PREVIEW = new ConcurrentHashMap<>();

    private GammaCustomization() {}

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        ORIGINAL.remove(event.getEntity().m_20148_());
        LAST_PREVIEW.remove(event.getEntity().m_20148_());
    }

    /** Changing dimension discards any unsaved preview and restores the saved appearance. */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || ORIGINAL.remove(player.m_20148_()) == null) return;
        LAST_PREVIEW.remove(player.m_20148_());
        GammaNetwork.sync(player, GammaData.getOrMigrate(player), false);
    }

    /** Clears the cached previews when the server stops. */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        ORIGINAL.clear();
        LAST_PREVIEW.clear();
    }

    public static void open(ServerPlayer player) {
        GammaData saved = GammaData.getOrMigrate(player);
        if (!saved.gammaUnlocked) return;
        ORIGINAL.put(player.m_20148_(), saved.copy());
        // Only this sync passes true; every other sync here passes false.
        GammaNetwork.sync(player, saved, true);
    }

    /** Applies a preview, commit or cancel request; the requested values are sanitized before use. */
    public static void handle(ServerPlayer player, GammaCustomizePacket packet) {
        GammaData saved = GammaData.getOrMigrate(player);
        if (!saved.gammaUnlocked) return;
        if (packet.action == GammaCustomizePacket.CANCEL) {
            GammaData original = ORIGINAL.remove(player.m_20148_());
            LAST_PREVIEW.remove(player.m_20148_());
            // Without a snapshot, the stored data is resent instead.
            GammaNetwork.sync(player, original == null ? saved : original, false);
            return;
        }
        // The candidate is built from a copy, so the stored data changes only on commit.
        GammaData candidate = saved.copy();
        candidate.gammaChestNumber = packet.number;
        candidate.gammaNumberColor = packet.numberColor;
        candidate.gammaBodyColor = packet.body;
        candidate.gammaGloveColor = packet.gloves;
        candidate.gammaBeltColor = packet.belt;
        candidate.gammaHelmetColor = packet.helmet;
        candidate.gammaCapeColor = packet.cape;
        candidate.gammaHelmetFin = packet.fin;
        candidate.sanitize();
        if (packet.action == GammaCustomizePacket.PREVIEW) {
            long now = System.currentTimeMillis();
            long last = LAST_PREVIEW.getOrDefault(player.m_20148_(), 0L);
            // Previews that arrive less than 50 ms after the last accepted one are dropped. For
            // example, with previews at 1000, 1030 and 1060 ms, the second is dropped and the
            // third is accepted, 60 ms after the first.
            if (now - last < 50L) return;
            LAST_PREVIEW.put(player.m_20148_(), now);
            // putIfAbsent keeps the earliest snapshot across many previews.
            ORIGINAL.putIfAbsent(player.m_20148_(), saved.copy());
            GammaNetwork.sync(player, candidate, false);
        } else if (packet.action == GammaCustomizePacket.COMMIT) {
            GammaData.save(player, candidate);
            ORIGINAL.remove(player.m_20148_());
            LAST_PREVIEW.remove(player.m_20148_());
            GammaNetwork.sync(player, candidate, false);
            WaifuWishEvents.message(player, "Gamma appearance saved.");
        }
    }
}
