/*
 * Inside updateVisibility, every call to a Character's getBodyType or getActiveForm is rerouted to
 * CustomFormVisualIdentity. The decisions about which bones to show or hide are then based on the
 * values it supplies instead of the character's own fields. The handlers are static because
 * updateVisibility is static, and Mixin requires redirect handlers to match their target method.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dragonminez.client.util.BoneVisibilityHandler;
import com.dragonminez.common.stats.character.Character;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Lets DragonMineZ's bone visibility use the body type and form of the character's custom form. */
@Mixin(value = BoneVisibilityHandler.class, remap = false)
public abstract class CustomFormBoneVisibilityMixin {
    @Redirect(method = "updateVisibility", at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getBodyType()I"), remap = false)
    private static int noea$bodyPreset(Character character) {
        // No ordinal is given, so every getBodyType call in updateVisibility returns this value.
        return CustomFormVisualIdentity.bodyType(character);
    }

    @Redirect(method = "updateVisibility", at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getActiveForm()Ljava/lang/String;"), remap = false)
    private static String noea$template(Character character) {
        // Every getActiveForm call in updateVisibility is answered with this value instead of the
        // character's own active form.
        return CustomFormVisualIdentity.form(character);
    }
}
