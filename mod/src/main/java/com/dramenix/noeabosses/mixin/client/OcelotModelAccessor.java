/*
 * Gives other client code read access to four ocelot model parts, with tail1 exposed under a
 * tail-base getter name.
 */
package com.dramenix.noeabosses.mixin.client;

import net.minecraft.client.model.OcelotModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(OcelotModel.class)
public interface OcelotModelAccessor {
    @Accessor("head") ModelPart noeabosses$getHead();
    @Accessor("body") ModelPart noeabosses$getBody();
    @Accessor("tail1") ModelPart noeabosses$getTailBase();
    @Accessor("rightFrontLeg") ModelPart noeabosses$getRightFrontLeg();
}
