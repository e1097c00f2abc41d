/*
 * Works out which existing race form a custom form's design borrows its look from, so that form,
 * group, body type and hair queries report that template instead of the createdforms entry. The
 * design comes from the CustomFormCharacterAccess view of the character, and its template string
 * is split into race, group and form parts. A template that fails validation makes every query
 * fall back to the character's own active form.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;

import java.util.Arrays;
import java.util.Set;

/** Resolves the effective visual identity of a custom form. */
public final class CustomFormVisualIdentity {
    private CustomFormVisualIdentity() {}

    public static CustomFormDesign design(com.dragonminez.common.stats.character.Character character) {
        // Null for any character that does not implement the access view, which turns off every
        // template lookup below.
        return character instanceof CustomFormCharacterAccess access
                ? access.noea$forgeDesign() : null;
    }

    public static boolean ownsAnatomy(com.dragonminez.common.stats.character.Character character) {
        return character != null && identifier(character) != null;
    }

    public static int bodyType(com.dragonminez.common.stats.character.Character character) {
        // The access view chooses the body type and receives the character's own value as its
        // default.
        return character instanceof CustomFormCharacterAccess access
                ? access.noea$forgeBodyType(character.getBodyType()) : character.getBodyType();
    }

    /** Whether the active body can carry the hair layer. */
    public static boolean hairSupported(com.dragonminez.common.stats.character.Character character) {
        RaceCharacterConfig template = ConfigManager.getRaceCharacter(character.getRaceName());
        FormConfig.FormData form = character.getActiveFormData();
        String model = form == null ? "" : CustomFormOptions.clean(form.getCustomModel());
        // Gamma bodies and oozaru or janemba models never take hair, even when a later rule would
        // allow it.
        if (gamma(character) || model.startsWith("oozaru") || model.startsWith("janemba")) return false;
        return ("majin".equals(character.getRaceName()) && "female".equals(character.getGender()))
                || "mimicforms".equals(group(character))
                || (form != null && form.hasHairCodeOverride())
                || (template != null && template.getHeadBones() != null
                        && Arrays.asList(template.getHeadBones()).contains("hair"));
    }

    public static boolean gamma(Character c) {
        // Matches a gamma form only when both the group and the lowercase form id match exactly.
        return GammaEvents.isGamma(c) || (c != null && "androidforms".equals(group(c))
                && Set.of("gamma", "gamma120", "gamma150").contains(form(c)));
    }

    public static boolean gamma(StatsData stats) {
        return stats != null && gamma(stats.getCharacter());
    }

    public static boolean majinAndroid(Character c) {
        return FormTailSupport.isMajinAndroid(c) || (c != null && "human".equals(c.getRaceName())
                && "majinandroidforms".equals(group(c))
                && "majinandroid".equals(form(c)));
    }

    /** The effective template form. */
    public static String form(Character character) {
        String[] id = identifier(character);
        // A valid "race/base" template reports an empty form, and an invalid one reports the real
        // active form.
        return id == null ? character.getActiveForm() : id.length == 2 ? "" : id[2];
    }

    /** The effective form group. */
    public static String group(Character character) {
        String[] id = identifier(character);
        return id == null ? character.getActiveFormGroup() : id.length == 2 ? "" : id[1];
    }

    private static String[] identifier(Character c) {
        CustomFormDesign design = design(c);
        if (design == null) return null;
        // Splits into at most three parts, so "race/group/form" stays whole even if the form part
        // contains a slash.
        String[] id = design.appearance().template().split("/", 3);
        // The template must start with the character's own race name, or the design is ignored.
        if (id.length < 2 || !id[0].equals(c.getRaceName())) return null;
        // A two-part template is accepted only as "race/base".
        if (id.length == 2) return "base".equals(id[1]) ? id : null;
        // Rejects templates inside createdforms itself and any with no configured form.
        if ("createdforms".equalsIgnoreCase(id[1])
                || ConfigManager.getForm(id[0], id[1], id[2]) == null) return null;
        return id;
    }
}
