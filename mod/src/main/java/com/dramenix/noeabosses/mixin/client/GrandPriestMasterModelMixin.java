/*
 * Overrides the model and texture lookups of the shared master entity model. DivineMasterArt is
 * asked first. An entity carrying the "noeabosses.top_grand_priest" tag then gets the fixed grand
 * priest model and texture. Entities matching neither fall through to the original method.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.DivineMasterArt;
import com.dragonminez.client.init.entities.model.MasterGlobalModel;
import com.dragonminez.common.init.entities.MastersEntity;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MasterGlobalModel.class, remap = false)
public abstract class GrandPriestMasterModelMixin<T extends MastersEntity> {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
        "dragonminez", "geo/entity/master/grand_priest.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "dragonminez", "textures/entity/master/grand_priest.png");

    @Inject(method = "getModelResource(Lcom/dragonminez/common/init/entities/MastersEntity;)Lnet/minecraft/resources/ResourceLocation;",
        at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$grandPriestModel(T animatable, CallbackInfoReturnable<ResourceLocation> callback) {
        DivineMasterArt.Art art = DivineMasterArt.resolve(animatable);
        // Setting a return value on this cancellable HEAD injection cancels the original method
        // body.
        if (art != null) callback.setReturnValue(art.model());
        // Checked after the art lookup, so the tag overrides any art model that was already set.
        if (animatable.m_19880_().contains("noeabosses.top_grand_priest")) callback.setReturnValue(MODEL);
    }

    @Inject(method = "getTextureResource(Lcom/dragonminez/common/init/entities/MastersEntity;)Lnet/minecraft/resources/ResourceLocation;",
        at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$grandPriestTexture(T animatable, CallbackInfoReturnable<ResourceLocation> callback) {
        DivineMasterArt.Art art = DivineMasterArt.resolve(animatable);
        if (art != null) callback.setReturnValue(art.texture());
        // Same order as the model lookup, so an entity's texture and model always come from the
        // same source.
        if (animatable.m_19880_().contains("noeabosses.top_grand_priest")) callback.setReturnValue(TEXTURE);
    }
}
