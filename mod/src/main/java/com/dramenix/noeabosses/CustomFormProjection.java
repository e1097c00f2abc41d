/*
 * Builds the form used for a custom design: it copies the created form, then overlays model
 * settings from the chosen template and colors from the design. The copy is made by a Gson round
 * trip, so the setters here never touch the caller's object. The appearance first passes through
 * CustomFormOptions.sanitize, so unknown parts fall back to defaults before any template lookup.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.FormConfig;
import com.google.gson.Gson;

import java.util.Locale;

/** Produces a deep copy of the created form with the design's appearance applied. */
public final class CustomFormProjection {
    private static final Gson GSON = new Gson();

    public static FormConfig.FormData project(FormConfig.FormData created, CustomFormDesign design,
                                              CustomFormOptions options) {
        FormConfig.FormData result = GSON.fromJson(GSON.toJson(created), FormConfig.FormData.class);
        CustomFormAppearance appearance = options.sanitize(design.appearance());
        CustomFormOptions.Template template = options.template(appearance.template());
        FormConfig.FormData source = template.form();
        // A real template copies its model fields. The base template (no form, non-empty id) takes
        // the race config's model instead. The legacy template (empty id) changes neither, so the
        // created form's model fields remain.
        if (source != null) {
            result.setCustomModel(source.getCustomModel());
            result.setKeepBaseFormHeadBones(source.isKeepBaseFormHeadBones());
            // Never null here, because CustomFormOptions only admits templates whose scaling
            // passes safeScale.
            result.setModelScaling(source.getModelScaling().clone());
            result.setExtraFormLayer(source.getExtraFormLayer());
            result.setExtraFormColor(source.getExtraFormColor());
            // Hair style 5 means follow the template's hair, so only then is its forced hair code
            // kept.
            result.setForcedHairCode(design.hairStyle() == 5 ? source.getForcedHairCode() : "");
            result.setTransformationAnimation(source.getTransformationAnimation());
        } else if (!appearance.template().isEmpty() && options.config != null) {
            result.setCustomModel(options.config.getCustomModel());
            result.setKeepBaseFormHeadBones(true);
            // The config scaling is copied only when it passes safeScale; otherwise the created
            // form's scaling stays.
            if (CustomFormOptions.safeScale(options.config.getDefaultModelScaling())) {
                result.setModelScaling(options.config.getDefaultModelScaling().clone());
            }
            // A bioandroid with no custom model of its own falls back to bioandroid_base.
            if ("bioandroid".equals(options.race) && !options.config.hasCustomModel()) result.setCustomModel("bioandroid_base");
        }
        result.setBodyColor1(hex(design.bodyColor())); result.setBodyColor2(hex(design.bodyColor2()));
        result.setBodyColor3(hex(design.bodyColor3())); result.setHairColor(hex(design.hairColor()));
        result.setEye1Color(hex(design.eyeColor())); result.setEye2Color(hex(design.eyeColor2()));
        // 1 to 4 pick fixed hair types, 5 takes the template's hair type (base when there is no
        // template form), and any other value gives base.
        result.setHairType(switch (design.hairStyle()) {
            case 1 -> "ssj"; case 2 -> "ssj2"; case 3 -> "ssj3"; case 4 -> "ssj4";
            case 5 -> source == null ? "base" : source.getHairType(); default -> "base";
        });
        result.setRgbBodyColor1(CustomFormService.rgb(design.bodyColor()));
        result.setRgbBodyColor2(CustomFormService.rgb(design.bodyColor2()));
        result.setRgbBodyColor3(CustomFormService.rgb(design.bodyColor3()));
        result.setRgbHairColor(CustomFormService.rgb(design.hairColor()));
        result.setRgbEye1Color(CustomFormService.rgb(design.eyeColor()));
        result.setRgbEye2Color(CustomFormService.rgb(design.eyeColor2()));
        // The extra form color comes only from the hex value copied from the template; the RGB
        // form is cleared.
        result.setRgbExtraFormColor(null);
        result.setRgbAuraColor(CustomFormService.rgb(design.auraColor()));
        result.setRgbExtraAuraColor(CustomFormService.rgb(design.auraColor2()));
        result.setAuraColor(hex(design.auraColor())); result.setExtraAuraColor(hex(design.auraColor2()));
        FormConfig.FormData.OutlineShaderConfig outline = new FormConfig.FormData.OutlineShaderConfig();
        outline.setEnabled(appearance.godOutline());
        outline.setPrimaryColor(hex(design.auraColor()));
        outline.setSecondaryColor(hex(design.auraColor2()));
        outline.setOutlineThickness(1.05D);
        result.setOutlineShader(outline);
        result.setHasLightnings(design.lightning());
        result.setLightningColor(hex(design.auraColor2()));
        return result;
    }

    public static String hex(int color) {
        // Masks to the low 24 bits, dropping alpha: 0xFF12AB34 gives #12AB34 and -1 gives #FFFFFF.
        return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
    }

    private CustomFormProjection() {
    }
}
