/*
 * Both hooks check the event's damage source with RaidService.raidDamage. When it returns true,
 * they skip the matching CombatEvent handler.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.raid.RaidService;
import com.dragonminez.server.events.players.combat.CombatEvent;

import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips DragonMineZ's combat handlers for damage that {@link RaidService}
 * identifies as raid damage.
 */
@Mixin(value = CombatEvent.class, remap = false)
public abstract class RaidDamageIsolationMixin {

	/**
	 * Cancelling at HEAD stops only this handler's body. The Forge LivingHurtEvent itself is not
	 * cancelled, so other listeners and the damage still go ahead.
	 */
	@Inject(method = "onLivingHurt", at = @At("HEAD"), cancellable = true)
	private static void raidHurt(LivingHurtEvent event, CallbackInfo ci) {
		if (RaidService.raidDamage(event.getSource())) ci.cancel();
	}

	/**
	 * The armor override gets the same test, so raid damage never passes through this handler's
	 * reduction logic.
	 */
	@Inject(method = "overrideVanillaArmorReduction", at = @At("HEAD"), cancellable = true)
	private static void raidArmor(LivingDamageEvent event, CallbackInfo ci) {
		if (RaidService.raidDamage(event.getSource())) ci.cancel();
	}
}
