/*
 * Exposes the name-keyed children map of a ModelPart, which the class itself does not expose.
 */
package com.dramenix.noeabosses.mixin.client;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModelPart.class)
public interface ModelPartAccessor {
    @Accessor("children")
    Map<String, ModelPart> noeabosses$getChildren();
}
