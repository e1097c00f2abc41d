/*
 * Keeps a server-side cache of fusion composition snapshots, keyed by player UUID, and pushes
 * changes to clients. A snapshot is rebuilt from the player's data and a resolved kinetic
 * composition on login, every fifth end-phase tick, and on demand. A rebuilt snapshot whose
 * semantic fingerprint matches the stored one is dropped in favour of the stored one, while a
 * changed one takes the next global revision and is synced. New observers get the target's cached
 * snapshot, logout removes the entry, and server shutdown clears the cache and resets the counter.
 */
package com.dramenix.noeabosses;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class FusionCompositionAuthority {
    /**
     * Holds only snapshots that refresh has stamped with a revision and synced; unstamped
     * candidates never enter the map.
     */
    private static final Map<UUID, FusionCompositionSnapshot> STATES = new ConcurrentHashMap<>();
    /**
     * One counter shared by all players, so revisions rise server-wide rather than per player.
     */
    private static final AtomicLong REVISION = new AtomicLong();

    private FusionCompositionAuthority() {}

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Refreshes at most once every five of the player's own ticks, and only in the END phase.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player
                && player.f_19797_ % 5 == 0) refresh(player);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // After the entry is removed, the player's next refresh always counts as a change and is
        // stamped and synced anew.
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void startTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof ServerPlayer target) {
            FusionCompositionSnapshot snapshot = STATES.get(target.m_20148_());
            // A target with no cached entry is built and synced first, so the observer is never
            // sent a null snapshot.
            if (snapshot == null) snapshot = refresh(target);
            V095Network.syncFusionToObserver(observer, snapshot);
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        STATES.clear();
        // After the reset, the first change stamped following a restart gets revision 1 again.
        REVISION.set(0L);
    }

    public static FusionCompositionSnapshot refresh(ServerPlayer player) {
        if (player == null) return FusionCompositionSnapshot.inactive(null, 0L);
        V090Data data = V090Data.get(player);
        ResolvedFormComposition kinetic = FormCompositionResolver.resolve(
                FormCompositionShadowService.capture(player), false);
        // The candidate carries revision 0; it only gets a real revision if its fingerprint
        // differs from the cached one.
        FusionCompositionSnapshot candidate = FusionCompositionSnapshot.from(
                player.m_20148_(), 0L, data, kinetic);
        FusionCompositionSnapshot existing = STATES.get(player.m_20148_());
        // Unchanged compositions keep their revision and are not re-sent.
        if (existing != null && existing.semanticFingerprint().equals(candidate.semanticFingerprint())) {
            return existing;
        }
        // Each change takes the next shared value; for example, two players changing one after the
        // other get revisions 5 and 6.
        FusionCompositionSnapshot stamped = candidate.withRevision(REVISION.incrementAndGet());
        STATES.put(player.m_20148_(), stamped);
        // A packet goes out only here; an unchanged fingerprint returned earlier without sending
        // anything.
        V095Network.syncFusion(player, stamped);
        return stamped;
    }

    public static FusionCompositionSnapshot current(ServerPlayer player) {
        if (player == null) return FusionCompositionSnapshot.inactive(null, 0L);
        FusionCompositionSnapshot existing = STATES.get(player.m_20148_());
        // A player with no cached snapshot triggers a full refresh, which may send a sync as a
        // side effect.
        return existing == null ? refresh(player) : existing;
    }

    public static float physicalScale(ServerPlayer player, float fallback) {
        FusionCompositionSnapshot snapshot = current(player);
        // Uses the fallback when the snapshot is not authoritative, has no appearance, or its
        // scale is NaN, infinite, zero or negative.
        if (!snapshot.authoritative() || snapshot.appearance() == null) return fallback;
        double scale = snapshot.appearance().physicalScale();
        return Double.isFinite(scale) && scale > 0.0D ? (float) scale : fallback;
    }

    public static int report(CommandSourceStack source, ServerPlayer player) {
        // Refreshes rather than reading the cache, so the report shows the present state and may
        // itself trigger a sync.
        FusionCompositionSnapshot s = refresh(player);
        // Green when authoritative, yellow when active but not authoritative, and aqua otherwise.
        ChatFormatting color = s.authoritative() ? ChatFormatting.GREEN
                : s.active() ? ChatFormatting.YELLOW : ChatFormatting.AQUA;
        send(source, "Alpha.5 Fusion composition: active=" + s.active()
                + ", authority=" + s.authoritative() + ", controller=" + s.controller()
                + ", status=" + s.status() + ".", color);
        send(source, "Session=" + shown(s.sessionId())
                + ", method=" + shown(s.method())
                + ", revision=" + s.revision()
                + ", signature=" + shortSignature(s.signature()) + ".", ChatFormatting.AQUA);
        send(source, "Layers=" + (s.layerKeys().isEmpty() ? "base" : String.join(", ", s.layerKeys()))
                + "; races=" + (s.contributorRaces().isEmpty() ? "none" : String.join(", ", s.contributorRaces()))
                + "; visual/head=" + shown(s.visualRace()) + "/" + shown(s.headRace()) + ".",
                ChatFormatting.AQUA);
        if (s.appearance() != null) {
            send(source, "Hair=" + shown(s.appearance().hairGeometry()) + "/" + shown(s.appearance().hairColor())
                    + ", outfit=" + shown(s.appearance().fusionOutfit())
                    + ", size=" + number(s.appearance().physicalScale())
                    + ", auraLayers=" + s.auraLayers().size() + ".", ChatFormatting.AQUA);
        }
        send(source, s.reason(), color);
        send(source, "Temporary projection only: it cannot grant race, form, mastery, role, divine progression, inventory, or Curios ownership.",
                ChatFormatting.LIGHT_PURPLE);
        // The command result is 1 only for an authoritative composition and 0 otherwise.
        return s.authoritative() ? 1 : 0;
    }

    private static void send(CommandSourceStack source, String message, ChatFormatting color) {
        source.m_288197_(() -> Component.m_237113_(message).m_130940_(color), false);
    }
    private static String shown(String value) { return value == null || value.isBlank() ? "none" : value; }
    /**
     * Keeps at most the first 12 characters; a 5-character value is shown whole.
     */
    private static String shortSignature(String value) { return value == null || value.isBlank() ? "none" : value.substring(0, Math.min(12, value.length())); }
    /**
     * Locale.ROOT keeps the decimal separator a dot, so 1.5 prints as 1.500.
     */
    private static String number(double value) { return String.format(Locale.ROOT, "%.3f", value); }
}
