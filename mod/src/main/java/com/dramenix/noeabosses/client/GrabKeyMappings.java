/*
 * Declares the grab key mapping, with Z as the default key in the mod's own category, and
 * registers it on the mod event bus during client key-mapping registration. GrabInputEvents then
 * polls GRAB every tick for queued presses.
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
public final class GrabKeyMappings {
    public static final KeyMapping GRAB = new KeyMapping(
            "key.noeabosses.grab",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Z,
            "key.categories.noeabosses");

    private GrabKeyMappings() {}

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        // A mapping that is not registered here would not appear in the controls screen.
        event.register(GRAB);
    }
}
