/*
 * Calls RealisticMovieQuests.loaded with the server each time QuestRegistry.loadAll completes.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.RealisticMovieQuests;
import com.dragonminez.common.quest.QuestRegistry;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reapplies movie quest availability after DragonMineZ has loaded its quest
 * and saga registries.
 */
@Mixin(value = QuestRegistry.class, remap = false)
public abstract class RealisticQuestReloadMixin {

	/**
	 * TAIL places the call after loadAll's loading code, so loaded sees the registries already
	 * filled.
	 */
	@Inject(method = "loadAll", at = @At("TAIL"))
	private static void noea$reload(MinecraftServer server, CallbackInfo ci) {
		RealisticMovieQuests.loaded(server);
	}
}
