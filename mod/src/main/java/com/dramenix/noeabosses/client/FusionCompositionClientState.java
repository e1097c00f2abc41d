/*
 * Keeps the latest fusion composition snapshot per player UUID on the client and serves lookups
 * with fallbacks. accept admits a snapshot only if the revision policy allows it against the
 * stored revision, and calls a refresh on the player when the physical scale changes. get and the
 * derived accessors read the map, and logout empties it.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.FusionCompositionRevisionPolicy;
import com.dramenix.noeabosses.FusionCompositionSnapshot;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class FusionCompositionClientState {
    /**
     * Keyed by player UUID; accept is the only writer apart from clear.
     */
    private static final Map<UUID, FusionCompositionSnapshot> STATES = new ConcurrentHashMap<>();

    private FusionCompositionClientState() {
    }

    public static void accept(FusionCompositionSnapshot incoming) {
        if (incoming == null || incoming.playerId() == null) return;
        FusionCompositionSnapshot current = STATES.get(incoming.playerId());
        // With nothing stored, the policy is asked about revision -1, so a first snapshot is
        // judged against that baseline.
        long currentRevision = current == null ? -1L : current.revision();
        if (!FusionCompositionRevisionPolicy.accepts(currentRevision, incoming.revision())) return;
        // The snapshot is stored before the world and player checks, so it is kept even when no
        // world is loaded or the player is not present yet.
        STATES.put(incoming.playerId(), incoming);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        Player player = minecraft.f_91073_.m_46003_(incoming.playerId());
        if (player == null) return;
        // Example: no prior snapshot gives before 1.0, and an authoritative incoming snapshot with
        // physical scale 1.2 gives after 1.2. The gap exceeds 1.0E-4, so the player method runs;
        // equal scales skip it.
        double before = scale(current);
        double after = scale(incoming);
        if (Math.abs(before - after) > 1.0E-4D) player.m_6210_();
    }

    public static FusionCompositionSnapshot get(UUID playerId) {
        // A staged scene state for this player hides any stored snapshot behind an inactive one.
        if (FusionSceneClient.stagedState(playerId) != null) {
            return FusionCompositionSnapshot.inactive(playerId, 0L);
        }
        FusionCompositionSnapshot value = playerId == null ? null : STATES.get(playerId);
        // Never returns null: a null id or a missing entry yields an inactive snapshot built with
        // 0L.
        return value == null ? FusionCompositionSnapshot.inactive(playerId, 0L) : value;
    }

    /** True only when the snapshot is active, authoritative and temporary. */
    public static boolean authoritative(UUID playerId) {
        FusionCompositionSnapshot value = get(playerId);
        return value.active() && value.authoritative() && value.temporary();
    }

    public static String method(UUID playerId, String fallback) {
        FusionCompositionSnapshot value = get(playerId);
        return value.authoritative() && !value.method().isBlank() ? value.method() : fallback;
    }

    public static float physicalScale(UUID playerId, float fallback) {
        FusionCompositionSnapshot value = get(playerId);
        // Non-authoritative snapshots, a missing appearance, and non-finite or non-positive scales
        // all return the caller's fallback.
        if (!value.authoritative() || value.appearance() == null) return fallback;
        double base = value.appearance().physicalScale();
        return Double.isFinite(base) && base > 0.0D ? (float) base : fallback;
    }

    public static void clear() {
        STATES.clear();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Emptying on logout means the next session judges each player's first snapshot against
        // the -1 baseline again.
        clear();
    }

    private static double scale(FusionCompositionSnapshot value) {
        // Treats a missing or non-authoritative snapshot as scale 1.0, so accept can compare any
        // pair of snapshots.
        return value == null || !value.authoritative() || value.appearance() == null
            ? 1.0D
            : value.appearance().physicalScale();
    }
}
