/*
 * Declares the mod's five client key bindings, all in one shared controls category, and hands each
 * to Forge when the client mod bus fires its key-registration event. Other client code reads these
 * public constants to check for presses, but a binding only appears in the controls screen and
 * receives input once register has run.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class V090KeyMappings {
    /**
     * Only this binding is limited to the in-game conflict context; the other four use the
     * constructor without a context, so Forge's default applies to them.
     */
    public static final KeyMapping TOGGLE_AURA = new KeyMapping("key.noeabosses.toggle_aura", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.noeabosses");
    public static final KeyMapping USE_SENZU_POUCH = new KeyMapping("key.noeabosses.use_senzu_pouch", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y, "key.categories.noeabosses");
    public static final KeyMapping EVIL_EYE_TRANSFORM = new KeyMapping("key.noeabosses.evil_eye_transform", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_U, "key.categories.noeabosses");
    public static final KeyMapping SUPER_DASH_ATTACK = new KeyMapping("key.noeabosses.super_dash_attack", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, "key.categories.noeabosses");
    public static final KeyMapping FUSION_ABILITY = new KeyMapping("key.noeabosses.fusion_ability", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "key.categories.noeabosses");

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_AURA);
        event.register(USE_SENZU_POUCH);
        event.register(EVIL_EYE_TRANSFORM);
        event.register(SUPER_DASH_ATTACK);
        event.register(FUSION_ABILITY);
    }

    private V090KeyMappings() {}
}
