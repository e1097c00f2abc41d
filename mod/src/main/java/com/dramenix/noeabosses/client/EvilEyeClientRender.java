/*
 * Reads the demon Evil Eye fields from V090ClientState's per-player render view and turns them
 * into render values: whether the form is active, its physical scale, its power and a clamped form
 * number. Being active needs both the synced flag and a demon race in the stats capability.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.EvilEyeScale;
import com.dramenix.noeabosses.V090Data;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.player.AbstractClientPlayer;

public final class EvilEyeClientRender {

    public static boolean active(AbstractClientPlayer player) {
	// A null player, an unset flag or a missing stats capability all give false; the race
	// comparison ignores case.
	if (player == null)
	    return false;
	V090Data data = V090ClientState.renderView(player.m_20148_());
	if (!data.demonEvilEye)
	    return false;
	return StatsProvider.get(StatsCapability.INSTANCE, player)
		.map(stats -> "demon".equalsIgnoreCase(stats.getCharacter().getRace()))
		.orElse(false);
    }

    /** Physical scale for the Evil Eye form, routed through fusion composition while recovering. */
    public static float scale(AbstractClientPlayer player) {
	if (player == null)
	    return 1f;
	V090Data data = V090ClientState.renderView(player.m_20148_());
	// The active state, form and fusionScale go to EvilEyeScale.physicalScale; during fusion
	// recovery that result is passed to FusionCompositionClientState as the value it composes
	// from.
	float legacy = EvilEyeScale.physicalScale(
		active(player), data.demonEvilEyeForm, data.fusionScale);
	return data.fusionRecovery
		? FusionCompositionClientState.physicalScale(player.m_20148_(), legacy) : legacy;
    }

    /**
     * Unlike form, power is returned whether or not the form is active.
     */
    public static int power(AbstractClientPlayer player) {
	return player == null ? 0 : V090ClientState.renderView(player.m_20148_()).demonEvilEyePower;
    }

    public static int form(AbstractClientPlayer player) {
	// Inactive players get 0; active ones get the synced form passed through
	// EvilEyeScale.clampForm.
	return active(player) ? EvilEyeScale.clampForm(
		V090ClientState.renderView(player.m_20148_()).demonEvilEyeForm) : 0;
    }

    /**
     * Returns the same value as form.
     */
    public static int tier(AbstractClientPlayer player) {
	return form(player);
    }

    private EvilEyeClientRender() {}
}
