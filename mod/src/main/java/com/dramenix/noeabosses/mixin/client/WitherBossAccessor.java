/*
 * Exposes WitherBoss's current and previous x and y head rotation arrays through getters; each
 * returns the array reference itself, so writes to its elements reach the entity.
 */
package com.dramenix.noeabosses.mixin.client;

import net.minecraft.world.entity.boss.wither.WitherBoss;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(WitherBoss.class)
public interface WitherBossAccessor {
    @Accessor("xRotHeads")
    float[] noeabosses$getXRotHeads();

    @Accessor("yRotHeads")
    float[] noeabosses$getYRotHeads();

    @Accessor("xRotOHeads")
    float[] noeabosses$getXRotOldHeads();

    @Accessor("yRotOHeads")
    float[] noeabosses$getYRotOldHeads();
}
