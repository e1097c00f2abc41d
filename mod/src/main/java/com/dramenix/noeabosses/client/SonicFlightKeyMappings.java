/*
 * Declares the SONIC key mapping, left Control by default under the mod's key category, and
 * registers it when the mod bus fires RegisterKeyMappingsEvent, so SonicFlightClient can match key
 * and mouse events against it.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class SonicFlightKeyMappings {
    public static final KeyMapping SONIC = new KeyMapping("key.noeabosses.sonic_break",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_CONTROL,
            "key.categories.noeabosses");

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent e) {
        e.register(SONIC);
    }

    private SonicFlightKeyMappings() {
    }
}
