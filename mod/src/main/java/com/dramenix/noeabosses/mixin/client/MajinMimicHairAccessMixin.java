package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dragonminez.common.hair.HairManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Decides hair access for characters with a custom form design from that
 * design, and lets Majin use hair while the mimic-form group is active or
 * selected. All other cases keep DMZ's own answer.
 */
@Mixin(value = HairManager.class, remap = false)
public abstract class MajinMimicHairAccessMixin {
    @Inject(method = "canUseHair", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noeabosses$allowMimicHair(com.dragonminez.common.stats.character.Character character,
                                                  CallbackInfoReturnable<Boolean> callback) {
        if (character == null) return;
        if (CustomFormVisualIdentity.design(character) != null) {
            callback.setReturnValue(CustomFormVisualIdentity.hairSupported(character));
            return;
        }
        if (!"majin".equalsIgnoreCase(character.getRace())) return;
        if ("mimicforms".equalsIgnoreCase(character.getActiveFormGroup())
                || "mimicforms".equalsIgnoreCase(character.getSelectedFormGroup())) {
            callback.setReturnValue(true);
        }
    }
}
