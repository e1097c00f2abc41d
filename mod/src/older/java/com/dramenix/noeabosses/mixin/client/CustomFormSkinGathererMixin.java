/*
 * Recolours the three body tints that SkinGathererProvider.gatherBodyLayers reads when the
 * gathered player has an active created form. The head hook stores the player in a thread-local
 * slot, and the return hook clears it. In between, the redirects on getRgbBodyColor,
 * getRgbBodyColor2 and getRgbBodyColor3 look up that player's V090Data by UUID and return the
 * design's matching colour. Outside that window the slot is empty, so the redirects return the
 * character's own colours.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.V090ClientState;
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
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SkinGathererProvider.class, remap = false)
public abstract class CustomFormSkinGathererMixin {
    /**
     * Redirect handlers receive only the Character, so the player is carried here from the head
     * hook for the length of one gatherBodyLayers call on this thread.
     */
    @Unique
    private static final ThreadLocal<AbstractClientPlayer> noeabosses$createdFormPlayer = new ThreadLocal<>();

    @Inject(method = "gatherBodyLayers", at = @At("HEAD"), remap = false)
    private void noeabosses$captureCreatedFormPlayer(
            AbstractClientPlayer abstractClientPlayer,
            StatsData statsData,
            float partialTick,
            BiConsumer<ResourceLocation, float[]> consumer,
            CallbackInfo callback) {
        noeabosses$createdFormPlayer.set(abstractClientPlayer);
    }

    @Inject(method = "gatherBodyLayers", at = @At("RETURN"), remap = false)
    private void noeabosses$releaseCreatedFormPlayer(
            AbstractClientPlayer abstractClientPlayer,
            StatsData statsData,
            float partialTick,
            BiConsumer<ResourceLocation, float[]> consumer,
            CallbackInfo callback) {
        // remove() drops this thread's entry, so the player does not outlive the call.
        noeabosses$createdFormPlayer.remove();
    }

    @Redirect(method = "gatherBodyLayers", at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getRgbBodyColor()[F"), remap = false)
    private float[] noeabosses$createdPrimary(Character character) {
        // Each tint resolves the design separately; a null design returns the original primary
        // colour.
        CustomFormDesign design = createdDesign(character);
        return design == null ? character.getRgbBodyColor() : CustomFormService.rgb(design.bodyColor());
    }

    @Redirect(method = "gatherBodyLayers", at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getRgbBodyColor2()[F"), remap = false)
    private float[] noeabosses$createdSecondary(Character character) {
        // Second body colour, chosen by the same null-design fallback.
        CustomFormDesign design = createdDesign(character);
        return design == null ? character.getRgbBodyColor2() : CustomFormService.rgb(design.bodyColor2());
    }

    @Redirect(method = "gatherBodyLayers", at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getRgbBodyColor3()[F"), remap = false)
    private float[] noeabosses$createdDetail(Character character) {
        // Third body colour, chosen by the same null-design fallback.
        CustomFormDesign design = createdDesign(character);
        return design == null ? character.getRgbBodyColor3() : CustomFormService.rgb(design.bodyColor3());
    }

    @Unique
    private static CustomFormDesign createdDesign(Character character) {
        AbstractClientPlayer player = noeabosses$createdFormPlayer.get();
        // Null when no gather is in progress on this thread, which makes every redirect fall back
        // to the character's colour.
        if (player == null) return null;
        V090Data design = V090ClientState.renderView(player.m_20148_());
        // The design comes from the player's client-side V090Data, but it is resolved against the
        // character the redirect received.
        return CustomFormService.activeDesign(character, design);
    }
}
