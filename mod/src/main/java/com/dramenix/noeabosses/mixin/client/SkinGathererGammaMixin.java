/*
 * The HEAD and RETURN injections bracket gatherBodyLayers and keep the player being gathered in a
 * thread-local. The three colour redirects and the extra-layer hook all read that thread-local.
 * Each redirect asks currentDesign for the player's active design and falls back to the
 * Character's own colour when there is none. emitExtraFormLayer is cancelled only when
 * GammaLayerRenderer.emit reports true.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.GammaLayerRenderer;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;

import java.util.function.BiConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Swaps the body colours in DragonMineZ's skin body-layer gatherer for the player's active custom
 * form design, and lets {@link GammaLayerRenderer} replace the extra form layer.
 */
@Mixin(value = SkinGathererProvider.class, remap = false)
public abstract class SkinGathererGammaMixin {

    /**
     * Holds a player only while gatherBodyLayers runs on the current thread. Outside such a call
     * it is null, which makes every redirect return the Character's own colour.
     */
    @Unique private static final ThreadLocal<AbstractClientPlayer> noeabosses$currentPlayer =
            new ThreadLocal<>();

    @Inject(method = "gatherBodyLayers", at = @At("HEAD"), remap = false)
    private void noeabosses$rememberPlayer(AbstractClientPlayer player, StatsData stats,
                                           float partialTick,
                                           BiConsumer<ResourceLocation, float[]> consumer,
                                           CallbackInfo callback) {
        // This has to run before the method body, because the colour redirects inside
        // gatherBodyLayers read this value.
        noeabosses$currentPlayer.set(player);
    }

    @Inject(method = "gatherBodyLayers", at = @At("RETURN"), remap = false)
    private void noeabosses$clearPlayer(AbstractClientPlayer player, StatsData stats,
                                        float partialTick,
                                        BiConsumer<ResourceLocation, float[]> consumer,
                                        CallbackInfo callback) {
        // Clears the slot on return so that a later call on this thread cannot see the previous
        // player.
        noeabosses$currentPlayer.remove();
    }

    @Redirect(method = "gatherBodyLayers", remap = false, at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getRgbBodyColor()[F"))
    private float[] noeabosses$createdPrimary(com.dragonminez.common.stats.character.Character character) {
        CustomFormDesign design = currentDesign(character);
        // A null design keeps the stock colour. Otherwise CustomFormService.rgb converts the
        // design's bodyColor into the float[] the call site expects; the other two redirects do
        // the same with bodyColor2 and bodyColor3.
        return design == null ? character.getRgbBodyColor() : CustomFormService.rgb(design.bodyColor());
    }

    @Redirect(method = "gatherBodyLayers", remap = false, at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getRgbBodyColor2()[F"))
    private float[] noeabosses$createdSecondary(com.dragonminez.common.stats.character.Character character) {
        CustomFormDesign design = currentDesign(character);
        return design == null ? character.getRgbBodyColor2() : CustomFormService.rgb(design.bodyColor2());
    }

    @Redirect(method = "gatherBodyLayers", remap = false, at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getRgbBodyColor3()[F"))
    private float[] noeabosses$createdDetail(com.dragonminez.common.stats.character.Character character) {
        CustomFormDesign design = currentDesign(character);
        return design == null ? character.getRgbBodyColor3() : CustomFormService.rgb(design.bodyColor3());
    }

    /**
     * Resolves the design in two steps: first the client's render view of V090Data for the key
     * player.m_20148_(), then CustomFormService.activeDesign for this character. Either step can
     * end in null, which makes the caller keep the stock colour.
     */
    @Unique private static CustomFormDesign currentDesign(com.dragonminez.common.stats.character.Character character) {
        AbstractClientPlayer player = noeabosses$currentPlayer.get();
        if (player == null) return null;
        V090Data design = V090ClientState.renderView(player.m_20148_());
        return CustomFormService.activeDesign(character, design);
    }

    @Inject(method = "emitExtraFormLayer", at = @At("HEAD"), remap = false, cancellable = true)
    private void noeabosses$emitGammaLayers(BiConsumer<ResourceLocation, float[]> consumer,
                                            String formName, FormConfig.FormData form,
                                            CallbackInfo callback) {
        // Passes the remembered player to GammaLayerRenderer.emit; that player is null when this
        // runs outside gatherBodyLayers. A true result cancels the stock layer, and false lets it
        // run.
        if (GammaLayerRenderer.emit(consumer, noeabosses$currentPlayer.get(), form)) callback.cancel();
    }
}
