/*
 * Redirects Character reads in SkinGathererProvider's body-layer methods to
 * CustomFormVisualIdentity, so skin templates follow a created form's visual identity. The active
 * form, body type, hair colour and Bio-Android form group are each replaced in the methods listed
 * on each redirect. All other calls in those methods keep their normal source.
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

/**
 * Routes only the selected source fields of DragonMineZ's skin gatherer through the
 * custom-form identity; every unrelated layer keeps its normal source.
 */
@Mixin(value = SkinGathererProvider.class, remap = false)
public abstract class CustomFormSkinIdentityMixin {
    /**
     * Covers gatherBodyLayers and the Frost Demon, Bio-Android and Majin resolvers. The
     * Human/Saiyan and Namekian resolvers still read the real active form.
     */
    @Redirect(method = {
            "gatherBodyLayers",
            "resolveBodyFrostDemon",
            "resolveBodyBioAndroid",
            "resolveBodyMajin"
    }, at = @At(value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getActiveForm()Ljava/lang/String;"),
            remap = false)
    private String noea$skinTemplate(Character character) {
        return CustomFormVisualIdentity.form(character);
    }

    /**
     * The body type is redirected in all six listed methods, which is a wider set than the
     * form-name redirect covers.
     */
    @Redirect(method = {
            "gatherBodyLayers",
            "resolveBodyHumanSaiyan",
            "resolveBodyNamekian",
            "resolveBodyFrostDemon",
            "resolveBodyBioAndroid",
            "resolveBodyMajin"
    }, at = @At(value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getBodyType()I"),
            remap = false)
    private int noea$bodyPreset(Character character) {
        return CustomFormVisualIdentity.bodyType(character);
    }

    /**
     * Only gatherBodyLayers and the Namekian resolver have their hair-colour read replaced.
     */
    @Redirect(method = {"gatherBodyLayers", "resolveBodyNamekian"}, at = @At(value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getRgbHairColor()[F"),
            remap = false)
    private float[] noea$plateColour(Character character) {
        CustomFormDesign design = CustomFormVisualIdentity.design(character);
        // With no design, the character's own hair colour is returned; otherwise the design's hair
        // colour is converted through CustomFormService.rgb.
        return design == null ? character.getRgbHairColor() : CustomFormService.rgb(design.hairColor());
    }

    @Redirect(method = "resolveBodyBioAndroid", at = @At(value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/character/Character;getActiveFormGroup()Ljava/lang/String;"),
            remap = false)
    private String noea$bioTemplateGroup(Character character) {
        // Only the Bio-Android resolver reads the form group through the identity.
        return CustomFormVisualIdentity.group(character);
    }
}
