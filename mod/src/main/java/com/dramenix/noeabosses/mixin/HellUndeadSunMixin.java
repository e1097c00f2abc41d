/*
 * Makes Mob.isSunBurnTick report false for mobs that pass both checks below. Every other mob falls
 * through to the original test.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.HellUndeadSpawns;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Undead mobs inside the Hell environment never burn in sunlight.
 */
@Mixin(Mob.class)
public abstract class HellUndeadSunMixin {

	@Inject(method = "isSunBurnTick", at = @At("HEAD"), cancellable = true)
	private void noea$hellHasNoSunlight(CallbackInfoReturnable<Boolean> cir) {
		Mob mob = (Mob) (Object) this;
		// Both the type test and HellUndeadSpawns.environment must pass. Setting the value at HEAD
		// skips the original check entirely.
		if (mob.m_6336_() == MobType.f_21641_ &&
				HellUndeadSpawns.environment(mob.m_9236_(), mob.m_20183_()))
			cir.setReturnValue(false);
	}
}
