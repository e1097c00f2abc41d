/*
 * Applies CustomFormVisualIdentity to SkinGathererProvider's skin choice. The active form, body
 * preset, form group and Namekian plate colour read by the body-resolving methods are replaced by
 * the visual values. This keeps body textures in line with the face and model hooks that use the
 * same source. The hair-colour redirects keep the character's own colour when no design is active.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.stats.character.Character;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = SkinGathererProvider.class, remap = false)
public abstract class CustomFormSkinIdentityMixin {
    /**
     * One handler covers four methods; each getActiveForm() read in them returns the visual form.
     */
    @Redirect(
            method = {
                    "gatherBodyLayers",
                    "resolveBodyFrostDemon",
                    "resolveBodyBioAndroid",
                    "resolveBodyMajin"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getActiveForm()Ljava/lang/String;"
            ),
            remap = false
    )
    private String noea$skinTemplate(Character character) {
        return CustomFormVisualIdentity.form(character);
    }

    /**
     * Every body-type read in these seven methods returns the same visual preset, so the base look
     * and each race resolver agree.
     */
    @Redirect(
            method = {
                    "baseLook",
                    "resolveRaceBody",
                    "resolveBodyHumanSaiyan",
                    "resolveBodyNamekian",
                    "resolveBodyFrostDemon",
                    "resolveBodyBioAndroid",
                    "resolveBodyMajin"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getBodyType()I"
            ),
            remap = false
    )
    private int noea$bodyPreset(Character character) {
        return CustomFormVisualIdentity.bodyType(character);
    }

    /**
     * The Namekian plate colour comes from the hair slot, so a design replaces it with its
     * hairColor.
     */
    @Redirect(
            method = "resolveBodyNamekian",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getRgbHairColor()[F"
            ),
            remap = false
    )
    private float[] noea$plateColour(Character character) {
        CustomFormDesign design = CustomFormVisualIdentity.design(character);
        return design == null
                ? character.getRgbHairColor()
                : CustomFormService.rgb(design.hairColor());
    }

    /**
     * The handler is static to match the static rendersPlayerSkin; require = 1 makes loading fail
     * if no getBodyType() call is found there.
     */
    @Redirect(
            method = "rendersPlayerSkin",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getBodyType()I"
            ),
            remap = false,
            require = 1
    )
    private static int noea$playerSkinBodyPreset(Character character) {
        return CustomFormVisualIdentity.bodyType(character);
    }

    /**
     * Same plate-colour substitution inside resolveBodyColors, keeping it in step with
     * resolveBodyNamekian.
     */
    @Redirect(
            method = "resolveBodyColors",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getRgbHairColor()[F"
            ),
            remap = false,
            require = 1
    )
    private static float[] noea$resolvedPlateColour(Character character) {
        CustomFormDesign design = CustomFormVisualIdentity.design(character);
        return design == null
                ? character.getRgbHairColor()
                : CustomFormService.rgb(design.hairColor());
    }

    /**
     * Bio-Android resolution also reads the form group. The visual group pairs with the visual
     * form that noea$skinTemplate supplies in the same method.
     */
    @Redirect(
            method = "resolveBodyBioAndroid",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getActiveFormGroup()Ljava/lang/String;"
            ),
            remap = false
    )
    private String noea$bioTemplateGroup(Character character) {
        return CustomFormVisualIdentity.group(character);
    }
}
