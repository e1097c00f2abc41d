package com.dramenix.noeabosses.mixin;

import com.dragonminez.common.config.ConfigManager;

import net.minecraftforge.fml.util.thread.EffectiveSide;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * DragonMineZ records server-synchronised configuration in a shared static
 * field. On an integrated server that field is also seen by the client in the
 * same JVM, so the sync flag is treated as active only on the logical client.
 */
@Mixin(value = ConfigManager.class, remap = false)
public abstract class IntegratedFormConfigMixin {

	@Shadow
	private static boolean serverSyncActive;

	@Redirect(method = {
			"getAllForms", "getAllStackForms", "getRaceStats", "getRaceCharacter",
			"getLoadedRaces", "isRaceLoaded", "getServerConfig", "getCombatConfig",
			"getTrainingConfig", "getAllRaceStats", "getAllRaceCharacters",
			"getSkillsConfig", "getTechniqueConfig", "getEntitiesConfig"
	},
			at = @At(value = "FIELD", target = "Lcom/dragonminez/common/config/ConfigManager;serverSyncActive:Z"),
			remap = false, require = 14)
	private static boolean noea$logicalClientConfigOnly() {
		return serverSyncActive && EffectiveSide.get().isClient();
	}
}
