/*
 * Declares the combat exchange key mappings and registers HEAVY on the mod bus during key mapping
 * registration.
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
public final class CombatExchangeKeys {
    /**
     * Defaults to the O key under the noeabosses key category.
     */
    public static final KeyMapping HEAVY = new KeyMapping(
            "key.noeabosses.combat_heavy", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_O, "key.categories.noeabosses");

    /**
     * Reuses the SUPER_DASH_ATTACK mapping rather than creating a new one, so it is not registered
     * here.
     */
    public static final KeyMapping PURSUIT = V090KeyMappings.SUPER_DASH_ATTACK;

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(HEAVY);
    }

    private CombatExchangeKeys() {
    }
}
