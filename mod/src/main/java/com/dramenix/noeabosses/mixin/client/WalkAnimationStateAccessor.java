/*
 * Exposes WalkAnimationState's speedOld, speed and position fields as getter and setter pairs, so
 * other code can read or overwrite the whole walk animation state, previous speed included.
 */
package com.dramenix.noeabosses.mixin.client;

import net.minecraft.world.entity.WalkAnimationState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(WalkAnimationState.class)
public interface WalkAnimationStateAccessor {
    @Accessor("speedOld")
    float noeabosses$getSpeedOld();

    @Accessor("speedOld")
    void noeabosses$setSpeedOld(float value);

    @Accessor("speed")
    float noeabosses$getSpeed();

    @Accessor("speed")
    void noeabosses$setSpeed(float value);

    @Accessor("position")
    float noeabosses$getPosition();

    @Accessor("position")
    void noeabosses$setPosition(float value);
}
