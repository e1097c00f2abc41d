/*
 * Turns a player-created form and a custom design into the form data that is applied. project
 * works on a copy of the created form, made by a Gson round trip. It sanitizes the design's
 * appearance against the options, then takes the model fields from the selected template form or
 * from the race defaults. Last, it writes the design's colors as hex strings and through
 * CustomFormService.rgb.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.google.gson.Gson;

import java.util.Locale;

public final class CustomFormProjection {
    private static final Gson GSON = new Gson();

    public static FormConfig.FormData project(FormConfig.FormData created, CustomFormDesign design,
                                               CustomFormOptions options) {
        // The round trip through JSON builds a new object, so setting fields on result does not
        // change created.
        FormConfig.FormData result = GSON.fromJson(GSON.toJson(created), FormConfig.FormData.class);
        CustomFormAppearance appearance = options.sanitize(design.appearance());
        CustomFormOptions.Template selected = options.template(appearance.template());
        FormConfig.FormData base = selected.form();
        // Scaling is cloned, so later changes to result don't touch the template's array.
        if (base != null) {
            result.setCustomModel(base.getCustomModel());
            result.setKeepBaseFormHeadBones(base.isKeepBaseFormHeadBones());
            result.setModelScaling(base.getModelScaling().clone());
            result.setExtraFormLayer(base.getExtraFormLayer());
            result.setExtraFormColor(base.getExtraFormColor());
            // The template's forced hair only applies with the template hair style.
            result.setForcedHairCode(design.hairStyle() == 5 ? base.getForcedHairCode() : "");
            result.setTransformationAnimation(base.getTransformationAnimation());
        } else if (!appearance.template().isEmpty() && options.config != null) {
            RaceCharacterConfig config = options.config;
            result.setCustomModel(config.getCustomModel());
            result.setKeepBaseFormHeadBones(true);
            // When the race default scaling fails safeScale, the copied scaling is kept.
            if (CustomFormOptions.safeScale(config.getDefaultModelScaling()))
                result.setModelScaling(config.getDefaultModelScaling().clone());
            // Bio-androids without a custom model use the dedicated base model.
            if ("bioandroid".equals(options.race) && !config.hasCustomModel()) result.setCustomModel("bioandroid_base");
        }
        // Colors are always taken from the design, whichever template applies.
        result.setBodyColor1(hex(design.bodyColor()));
        result.setBodyColor2(hex(design.bodyColor2()));
        result.setBodyColor3(hex(design.bodyColor3()));
        result.setHairColor(hex(design.hairColor()));
        result.setEye1Color(hex(design.eyeColor()));
        result.setEye2Color(hex(design.eyeColor2()));
        // Styles 1 to 4 map to fixed hair types. Style 5 takes the template's hair type, or "base"
        // when there is no template form. Any other value gives "base".
        result.setHairType(switch (design.hairStyle()) {
            case 1 -> "ssj"; case 2 -> "ssj2"; case 3 -> "ssj3"; case 4 -> "ssj4";
            case 5 -> base == null ? "base" : base.getHairType(); default -> "base";
        });
        result.setRgbBodyColor1(CustomFormService.rgb(design.bodyColor()));
        result.setRgbBodyColor2(CustomFormService.rgb(design.bodyColor2()));
        result.setRgbBodyColor3(CustomFormService.rgb(design.bodyColor3()));
        result.setRgbHairColor(CustomFormService.rgb(design.hairColor()));
        result.setRgbEye1Color(CustomFormService.rgb(design.eyeColor()));
        result.setRgbEye2Color(CustomFormService.rgb(design.eyeColor2()));
        // The RGB extra form color is cleared, while the hex extra form color may still come from
        // the template.
        result.setRgbExtraFormColor(null);
        result.setRgbAuraColor(CustomFormService.rgb(design.auraColor()));
        result.setRgbExtraAuraColor(CustomFormService.rgb(design.auraColor2()));
        result.setAuraColor(hex(design.auraColor()));
        result.setExtraAuraColor(hex(design.auraColor2()));
        return result;
    }

    public static String hex(int color) {
        // The alpha byte is dropped: 0xFF00FF00 gives "#00FF00".
        return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
    }

    private CustomFormProjection() { }
}
