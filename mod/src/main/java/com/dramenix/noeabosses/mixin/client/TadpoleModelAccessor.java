/*
 * Exposes TadpoleModel's private root ModelPart through a getter that the mixin generates.
 */
package com.dramenix.noeabosses.mixin.client;

import net.minecraft.client.model.TadpoleModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TadpoleModel.class)
public interface TadpoleModelAccessor {
    @Accessor("root")
    ModelPart noeabosses$getRoot();
}
