/*
 * Routes the skill-level lookups in the combat flight handler through HellFlight.level, passing
 * the local player, the skill id and the stored level. This lets the level used for flight differ
 * from the stored one.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.HellFlight;
import com.dragonminez.client.flight.CombatFlightHandler;
import com.dragonminez.common.stats.skills.Skills;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = CombatFlightHandler.class, remap = false)
public abstract class HellCombatFlightMixin {
    @Redirect(method = "handle",
        at = @At(value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/skills/Skills;getSkillLevel(Ljava/lang/String;)I"))
    private static int noea$temporarySpeed(Skills skills, String id) {
        return HellFlight.level(Minecraft.m_91087_().f_91074_, id, skills.getSkillLevel(id));
    }
}
