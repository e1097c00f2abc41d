/*
 * Makes DMZSkinLayer draw faces from the custom form's visual identity rather than the character's
 * stored state. Each redirect receives the Character whose getter the face method was about to
 * call and returns something else in its place: CustomFormVisualIdentity's form, its body preset,
 * or the design's hair colour. As a result the face template, body preset and Namekian detail
 * colour follow an active design.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.stats.character.Character;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = DMZSkinLayer.class, remap = false)
public abstract class CustomFormFaceIdentityMixin {
    /**
     * Every getActiveForm() read in the three listed face methods returns the visual form, so the
     * face template picked matches the design.
     */
    @Redirect(
            method = {"renderFace", "renderFrostFace", "renderBioFace"},
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getActiveForm()Ljava/lang/String;"
            ),
            remap = false
    )
    private String noea$faceTemplate(Character character) {
        return CustomFormVisualIdentity.form(character);
    }

    @Redirect(
            method = {"renderNamekianFace", "renderFrostFace", "renderMajinFace"},
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getBodyType()I"
            ),
            remap = false
    )
    private int noea$faceBodyPreset(Character character) {
        return CustomFormVisualIdentity.bodyType(character);
    }

    @Redirect(
            method = "renderFace",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getBodyType()I"
            ),
            remap = false
    )
    private int noea$customSkinFace(Character character) {
        // Only preset 0 can change. Example: preset 0 with a design, form data present and a
        // custom-model family of "alien" gives 1. A null family also gives 1, since only an exact
        // "human" keeps 0. Preset 2 passes through unchanged.
        int body = CustomFormVisualIdentity.bodyType(character);
        // Designed forms on a non-human model use body preset 1 instead of 0 for the face.
        if (body == 0
                && CustomFormVisualIdentity.design(character) != null
                && character.getActiveFormData() != null
                && !"human".equals(SkinGathererProvider.modelFamily(character.getActiveFormData().getCustomModel()))) {
            return 1;
        }
        return body;
    }

    @Redirect(
            method = "renderNamekianFace",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getRgbHairColor()[F"
            ),
            remap = false
    )
    private float[] noea$namekDetail(Character character) {
        // With no design the character's own hair colour is kept; otherwise the design's hairColor
        // is converted by CustomFormService.rgb.
        CustomFormDesign design = CustomFormVisualIdentity.design(character);
        return design == null
                ? character.getRgbHairColor()
                : CustomFormService.rgb(design.hairColor());
    }
}
