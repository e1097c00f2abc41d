/*
 * Mixin accessor interface that generates getters for the axolotl model's private head, body, tail
 * and right front leg parts. Code that casts an AxolotlModel to this interface can read or pose
 * those bones directly.
 */
package com.dramenix.noeabosses.mixin.client;

import net.minecraft.client.model.AxolotlModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Bone access for the axolotl model. */
@Mixin(AxolotlModel.class)
public interface AxolotlModelAccessor {
    @Accessor("head") ModelPart noeabosses$getHead();
    @Accessor("body") ModelPart noeabosses$getBody();
    @Accessor("tail") ModelPart noeabosses$getTail();
    @Accessor("rightFrontLeg") ModelPart noeabosses$getRightFrontLeg();
}
