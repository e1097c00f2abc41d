package com.dramenix.noeabosses.mixin.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the Ender Dragon model's head and right front leg. */
@Mixin(EnderDragonRenderer.DragonModel.class)
public interface EnderDragonModelAccessor {
    @Accessor("head")
    ModelPart noeabosses$getHead();

    @Accessor("rightFrontLeg")
    ModelPart noeabosses$getRightFrontLeg();
}
