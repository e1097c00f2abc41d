/*
 * Logs, during client setup, the version string of the GLFW runtime in use together with the GLFW
 * library name requested through LWJGL's Configuration, so the two can be compared in one line.
 * The log call is queued through enqueueWork rather than made directly in the handler.
 */
package com.dramenix.noeabosses.client;

import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.Configuration;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class GlfwGuardDiagnostics {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> LogUtils.getLogger().info(
                "Noea GLFW runtime: {}; requested library: {}",
                GLFW.glfwGetVersionString(),
                Configuration.GLFW_LIBRARY_NAME.get()));
    }

    private GlfwGuardDiagnostics() {}
}
