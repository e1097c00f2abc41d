/*
 * Mirrors a server unlock flag onto the local player by passing the key
 * "noeabosses.beerus_planet_unlocked" to m_20049_ when true or m_20137_ when false. A call made
 * while no local player exists is dropped, not stored.
 */
package com.dramenix.noeabosses.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class BeerusPlanetClientState {
	private BeerusPlanetClientState() {
	}

	public static void apply(boolean unlocked) {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player == null) {
			return;
		}
		if (unlocked) {
			player.m_20049_("noeabosses.beerus_planet_unlocked");
		} else {
			player.m_20137_("noeabosses.beerus_planet_unlocked");
		}
	}
}
