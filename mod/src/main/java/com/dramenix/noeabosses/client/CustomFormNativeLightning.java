/*
 * Decides whether a player's native form shows lightning and in which colour. When that form is
 * the character's active stack form, its own settings win outright. Otherwise the active custom
 * design may override them through CustomFormLightningPolicy. MajinAndroidVisualPolicy has the
 * final say, using the Majin Android active flag and, for enablement, the berserk state from the
 * render view.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormLightningPolicy;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.MajinAndroidEvents;
import com.dramenix.noeabosses.MajinAndroidVisualPolicy;
import com.dramenix.noeabosses.V090Data;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.world.entity.player.Player;

/** Resolves native form lightning for a player, deferring to an active stack form first. */
public final class CustomFormNativeLightning {
    /**
     * The form's own flag is returned directly when the stack form owns lightning; otherwise the
     * policy chain decides.
     */
    public static Boolean enabled(FormConfig.FormData nativeForm, Player player) {
        StatsData stats = stats(player);
        if (stackOwnsLightning(stats, nativeForm)) return nativeForm.getHasLightnings();
        V090Data state = V090ClientState.renderView(player.m_20148_());
        Boolean otherwise = CustomFormLightningPolicy.enabled(active(stats, state), nativeForm.getHasLightnings());
        return MajinAndroidVisualPolicy.lightningEnabled(isMajinAndroidActive(stats), state.majinAndroidBerserk, otherwise);
    }

    public static String color(FormConfig.FormData nativeForm, Player player) {
        StatsData stats = stats(player);
        if (stackOwnsLightning(stats, nativeForm)) return nativeForm.getLightningColor();
        V090Data state = V090ClientState.renderView(player.m_20148_());
        String otherwise = CustomFormLightningPolicy.color(active(stats, state), nativeForm.getLightningColor());
        return MajinAndroidVisualPolicy.lightningColor(isMajinAndroidActive(stats), otherwise);
    }

    private static StatsData stats(Player player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    private static boolean stackOwnsLightning(StatsData stats, FormConfig.FormData nativeForm) {
        // Compares by identity, so only the exact form data object the character reports counts as
        // the stack form.
        return stats != null && stats.getCharacter() != null && stats.getCharacter().hasActiveStackForm()
                && nativeForm == stats.getCharacter().getActiveStackFormData();
    }

    private static boolean isMajinAndroidActive(StatsData stats) {
        // Missing stats count as Majin Android inactive.
        return stats != null && MajinAndroidEvents.isActive(stats.getCharacter());
    }

    private static CustomFormDesign active(StatsData stats, V090Data state) {
        // Missing stats yield no active design, and that null is what the lightning policy
        // receives.
        return stats == null ? null : CustomFormService.activeDesign(stats.getCharacter(), state);
    }

    private CustomFormNativeLightning() {}
}
