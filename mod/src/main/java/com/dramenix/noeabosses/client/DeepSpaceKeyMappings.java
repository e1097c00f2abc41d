/*
 * Declares four key mappings in the key.categories.noeabosses category and registers them with
 * Forge through RegisterKeyMappingsEvent on the MOD bus, on the client side only. The static
 * fields are built when the class loads, and DeepSpaceKeyInputEvents polls these same instances
 * for GALAXY_MAP, MAJIN_GOO and TRAVEL_TO_PLANET.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses",
		bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DeepSpaceKeyMappings {

	private DeepSpaceKeyMappings() {}
	// Default keys are GLFW key codes: P, M, B and J.
	public static final KeyMapping POD_CAMERA = new KeyMapping(
			"key.noeabosses.pod_camera", InputConstants.Type.KEYSYM,
			80, "key.categories.noeabosses");
	public static final KeyMapping GALAXY_MAP = new KeyMapping(
			"key.noeabosses.galaxy_map", InputConstants.Type.KEYSYM,
			77, "key.categories.noeabosses");
	public static final KeyMapping MAJIN_GOO = new KeyMapping(
			"key.noeabosses.majin_goo", InputConstants.Type.KEYSYM,
			66, "key.categories.noeabosses");
	public static final KeyMapping TRAVEL_TO_PLANET = new KeyMapping(
			"key.noeabosses.travel_to_planet", InputConstants.Type.KEYSYM,
			74, "key.categories.noeabosses");

	/**
	 * A mapping added above must also be registered here, or it will not appear among the game's
	 * controls.
	 */
	@SubscribeEvent
	public static void register(RegisterKeyMappingsEvent event) {event.register(TRAVEL_TO_PLANET);
		event.register(POD_CAMERA);
		event.register(GALAXY_MAP);
		event.register(MAJIN_GOO);
	}
}
