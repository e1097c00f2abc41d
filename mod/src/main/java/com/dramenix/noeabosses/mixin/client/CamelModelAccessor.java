/*
 * Mixin accessor that exposes CamelModel's private root and head model parts so other code can
 * read them directly.
 */
package com.dramenix.noeabosses.mixin.client;

import net.minecraft.client.model.CamelModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CamelModel.class)
public interface CamelModelAccessor {
	@Accessor("root")
	ModelPart noeabosses$getRoot();

	@Accessor("head")
	ModelPart noeabosses$getHead();
}
