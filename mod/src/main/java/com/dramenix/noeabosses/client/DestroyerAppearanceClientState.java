/*
 * Holds each player's destroyer appearance as last received by packet, in a concurrent map keyed
 * by player id. A packet with all three flags false removes the player, so get then returns the
 * default view.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DestroyerAppearanceS2CPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DestroyerAppearanceClientState {
    private static final Map<UUID, View> PLAYERS = new ConcurrentHashMap<>();
    /**
     * The view for unknown or null ids: all flags false, with a fixed colour.
     */
    private static final View NONE = new View(false, false, 0x365FD1, false);

    public static void accept(DestroyerAppearanceS2CPacket packet) {
        if (packet == null || packet.playerId().equals(new UUID(0L, 0L))) {
            return;
        }
        // Only the low 24 bits of the uniform colour are kept.
        View view = new View(packet.appointed(), packet.uniformUnlocked(),
                packet.uniformRgb() & 0xFFFFFF, packet.hakaiActive());
        if (!view.appointed() && !view.uniformUnlocked() && !view.hakaiActive()) {
            PLAYERS.remove(packet.playerId());
        } else {
            PLAYERS.put(packet.playerId(), view);
        }
    }

    public static View get(UUID playerId) {
        return playerId == null ? NONE : PLAYERS.getOrDefault(playerId, NONE);
    }

    public record View(boolean appointed, boolean uniformUnlocked, int uniformRgb,
            boolean hakaiActive) {}

    public static void clear() {
        PLAYERS.clear();
    }

    private DestroyerAppearanceClientState() {}
}
