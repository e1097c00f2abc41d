/*
 * Installs a bundled configuration overlay into the Dragon Mine Z config folder each time the
 * server finishes starting. The listener uses highest priority, so it runs ahead of other
 * listeners for that event. When the overlay reports changes, the Dragon Mine Z config manager is
 * reloaded and the counts are logged; otherwise only an already-installed line is logged.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class NoeaDmzConfigInstaller {
	private static final Logger LOGGER = LogUtils.getLogger();

	private NoeaDmzConfigInstaller() {}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void install(ServerStartedEvent event) {
		Path dmz = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
		try {
			DmzConfigOverlay.Result result = DmzConfigOverlay.install(dmz, NoeaDmzConfigInstaller.class.getClassLoader());
			// Reloading only on change avoids re-reading the configuration on starts where nothing
			// was written.
			if (result.changed()) {
				ConfigManager.reload();
				LOGGER.info("Installed Noea's bundled DMZ configuration overlay ({} new files, {} merged form files, {} character files updated).",
					result.installedFiles(), result.mergedFormFiles(), result.updatedCharacterFiles());
			} else {
				LOGGER.info("Noea's bundled DMZ configuration overlay is already installed.");
			}
		} catch (Exception error) {
			LOGGER.error("Could not install Noea's bundled Dragon Mine Z configuration overlay.", error);
		}
	}
}
