/*
 * Works out the eye type and colours for a client player, or returns null when the overlay should
 * not be drawn. Missing stats or character, a custom design on a non-human model family, a
 * non-zero body type outside the Majin Android state, or a race without the vanilla skin flag all
 * return null. Otherwise colours build up in layers, each overriding the one before: base eyes,
 * active form, stack form, a blend toward the form being charged, a custom design, enhance-mix or
 * god-ki visuals, and the Majin Android looks. Both eyes are packed as 0xRRGGBB ints.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dramenix.noeabosses.MajinAndroidEvents;
import com.dramenix.noeabosses.MajinAndroidVisualPolicy;
import com.dramenix.noeabosses.V090Data;
import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.util.TransformationsHelper;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

final class FormEyeOverlay {

    private FormEyeOverlay() {
    }

    static Eyes resolve(AbstractClientPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) {
            return null;
        }
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        if (character == null) {
            return null;
        }
        if (CustomFormVisualIdentity.design(character) != null
                && character.getActiveFormData() != null
                && !"human".equals(SkinGathererProvider.modelFamily(
                character.getActiveFormData().getCustomModel()))) {
            return null;
        }
        V090Data noea = V090ClientState.renderView(player.m_20148_());
        boolean majinAndroidActive = MajinAndroidEvents.isActive(character);
        boolean majinTakeoverEyes = MajinAndroidVisualPolicy.takeoverEyesEnabled(
                MajinAndroidEvents.isActive(character), noea.majinAndroidBerserk);
        // When UltraVisualRaceScope holds an original body type, it takes precedence over the
        // character's own for the check below.
        Integer originalBodyType = UltraVisualRaceScope.originalBodyType();
        int selectableBodyType = originalBodyType == null
                ? CustomFormVisualIdentity.bodyType(character)
                : originalBodyType;
        // The Majin Android state lets the overlay through even with a non-zero body type.
        if (selectableBodyType != 0 && !majinAndroidActive) {
            return null;
        }
        RaceCharacterConfig race = ConfigManager.getRaceCharacter(
                character.getRaceName().toLowerCase());
        if (race == null || !Boolean.TRUE.equals(race.getUseVanillaSkin())) {
            return null;
        }

        float[] eye1 = character.getRgbEye1Color().clone();
        float[] eye2 = character.getRgbEye2Color().clone();

        if (character.hasActiveForm() && character.getActiveFormData() != null) {
            float[][] colours = apply(eye1, eye2, character.getActiveFormData(), 1.0F);
            eye1 = colours[0];
            eye2 = colours[1];
        }
        if (character.hasActiveStackForm() && character.getActiveStackFormData() != null) {
            float[][] colours = apply(eye1, eye2, character.getActiveStackFormData(), 1.0F);
            eye1 = colours[0];
            eye2 = colours[1];
        }
        // Blends toward the next form in proportion to charge: a charge of 40 gives 0.4 before
        // bounding to 0..1. No selected or available next form leaves the colours unchanged.
        if (stats.getStatus().isActionCharging()) {
            FormConfig.FormData next = null;
            if (stats.getStatus().getSelectedAction() == ActionMode.FORM) {
                next = TransformationsHelper.getNextAvailableForm(stats);
            } else if (stats.getStatus().getSelectedAction() == ActionMode.STACK) {
                next = TransformationsHelper.getNextAvailableStackForm(stats);
            }
            if (next != null) {
                float factor = Mth.m_14036_(stats.getResources().getActionCharge() / 100.0F, 0.0F, 1.0F);
                float[][] colours = apply(eye1, eye2, next, factor);
                eye1 = colours[0];
                eye2 = colours[1];
            }
        }

        int baseColor = 0xFFFFFF;
        // A custom design replaces every form-derived colour and also disables the
        // white-second-eye copy at the end.
        CustomFormDesign custom = CustomFormService.activeDesign(character, noea);
        boolean customEyes = custom != null;
        if (customEyes) {
            eye1 = CustomFormService.rgb(custom.eyeColor());
            eye2 = CustomFormService.rgb(custom.eyeColor2());
        }
        // Enhance-mix outranks god-ki, and either one paints both eyes the same.
        if (EnhanceMixVisuals.overridesEyes(stats)) {
            eye1 = EnhanceMixVisuals.eyes(stats);
            eye2 = eye1.clone();
        } else if (AllRaceGodKiVisuals.isActive(player)) {
            eye1 = AllRaceGodKiVisuals.eyes(player, stats);
            eye2 = eye1.clone();
        }
        // Takeover eyes also darken the base from 0xFFFFFF to 0x050505, while the plain Majin
        // Android state keeps the white base.
        if (majinTakeoverEyes) {
            baseColor = MajinAndroidVisualPolicy.BERSERK_SCLERA;
            eye1 = new float[]{0.95F, 0.04F, 0.03F};
            eye2 = eye1.clone();
        } else if (majinAndroidActive) {
            eye1 = new float[]{0.22F, 0.76F, 1.0F};
            eye2 = eye1.clone();
        }
        // A white second eye beside a coloured first eye is treated as unset and copied from the
        // first.
        if (!customEyes && isWhite(eye2) && !isWhite(eye1)) {
            eye2 = eye1.clone();
        }

        // Negative eye types are raised to 0.
        return new Eyes(Math.max(0, character.getEyesType()), baseColor,
                rgb(eye1), rgb(eye2));
    }

    /**
     * If the form sets only one eye colour, both eyes move toward it. If it sets neither, each
     * target is the current colour, so the input comes back unchanged.
     */
    private static float[][] apply(float[] eye1, float[] eye2,
                                   FormConfig.FormData form, float factor) {
        boolean has1 = form.getEye1Color() != null && !form.getEye1Color().isEmpty();
        boolean has2 = form.getEye2Color() != null && !form.getEye2Color().isEmpty();
        float[] target1 = has1 ? form.getRgbEye1Color()
                : has2 ? form.getRgbEye2Color() : eye1;
        float[] target2 = has2 ? form.getRgbEye2Color()
                : has1 ? form.getRgbEye1Color() : eye2;
        return new float[][] {lerp(eye1, target1, factor), lerp(eye2, target2, factor)};
    }

    private static float[] lerp(float[] from, float[] to, float factor) {
        return new float[] {
                Mth.m_14179_(factor, from[0], to[0]),
                Mth.m_14179_(factor, from[1], to[1]),
                Mth.m_14179_(factor, from[2], to[2])
        };
    }

    /**
     * Null and short arrays count as not white. Every channel must exceed 0.98, so {1, 1, 0.97}
     * fails.
     */
    private static boolean isWhite(float[] color) {
        return color != null && color.length >= 3
                && color[0] > 0.98F && color[1] > 0.98F && color[2] > 0.98F;
    }

    /**
     * Example: {1.0, 0.5, 0.0} gives 255, 128 (127.5 rounds up) and 0, packed as 0xFF8000.
     */
    private static int rgb(float[] color) {
        int red = Math.round(Mth.m_14036_(color[0], 0.0F, 1.0F) * 255.0F);
        int green = Math.round(Mth.m_14036_(color[1], 0.0F, 1.0F) * 255.0F);
        int blue = Math.round(Mth.m_14036_(color[2], 0.0F, 1.0F) * 255.0F);
        return (red << 16) | (green << 8) | blue;
    }

    record Eyes(int type, int baseColor, int firstColor, int secondColor) {
    }
}
