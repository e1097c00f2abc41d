/*
 * Redirects three calls inside DMZRacePartsLayer.renderRacePartsForAnchor. The head-bone lookup
 * becomes an ear choice, and the second and third race-name reads become a tint race. Characters
 * whose race is not demon get their real values back from every redirect.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dragonminez.client.render.layer.DMZRacePartsLayer;
import com.dragonminez.common.stats.character.Character;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * For Demons, body type selects the Namekian-style ear part unless a created form sets a head,
 * and the body tint checks follow the Namekian path.
 */
@Mixin(value = DMZRacePartsLayer.class, remap = false)
public abstract class DemonEarBodyTypeMixin {
    @Redirect(method = "renderRacePartsForAnchor", at = @At(value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getRenderableHeadBone()Ljava/lang/String;"),
            remap = false)
    private String noeabosses$earFromDemonBodyType(Character character) {
        // The race match ignores case, so any casing of "demon" takes the Demon path.
        if (!"demon".equalsIgnoreCase(character.getRaceName())) {
            return character.getRenderableHeadBone();
        }

        CustomFormDesign created = CustomFormVisualIdentity.design(character);
        if (created != null) {
            // An empty design head falls back to the body-type ear rule, and a non-empty one keeps
            // the character's own head bone. For example, body type 1 with an empty head gives
            // "ears1", and body type 0 gives an empty bone name.
            return created.appearance().head().isEmpty()
                    ? CustomFormVisualIdentity.bodyType(character) == 1 ? "ears1" : ""
                    : character.getRenderableHeadBone();
        }

        // Without a created form, the same body-type rule applies: 1 gives "ears1" and any other
        // value gives an empty name.
        return CustomFormVisualIdentity.bodyType(character) == 1 ? "ears1" : "";
    }

    /**
     * Mixin ordinals count from zero, so this targets the second getRaceName call in the method.
     * The first call is not redirected and still sees the real race.
     */
    @Redirect(method = "renderRacePartsForAnchor", at = @At(value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getRaceName()Ljava/lang/String;",
            ordinal = 1), remap = false)
    private String noeabosses$demonBodyTintFirstCheck(Character character) {
        return noeabosses$bodyTintRace(character);
    }

    /**
     * The third getRaceName call, which gets the same mapping as the second.
     */
    @Redirect(method = "renderRacePartsForAnchor", at = @At(value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getRaceName()Ljava/lang/String;",
            ordinal = 2), remap = false)
    private String noeabosses$demonBodyTintSecondCheck(Character character) {
        return noeabosses$bodyTintRace(character);
    }

    /**
     * Shared by both tint redirects so they always agree: a demon reads as "namekian", and every
     * other race passes through.
     */
    private static String noeabosses$bodyTintRace(Character character) {
        return "demon".equalsIgnoreCase(character.getRaceName()) ? "namekian" : character.getRaceName();
    }
}
