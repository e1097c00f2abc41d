/*
 * Reads a player's spirit infusion form and absorb timer from V090ClientState.renderView. The
 * visual code uses it to decide whether to draw effects and at what strength.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.V090Data;

import net.minecraft.world.entity.player.Player;

/** Client-side helpers for reading a player's spirit infusion state. */
public final class SpiritInfusionClient {
    public static int form(Player player) {
        if (player == null) return 0;
        V090Data data = V090ClientState.renderView(player.m_20148_());
        // Clamps the stored form to 0..3, so out-of-range data never reaches code that switches on
        // the form. A null player counts as form 0.
        return Math.max(0, Math.min(3, data.spiritInfusionForm));
    }

    public static boolean active(Player player) {
        return form(player) > 0;
    }

    public static boolean absorbing(Player player) {
        if (player == null) return false;
        V090Data data = V090ClientState.renderView(player.m_20148_());
        // Absorbing lasts while the level's m_46467_ value is still below spiritInfusionAbsorbEnd,
        // and only while a form is active.
        return form(player) > 0
                && player.m_9236_().m_46467_() < data.spiritInfusionAbsorbEnd;
    }

    public static float auraOpacity(Player player) {
        return absorbing(player) ? 0.48F : 0.92F;
    }

    private SpiritInfusionClient() {
    }
}
