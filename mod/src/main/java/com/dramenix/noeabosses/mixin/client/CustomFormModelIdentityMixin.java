/*
 * Makes DMZPlayerModel pick its model, model resource and body proportions from
 * CustomFormVisualIdentity's body preset and form. This keeps the geometry in line with the skin
 * and face hooks that use the same source.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dragonminez.client.model.DMZPlayerModel;
import com.dragonminez.common.stats.character.Character;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = DMZPlayerModel.class, remap = false)
public abstract class CustomFormModelIdentityMixin {
    /**
     * require = 2: resolveModel must contain at least two getBodyType() calls, and both return the
     * same visual preset.
     */
    @Redirect(
            method = "resolveModel",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getBodyType()I"
            ),
            remap = false,
            require = 2
    )
    private int noea$modelBodyPreset(Character character) {
        return CustomFormVisualIdentity.bodyType(character);
    }

    /**
     * Lambda targets are matched by their literal names. The handler is static to match the static
     * lambda.
     */
    @Redirect(
            method = "lambda$applyBoobScale$5",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getBodyType()I"
            ),
            remap = false
    )
    private static int noea$bodyProportions(Character character) {
        return CustomFormVisualIdentity.bodyType(character);
    }

    /**
     * The form is swapped inside the resource lookup lambda, so the resource path follows the
     * visual form.
     */
    @Redirect(
            method = "lambda$getModelResource$1",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getActiveForm()Ljava/lang/String;"
            ),
            remap = false
    )
    private String noea$modelTemplate(Character character) {
        return CustomFormVisualIdentity.form(character);
    }
}
