/*
 * Adapts a player's client-side fusion composition snapshot into the values that aura and body
 * rendering read. Each accessor returns the caller's fallback unless the snapshot is
 * authoritative. All reads go through FusionCompositionClientState.get, so a staged scene, a null
 * player or an unknown player gives the fallback.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.FusionCompositionSnapshot;
import com.dramenix.noeabosses.ResolvedFormComposition;
import com.dragonminez.client.render.effects.AuraRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;

public final class FusionCompositionVisuals {
    private FusionCompositionVisuals() {
    }

    public static FusionCompositionSnapshot snapshot(AbstractClientPlayer player) {
        return FusionCompositionClientState.get(player == null ? null : player.m_20148_());
    }

    public static List<AuraRenderer.AuraLayer> auraLayers(AbstractClientPlayer player) {
        FusionCompositionSnapshot snapshot = snapshot(player);
        // Returns null, not an empty list, when the snapshot is not authoritative; an
        // authoritative snapshot with no layers gives an empty list.
        if (!snapshot.authoritative()) return null;
        ArrayList<AuraRenderer.AuraLayer> result = new ArrayList<>(snapshot.auraLayers().size());
        for (ResolvedFormComposition.AuraLayer layer : snapshot.auraLayers()) {
            result.add(new AuraRenderer.AuraLayer(layer.type(), layer.layer(), rgb(layer.color()),
                (float) layer.alpha()));
        }
        return result;
    }

    public static String method(AbstractClientPlayer player, String fallback) {
        return FusionCompositionClientState.method(player == null ? null : player.m_20148_(), fallback);
    }

    public static List<String> contributorRaces(AbstractClientPlayer player, List<String> fallback) {
        FusionCompositionSnapshot snapshot = snapshot(player);
        // The authoritative list is returned as is, even when empty.
        return snapshot.authoritative() ? snapshot.contributorRaces() : fallback;
    }

    public static String visualRace(AbstractClientPlayer player, String fallback) {
        FusionCompositionSnapshot snapshot = snapshot(player);
        // A blank race also falls back to the caller's value.
        return snapshot.authoritative() && !snapshot.visualRace().isBlank() ? snapshot.visualRace() : fallback;
    }

    public static String headRace(AbstractClientPlayer player, String fallback) {
        FusionCompositionSnapshot snapshot = snapshot(player);
        return snapshot.authoritative() && !snapshot.headRace().isBlank() ? snapshot.headRace() : fallback;
    }

    private static float[] rgb(String color) {
        String value = color == null ? "" : color.trim();
        try {
            // Accepts hex with or without a leading '#'; e.g. "#FF8000" gives 1.0, about 0.502 and
            // 0.0. Only the low 24 bits feed the channels.
            int parsed = Integer.parseInt(value.startsWith("#") ? value.substring(1) : value, 16);
            return new float[]{
                ((parsed >>> 16) & 0xFF) / 255.0F,
                ((parsed >>> 8) & 0xFF) / 255.0F,
                (parsed & 0xFF) / 255.0F
            };
        } catch (RuntimeException ignored) {
            return new float[]{1.0F, 1.0F, 1.0F};
        }
    }
}
