/*
 * Supplies lightning overrides for a native form. enabled and color each read the player's stats
 * and render-view state, then resolve the active custom design, which is null when stats are
 * missing. CustomFormLightningPolicy turns that design into a result, given the native form's own
 * value to fall back on. MajinAndroidVisualPolicy then gets the final say, using whether the Majin
 * Android state is active and, for enabled, the berserk flag.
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

public final class CustomFormNativeLightning {
    public static Boolean enabled(FormConfig.FormData nativeForm, Player player) {
        StatsData stats = stats(player);
        V090Data state = V090ClientState.renderView(player.m_20148_());
        // The return type is a boxed Boolean, so the policy result is passed through unchanged
        // rather than forced to true or false.
        Boolean otherwise = CustomFormLightningPolicy.enabled(active(stats, state),
                nativeForm.getHasLightnings());
        return MajinAndroidVisualPolicy.lightningEnabled(isMajinAndroidActive(stats),
                state.majinAndroidBerserk, otherwise);
    }

    public static String color(FormConfig.FormData nativeForm, Player player) {
        StatsData stats = stats(player);
        V090Data state = V090ClientState.renderView(player.m_20148_());
        String otherwise = CustomFormLightningPolicy.color(active(stats, state),
                nativeForm.getLightningColor());
        return MajinAndroidVisualPolicy.lightningColor(isMajinAndroidActive(stats), otherwise);
    }

    private static StatsData stats(Player player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    private static boolean isMajinAndroidActive(StatsData stats) {
        // Missing stats count as not active.
        return stats != null && MajinAndroidEvents.isActive(stats.getCharacter());
    }

    private static CustomFormDesign active(StatsData stats, V090Data state) {
        return stats == null ? null : CustomFormService.activeDesign(stats.getCharacter(), state);
    }

    private CustomFormNativeLightning() {
    }
}
