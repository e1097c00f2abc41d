/*
 * Declares the client key binding that opens the Gamma customizer, defaulting to H, and registers
 * it with Forge on the mod event bus during key mapping registration, on the client only.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GammaKeyMappings {
    public static final KeyMapping OPEN_CUSTOMIZER = new KeyMapping("key.noeabosses.gamma_customizer",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, "key.categories.noeabosses");

    private GammaKeyMappings() {}

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(OPEN_CUSTOMIZER);
    }
}
