/*
 * Runs at the END phase of each client tick and turns key presses into actions: a Majin absorb
 * request through V090Network, opening GalaxyMapScreen, a planet entry request for a nearby
 * DeepSpacePlanetEntity, a GammaOpenPacket to the server, and a destroyer OPEN request through
 * V095Network. Each loop keeps calling m_90859_ on its key until it returns false, and every true
 * result gets its own guarded check. All five guards require minecraft.f_91074_ to be non-null and
 * minecraft.f_91080_ to be null. The absorb and destroyer requests each take a fresh nextSequence
 * value from their client state for every send.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceNetwork;
import com.dramenix.noeabosses.DestroyerAction;
import com.dramenix.noeabosses.GammaNetwork;
import com.dramenix.noeabosses.GammaOpenPacket;
import com.dramenix.noeabosses.GalaxyNavigationService;
import com.dramenix.noeabosses.MajinAbsorptionService;
import com.dramenix.noeabosses.V090Action;
import com.dramenix.noeabosses.V090Network;
import com.dramenix.noeabosses.V095Network;
import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class DeepSpaceKeyInputEvents {
	private DeepSpaceKeyInputEvents() {}

	@SubscribeEvent
	public static void clientTick(TickEvent.ClientTickEvent event) {
		// Forge fires ClientTickEvent at both START and END, so returning on START keeps each
		// action to one pass per tick.
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft minecraft = Minecraft.m_91087_();
		while (DeepSpaceKeyMappings.MAJIN_GOO.m_90859_())
			if (minecraft.f_91074_ != null
					&& minecraft.f_91080_ == null
					&& MajinAbsorptionService.isMajin((StatsData) StatsProvider
							.get(StatsCapability.INSTANCE, minecraft.f_91074_)
							.orElse(null)))
				V090Network.request(V090Action.ABSORB_TARGET, -1, 0,
						V090ClientState.nextSequence());
		while (DeepSpaceKeyMappings.GALAXY_MAP.m_90859_()) {
			if (minecraft.f_91074_ != null
					&& minecraft.f_91080_ == null
					&& GalaxyNavigationService.mapDimension(minecraft.f_91073_
							.m_46472_()))
				minecraft.m_91152_(new GalaxyMapScreen());
		}
		while (DeepSpaceKeyMappings.TRAVEL_TO_PLANET.m_90859_())
			if (minecraft.f_91074_ != null && minecraft.f_91073_ != null
					&& minecraft.f_91080_ == null) {
				DeepSpacePlanetEntity target = DeepSpaceTargetHud
						.findNearbyBody(minecraft, 1.0F);
				// findNearbyBody can return null, and then this press sends nothing; otherwise the
				// request carries target.m_19879_().
				if (target != null)
					DeepSpaceNetwork
							.requestPlanetEntry(target.m_19879_());
			}
		while (GammaKeyMappings.OPEN_CUSTOMIZER.m_90859_())
			if (minecraft.f_91074_ != null && minecraft.f_91080_ == null)
				GammaNetwork.CHANNEL.sendToServer(new GammaOpenPacket());
		while (DestroyerKeyMappings.OPEN_DESTROYER_MENU.m_90859_())
			if (minecraft.f_91074_ != null && minecraft.f_91080_ == null)
				V095Network.requestDestroyer(DestroyerAction.OPEN, -1, V095ClientDestroyerState.nextSequence());
	}
}
