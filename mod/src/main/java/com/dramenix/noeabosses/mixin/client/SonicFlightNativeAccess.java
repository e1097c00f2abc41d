/*
 * Lets other client code overwrite FlySkillEvent's static flightVector; the throwing body only
 * runs if the mixin is not applied.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dragonminez.client.events.FlySkillEvent;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = FlySkillEvent.class, remap = false)
public interface SonicFlightNativeAccess {
    @Accessor("flightVector") static void noea$flightVector(Vec3 value) { throw new AssertionError(); }
}
