/*
 * Runs after DragonMineZ's own body-layer gathering, so any layers added here are appended to the
 * same consumer after the ones it already sent. Only alien characters get extra layers. The method
 * also returns early when the active form or the active stack form names a custom model other than
 * "alien", so other models are never given alien texture paths.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;

import java.util.function.BiConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the alien body's fourth texture layer for presets three to seven and the fifth layer for preset five,
 * tinted with the creator's body colours. Skipped while a form with another custom model is active.
 */
@Mixin(value = SkinGathererProvider.class, remap = false)
public abstract class AlienBodyLayersMixin {

    @Inject(method = "gatherBodyLayers", at = @At("TAIL"))
    private void noea$completeBody(AbstractClientPlayer player, StatsData stats, float partialTick,
                                   BiConsumer<ResourceLocation, float[]> layers, CallbackInfo callback) {
        Character character = stats.getCharacter();
        // Race names are compared without regard to case, so "Alien" and "ALIEN" also count.
        if (!"alien".equalsIgnoreCase(character.getRaceName())) {
            return;
        }
        // The null check must come before hasCustomModel. A form whose custom model is itself
        // "alien" does not trigger the early return.
        if (character.hasActiveForm() && character.getActiveFormData() != null
                && character.getActiveFormData().hasCustomModel()
                && !"alien".equalsIgnoreCase(character.getActiveFormData().getCustomModel())) {
            return;
        }
        if (character.hasActiveStackForm() && character.getActiveStackFormData() != null
                && character.getActiveStackFormData().hasCustomModel()
                && !"alien".equalsIgnoreCase(character.getActiveStackFormData().getCustomModel())) {
            return;
        }
        int preset = character.getBodyType();
        // Only the exact, case-sensitive value "female" selects female textures. Any other value,
        // including null, maps to male.
        String sex = "female".equals(character.getGender()) ? "female" : "male";
        // For example, a female character with preset 5 gives the prefix
        // "textures/entity/races/alien/alien_female_5_layer", which becomes
        // alien_female_5_layer4.png below.
        String prefix = "textures/entity/races/alien/alien_" + sex + "_" + preset + "_layer";
        // The range is inclusive, so presets 0 to 2 and 8 or higher get no extra layer.
        if (preset >= 3 && preset <= 7) {
            layers.accept(ResourceLocation.fromNamespaceAndPath("dragonminez", prefix + "4.png"),
                    character.getRgbBodyColor());
        }
        // Preset 5 therefore emits two layers, first layer4 tinted with body colour 1 and then
        // layer5 tinted with body colour 3.
        if (preset == 5) {
            layers.accept(ResourceLocation.fromNamespaceAndPath("dragonminez", prefix + "5.png"),
                    character.getRgbBodyColor3());
        }
    }
}
