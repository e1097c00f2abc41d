/*
 * On server start, at highest event priority, asks DmzAddonFormOverlayInstaller to install any
 * form overlays that are missing.
 */
package com.dramenix.noeabosses;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class SaiyanGodEnhancementConfigInstaller {

    private SaiyanGodEnhancementConfigInstaller() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void install(ServerStartedEvent event) {
        DmzAddonFormOverlayInstaller.installMissing();
    }
}
