/*
 * Intercepts getPanorama on both the race selection screen and the character customization screen.
 * For the race "sphinxian", matched ignoring case, it returns a CenteredTitlePanoramaRenderer over
 * the addon's panorama cube map. Any other race falls through to the screen's own method.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.CenteredTitlePanoramaRenderer;
import com.dragonminez.client.gui.character.CharacterCustomizationScreen;
import com.dragonminez.client.gui.character.RaceSelectionScreen;

import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.PanoramaRenderer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = {RaceSelectionScreen.class, CharacterCustomizationScreen.class}, remap = false)
public abstract class SphinxianCreationPanoramaMixin {

    // A field added to every instance of both target screens. It stays null until the first
    // sphinxian request, so each screen object builds at most one renderer.
    @Unique
    private PanoramaRenderer noea$sphinxianPanorama;

    @Inject(method = "getPanorama", at = @At("HEAD"), cancellable = true)
    private void noea$beerusPlanet(String race,
            CallbackInfoReturnable<PanoramaRenderer> cir) {
        // A null race also returns here, because equalsIgnoreCase is called on the literal and
        // gives false for null.
        if (!"sphinxian".equalsIgnoreCase(race)) return;
        // Created lazily and reused for every later request.
        if (noea$sphinxianPanorama == null) {
            noea$sphinxianPanorama = new CenteredTitlePanoramaRenderer(
                new CubeMap(ResourceLocation.fromNamespaceAndPath(
                    "noeabosses", "textures/gui/title/background/panorama")));
        }
        // Setting the return value at HEAD cancels the original getPanorama, so its own panorama
        // is never built for this race.
        cir.setReturnValue(noea$sphinxianPanorama);
    }
}
