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

/**
 * Adjusts DragonMineZ's race selection: gates the Alien race behind the creator secret and applies
 * per-race gender, tail and Demon appearance defaults.
 */
@Mixin(value = RaceSelectionScreen.class, remap = false)
public abstract class RaceSelectionDefaultsMixin {

    @Shadow @Final
    private com.dragonminez.common.stats.character.Character character;

    @Shadow
    private float carouselAnim;

    /** Whether the edited character was already an Alien; {@code null} until first sampled. */
    @Unique private Boolean noea$existingAlien;

    /** Filters the available race list through the Alien creator gate. */
    @Inject(method = "getAvailableRaces", at = @At("RETURN"), cancellable = true)
    private void noea$secretRace(CallbackInfoReturnable<List<String>> callback) {
        // The secret unlock is checked on every call; only the existing-Alien flag is latched.
        if (this.noea$existingAlien == null) {
            this.noea$existingAlien = this.character != null
                    && "alien".equalsIgnoreCase(this.character.getRace());
        }
        callback.setReturnValue(AlienCreatorCode.visibleRaces(
                callback.getReturnValue(), AlienCreatorSecret.unlocked(), this.noea$existingAlien));
    }

    /** Resets a non-finite or out-of-range carousel animation value before rendering. */
    @Inject(method = "renderCarouselElements", at = @At("HEAD"))
    private void noea$stabilizeSlowFrame(GuiGraphics graphics, int mouseX, int mouseY, CallbackInfo callback) {
        if (!Float.isFinite(this.carouselAnim) || Math.abs(this.carouselAnim) > 1.0F) {
            this.carouselAnim = 0.0F;
        }
    }

    @Inject(method = "applyRaceDefaults", at = @At("HEAD"))
    private void noeabosses$applyGenderBeforeRaceDefaults(String race, CallbackInfo callback) {
        this.character.setGender("demon".equalsIgnoreCase(race) ? "female" : "male");
    }

    @Inject(method = "applyRaceDefaults", at = @At("TAIL"))
    private void noeabosses$applyTailDefault(String race, CallbackInfo callback) {
        RaceCharacterConfig config = ConfigManager.getRaceCharacter(race);
        this.character.setHasSaiyanTail(
                config != null && Boolean.TRUE.equals(config.getHasSaiyanTail()));
        if ("demon".equalsIgnoreCase(race)) {
            this.character.setBodyType(1);
            this.character.setHairId(7);
            this.character.setAuraColor("#F5B7E6");
        }
    }
}
