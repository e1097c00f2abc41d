/*
 * Recolours the body of a player in a created form. The HEAD hook of gatherBodyLayers stores the
 * player in a thread-local and the RETURN hook removes it. Meanwhile, the body colour reads in
 * resolveBodyColors look up that player's render-view V090Data and the active CustomFormDesign,
 * and return the design's colours when a design exists. When resolveBodyColors runs outside
 * gatherBodyLayers no player is stored, so native colours are used.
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
     * Thread-local and static because the colour redirects are static and receive only a
     * Character. Each thread sees only the player of its own gathering call.
     */
    @Unique
    private static final ThreadLocal<AbstractClientPlayer> noeabosses$createdFormPlayer =
            new ThreadLocal<>();

    @Inject(
            method = "gatherBodyLayers",
            at = @At("HEAD"),
            remap = false
    )
    private void noeabosses$captureCreatedFormPlayer(AbstractClientPlayer player,
                                                     StatsData stats,
                                                     float partialTick,
                                                     BiConsumer<ResourceLocation, float[]> layers,
                                                     CallbackInfo callback) {
        // Set before any body layer is gathered, so resolveBodyColors calls made during this
        // gathering find this player.
        noeabosses$createdFormPlayer.set(player);
    }

    @Inject(
            method = "gatherBodyLayers",
            at = @At("RETURN"),
            remap = false
    )
    private void noeabosses$releaseCreatedFormPlayer(AbstractClientPlayer player,
                                                     StatsData stats,
                                                     float partialTick,
                                                     BiConsumer<ResourceLocation, float[]> layers,
                                                     CallbackInfo callback) {
        // remove() drops this thread's entry rather than leaving a null value behind.
        noeabosses$createdFormPlayer.remove();
    }

    @Redirect(
            method = "resolveBodyColors",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getRgbBodyColor()[F"
            ),
            remap = false
    )
    private static float[] noeabosses$createdPrimary(Character character) {
        // Primary slot: the character's colour when there is no design, otherwise the design's
        // bodyColor converted by CustomFormService.rgb.
        CustomFormDesign design = createdDesign(character);
        return design == null
                ? character.getRgbBodyColor()
                : CustomFormService.rgb(design.bodyColor());
    }

    @Redirect(
            method = "resolveBodyColors",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getRgbBodyColor2()[F"
            ),
            remap = false
    )
    private static float[] noeabosses$createdSecondary(Character character) {
        // Secondary slot, same rule using bodyColor2.
        CustomFormDesign design = createdDesign(character);
        return design == null
                ? character.getRgbBodyColor2()
                : CustomFormService.rgb(design.bodyColor2());
    }

    @Redirect(
            method = "resolveBodyColors",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getRgbBodyColor3()[F"
            ),
            remap = false
    )
    private static float[] noeabosses$createdDetail(Character character) {
        // Detail slot, same rule using bodyColor3.
        CustomFormDesign design = createdDesign(character);
        return design == null
                ? character.getRgbBodyColor3()
                : CustomFormService.rgb(design.bodyColor3());
    }

    @Unique
    private static CustomFormDesign createdDesign(Character character) {
        // Returns null when no gathering call is in progress on this thread. Otherwise
        // CustomFormService.activeDesign decides, using the character and the V090Data that
        // V090ClientState.renderView returns for player.m_20148_().
        AbstractClientPlayer player = noeabosses$createdFormPlayer.get();
        if (player == null) return null;
        V090Data design = V090ClientState.renderView(player.m_20148_());
        return CustomFormService.activeDesign(character, design);
    }
}
