/*
 * Two HEAD injections into the Dragon Minez skin gatherer that change which texture layers reach
 * the player renderer for special bodies. Each passes layers to the BiConsumer in emission order,
 * and cancelling stops the stock gatherer from adding its own. Body gathering is replaced only
 * when Gamma's renderer reports success, while the Android/Cyborg overlay is dropped outright for
 * Gamma and Majin-Android characters.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dramenix.noeabosses.client.GammaLayerRenderer;
import com.dramenix.noeabosses.client.UltraFusionVisuals;
import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;

import java.util.function.BiConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SkinGathererProvider.class, remap = false)
public abstract class GammaBodySuppressMixin {

    /**
     * For Gamma, emits the default body layer followed by Gamma's own layers,
     * and skips the stock body layers when Gamma's renderer handled them.
     */
    @Inject(method = "gatherBodyLayers", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void noeabosses$renderGammaBodyOnly(
            AbstractClientPlayer player, StatsData stats,
            float partialTick,
            BiConsumer<ResourceLocation, float[]> layers,
            CallbackInfo callback) {
        if (CustomFormVisualIdentity.gamma(stats)) {
            Character character = stats.getCharacter();
            FormConfig.FormData formData = character.getActiveFormData();
            // Without active form data nothing is emitted here and the stock gatherer runs as
            // usual.
            if (formData != null) {
                // The default body is emitted before Gamma's layers, so it is already in the list
                // whichever way emit returns.
                layers.accept(
                        UltraFusionVisuals.defaultBodyTexture(player, stats),
                        UltraFusionVisuals.defaultBodyTint(player, stats));
            }
            // The formData check is repeated so emit is never called with null.
            if (formData != null
                    && GammaLayerRenderer.emit(layers, player, formData)) {
                // Cancel only when emit returned true; on false the stock body layers are still
                // gathered, after the default body already added above.
                callback.cancel();
            }
        }
    }

    /**
     * These are DMZ's separate Android/Cyborg body overlays, not race parts.
     * Gamma and Majin-Android bodies own the complete body, so the overlay is
     * skipped for them.
     */
    @Inject(method = "gatherAndroidLayers", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void noeabosses$hideCyborgPartsInSpecialBodies(
            AbstractClientPlayer player, StatsData stats,
            float partialTick,
            BiConsumer<ResourceLocation, float[]> layers,
            CallbackInfo callback) {
        // Unlike body gathering there is no fallback here: nothing from the overlay is emitted for
        // these characters.
        if (CustomFormVisualIdentity.gamma(stats)
                || CustomFormVisualIdentity.majinAndroid(stats.getCharacter())) {
            callback.cancel();
        }
    }
}
