/*
 * Each method is a Mixin-generated getter that returns the private ModelPart field named in its
 * @Accessor string.
 */
package com.dramenix.noeabosses.mixin.client;

import net.minecraft.client.model.QuadrupedModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes QuadrupedModel's head, body and leg parts. */
@Mixin(QuadrupedModel.class)
public interface QuadrupedModelAccessor {
    @Accessor("leftFrontLeg") net.minecraft.client.model.geom.ModelPart noea$leftFront();
    @Accessor("leftHindLeg") net.minecraft.client.model.geom.ModelPart noea$leftHind();
    @Accessor("rightHindLeg") net.minecraft.client.model.geom.ModelPart noea$rightHind();
    @Accessor("head") net.minecraft.client.model.geom.ModelPart noeabosses$getHead();
    @Accessor("body") net.minecraft.client.model.geom.ModelPart noeabosses$getBody();
    @Accessor("rightFrontLeg") net.minecraft.client.model.geom.ModelPart noeabosses$getRightFrontLeg();
}
