/*
 * Fills in the colors of a custom form design. initial starts a design from a parent design, or,
 * when there is no parent, from the character's own colors laid over tier defaults. fromTemplate
 * replaces the colors with those of a chosen template form or of the race defaults. Both methods
 * copy the style, aura, stat and appearance fields as they are. Both read colors through parse,
 * which keeps the current value when the text is not a six-digit hex color.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;

public final class CustomFormPalettes {
    public static CustomFormDesign initial(com.dragonminez.common.stats.character.Character character, int tier,
                                           CustomFormDesign parent) {
        // The tier fallback always supplies the name, so a child design gets the tier default name
        // rather than its parent's.
        CustomFormDesign fallback = CustomFormDesign.defaults(tier);
        CustomFormDesign inherited = parent == null ? fallback : parent;
        // With no parent, each color comes from the character and falls back to the tier default
        // when the text doesn't parse. The second aura color, the styles and the stats are always
        // inherited.
        return new CustomFormDesign(fallback.name(), inherited.hairStyle(), inherited.auraStyle(),
            inherited.lightning(), inherited.auraEnabled(), inherited.particlesEnabled(),
            parent == null ? parse(character.getHairColor(), inherited.hairColor()) : inherited.hairColor(),
            parent == null ? parse(character.getBodyColor(), inherited.bodyColor()) : inherited.bodyColor(),
            parent == null ? parse(character.getBodyColor2(), inherited.bodyColor2()) : inherited.bodyColor2(),
            parent == null ? parse(character.getBodyColor3(), inherited.bodyColor3()) : inherited.bodyColor3(),
            parent == null ? parse(character.getEye1Color(), inherited.eyeColor()) : inherited.eyeColor(),
            parent == null ? parse(character.getEye2Color(), inherited.eyeColor2()) : inherited.eyeColor2(),
            parent == null ? parse(character.getAuraColor(), inherited.auraColor()) : inherited.auraColor(),
            inherited.auraColor2(), inherited.power(), inherited.guard(), inherited.speed(),
            parent == null ? new CustomFormAppearance(character.getRaceName() + "/base", "", "", -1)
                : inherited.appearance());
    }

    /** Replaces the design's palette with the selected template's colors, or the race
     *  defaults when the template has no form. */
    public static CustomFormDesign fromTemplate(CustomFormDesign design, CustomFormOptions options) {
        // An unknown template id resolves to the first listed template, which has no form, so it
        // also ends up on race defaults.
        CustomFormOptions.Template selected = options.template(design.appearance().template());
        FormConfig.FormData template = selected.form();
        RaceCharacterConfig race = options.config;
        // Without a race config the design is returned unchanged, even when the template has a
        // form.
        if (race == null) return design;

        // With no template form, the extra aura color is given "", which fails parse and keeps the
        // current auraColor2.
        return new CustomFormDesign(design.name(), design.hairStyle(), design.auraStyle(),
            design.lightning(), design.auraEnabled(), design.particlesEnabled(),
            parse(template == null ? race.getDefaultHairColor() : template.getHairColor(), design.hairColor()),
            parse(template == null ? race.getDefaultBodyColor() : template.getBodyColor1(), design.bodyColor()),
            parse(template == null ? race.getDefaultBodyColor2() : template.getBodyColor2(), design.bodyColor2()),
            parse(template == null ? race.getDefaultBodyColor3() : template.getBodyColor3(), design.bodyColor3()),
            parse(template == null ? race.getDefaultEye1Color() : template.getEye1Color(), design.eyeColor()),
            parse(template == null ? race.getDefaultEye2Color() : template.getEye2Color(), design.eyeColor2()),
            parse(template == null ? race.getDefaultAuraColor() : template.getAuraColor(), design.auraColor()),
            parse(template == null ? "" : template.getExtraAuraColor(), design.auraColor2()),
            design.power(), design.guard(), design.speed(), design.appearance());
    }

    static int parse(String value, int fallback) {
        // Accepts an optional leading '#' and exactly six hex digits. "#1A2B3C" gives 0x1A2B3C,
        // while "1A2B3" or "#FFFFFFFF" return the fallback.
        return value != null && value.matches("#?[0-9a-fA-F]{6}")
            ? Integer.parseInt(value.replace("#", ""), 16) : fallback;
    }

    private CustomFormPalettes() { }
}
