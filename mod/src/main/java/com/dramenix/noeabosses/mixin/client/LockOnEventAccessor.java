/*
 * Exposes a static setter that overwrites the lock-on target DMZ keeps privately.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dragonminez.client.events.LockOnEvent;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Gives write access to DMZ's private static locked target.
 */
@Mixin(value = LockOnEvent.class, remap = false)
public interface LockOnEventAccessor {
    @Accessor("lockedTarget")
    static void noeabosses$setLockedTarget(LivingEntity target) {
        // The body only runs if the accessor was not woven in, so it fails loudly.
        throw new AssertionError("mixin accessor was not applied");
    }
}
