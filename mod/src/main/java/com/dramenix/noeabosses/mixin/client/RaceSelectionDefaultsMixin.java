/*
 * Adjusts the race selection screen in four places. The race list is filtered through
 * AlienCreatorCode.visibleRaces, and the carousel value is clamped before drawing.
 * applyRaceDefaults is wrapped on both ends: gender is set at HEAD, so the original defaults run
 * with it in place. Tail and demon appearance are set at TAIL, so they override whatever the
 * originals set.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.AlienCreatorCode;
import com.dramenix.noeabosses.client.AlienCreatorSecret;
import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RaceSelectionScreen.class, remap = false)
public abstract class RaceSelectionDefaultsMixin {
    @Shadow @Final private com.dragonminez.common.stats.character.Character character;
    @Shadow private float carouselAnim;
    /**
     * Captured on the first getAvailableRaces call only, so later changes to the character's race
     * do not alter what visibleRaces receives. A missing character or race becomes the empty
     * string.
     */
    @Unique private String noea$existingRace;

    @Inject(method = "getAvailableRaces", at = @At("RETURN"), cancellable = true)
    private void noea$secretRace(CallbackInfoReturnable<List<String>> callback) {
        if (noea$existingRace == null) {
            noea$existingRace = character == null || character.getRace() == null ? "" : character.getRace();
        }
        callback.setReturnValue(AlienCreatorCode.visibleRaces(callback.getReturnValue(), AlienCreatorSecret.unlocked(), noea$existingRace));
    }

    /** Resets a non-finite or out-of-range carousel animation value before drawing. */
    @Inject(method = "renderCarouselElements", at = @At("HEAD"))
    private void noea$stabilizeSlowFrame(GuiGraphics graphics, int centerX, int centerY, CallbackInfo callback) {
        // For example, NaN or 1.5 becomes 0, while 0.7 is kept.
        if (!Float.isFinite(carouselAnim) || Math.abs(carouselAnim) > 1f) carouselAnim = 0f;
    }

    @Inject(method = "applyRaceDefaults", at = @At("HEAD"))
    private void noeabosses$applyGenderBeforeRaceDefaults(String race, CallbackInfo callback) {
        // Demon in any letter case gets female and every other race gets male, overwriting any
        // earlier choice.
        character.setGender("demon".equalsIgnoreCase(race) ? "female" : "male");
    }

    @Inject(method = "applyRaceDefaults", at = @At("TAIL"))
    private void noeabosses$applyTailDefault(String race, CallbackInfo callback) {
        RaceCharacterConfig config = ConfigManager.getRaceCharacter(race);
        // A missing config or a null flag both give no tail.
        character.setHasSaiyanTail(config != null && Boolean.TRUE.equals(config.getHasSaiyanTail()));
        if ("demon".equalsIgnoreCase(race)) {
            character.setBodyType(1);
            character.setHairId(7);
            character.setAuraColor("#F5B7E6");
        }
    }
}
