/*
 * Two characters are captured as plain instance fields. One is held during the whole
 * gatherBodyLayers call, and the other only while resolveBodyFrostDemon or resolveBodyBioAndroid
 * runs. noea$paletteDesign prefers the narrower capture and asks CustomFormVisualIdentity for a
 * design. ModifyArg hooks then swap the tint argument for layer5 detail textures and metal core
 * layers. When no design exists, the original DragonMineZ colours pass through unchanged.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;

import java.util.function.BiConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Recolours DragonMineZ's Frost Demon and Bio Android detail layers and the metal core layers with the colours of
 * the character's custom form design.
 */
@Mixin(value = SkinGathererProvider.class, remap = false)
public abstract class CustomFormAuthoredPaletteMixin {
    /**
     * Non-null only between the HEAD and RETURN injections of the two resolve methods. It is a
     * plain field, so it is shared by every call on the same instance.
     */
    @Unique
    private Character noea$paletteCharacter;
    @Unique
    private Character noea$gatherCharacter;

    /** Keeps the character available while DragonMineZ's ordinary body-layer gatherer runs. */
    @Inject(method = "gatherBodyLayers", at = @At("HEAD"), remap = false, require = 1)
    private void noea$captureGather(AbstractClientPlayer player, StatsData stats, float partialTick,
                                    BiConsumer<ResourceLocation, float[]> layers, CallbackInfo callback) {
        // Captured at HEAD so the metal core hook can find a character even when the resolve
        // methods' own capture is not active.
        noea$gatherCharacter = stats.getCharacter();
    }

    @Inject(method = "gatherBodyLayers", at = @At("RETURN"), remap = false, require = 1)
    private void noea$releaseGather(AbstractClientPlayer player, StatsData stats, float partialTick,
                                    BiConsumer<ResourceLocation, float[]> layers, CallbackInfo callback) {
        // Cleared on return so a later call does not read this character. If the gatherer throws,
        // it stays set until the next HEAD overwrites it.
        noea$gatherCharacter = null;
    }

    @Unique
    private CustomFormDesign noea$paletteDesign() {
        // The resolve-method capture takes precedence. The gather-wide capture is used only when
        // the narrower one is null.
        Character character = noea$paletteCharacter != null ? noea$paletteCharacter : noea$gatherCharacter;
        return CustomFormVisualIdentity.design(character);
    }

    @Inject(method = {"resolveBodyFrostDemon", "resolveBodyBioAndroid"}, at = @At("HEAD"), remap = false)
    private void noea$capture(Character character, String texture, float[] bodyPrimary, float[] configured,
                              float[] styled, float[] hair, BiConsumer<ResourceLocation, float[]> layers,
                              CallbackInfo callback) {
        // The character parameter is stored so that noea$fixedDetail, which does not receive it,
        // can look up the design.
        noea$paletteCharacter = character;
    }

    @Inject(method = {"resolveBodyFrostDemon", "resolveBodyBioAndroid"}, at = @At("RETURN"), remap = false)
    private void noea$release(Character character, String texture, float[] bodyPrimary, float[] configured,
                              float[] styled, float[] hair, BiConsumer<ResourceLocation, float[]> layers,
                              CallbackInfo callback) {
        noea$paletteCharacter = null;
    }

    /** Tints `_layer5` textures with the design's third body colour. */
    @ModifyArg(method = {"resolveBodyFrostDemon", "resolveBodyBioAndroid"}, at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/client/util/SkinGathererProvider;acceptWithShadow(Ljava/util/function/BiConsumer;Lnet/minecraft/resources/ResourceLocation;[F)V"),
            index = 2, remap = false, require = 1)
    private float[] noea$fixedDetail(BiConsumer<ResourceLocation, float[]> layers, ResourceLocation loaded, float[] original) {
        CustomFormDesign design = noea$paletteDesign();
        // Index 2 is the colour argument of acceptWithShadow. For example, a path ending in
        // _layer5.png gets design body colour 3, while a path ending in _layer4.png keeps the
        // original tint. The check is on the end of the loaded location's m_135815_ string.
        return design != null && loaded.m_135815_().endsWith("_layer5.png")
                ? CustomFormService.rgb(design.bodyColor3()) : original;
    }

    /**
     * Unlike the other hooks, this one sets no require, so a missing emitFadingLayer call does not
     * stop the mixin from applying. Index 3 is the colour array.
     */
    @ModifyArg(method = "emitFrostDemonFormLayers", at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/client/util/SkinGathererProvider;emitFadingLayer(Ljava/util/function/BiConsumer;Ljava/lang/String;Lnet/minecraft/resources/ResourceLocation;[F)V"),
            index = 3, remap = false)
    private float[] noea$metalCorePalette(BiConsumer<ResourceLocation, float[]> layers, String layerName,
                                          ResourceLocation loaded, float[] original) {
        CustomFormDesign design = noea$paletteDesign();
        if (design == null) {
            return original;
        }
        // Layer names are matched exactly and with case. "metalcore_1" takes body colour 1,
        // "metalcore_2" takes body colour 2, and any other fading layer keeps its original colour.
        return "metalcore_1".equals(layerName)
                ? CustomFormService.rgb(design.bodyColor())
                : "metalcore_2".equals(layerName) ? CustomFormService.rgb(design.bodyColor2()) : original;
    }
}
