/*
 * Chooses the tail and base-fur tint for a player. The player's stats give an SSJ4 fur colour if
 * an overlay exists, and a hair projection built from their active, stacked and charging forms.
 * The projection says whether the tail follows the hair, with a fallback hair colour. Only when it
 * follows the hair is the published hair base colour read. select ranks fur, then published hair,
 * then fallback, then the native colour. Chosen colours come back as new three-element arrays, but
 * the native colour is returned as passed.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.GodKiEnhancementRules;
import com.dramenix.noeabosses.V090Data;
import com.dragonminez.client.render.layer.DMZHairLayer;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.util.TransformationsHelper;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Resolves the final tail/base-fur tint: real SSJ4 fur wins; otherwise a
 * hair-tracking fusion/custom/GKE hair tint is authoritative; only untouched
 * forms retain their model's native colour.
 */
public final class SaiyanTailColorResolver {
    public static float[] resolve(AbstractClientPlayer player, float[] nativeColor) {
        // A player with no stats capability passes null stats, which the next overload turns into
        // the native colour.
        if (player == null) return nativeColor;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return resolve(player, stats, nativeColor);
    }

    public static float[] resolve(AbstractClientPlayer player, StatsData stats, float[] nativeColor) {
        if (player == null || stats == null || stats.getCharacter() == null) return nativeColor;
        DMZSkinLayer.Ssj4Overlay overlay = DMZSkinLayer.resolveSsj4Overlay(stats);
        float[] furColor = overlay != null ? overlay.color() : null;
        HairProjection projection = hairProjection(player, stats);
        float[] hairColor = projection.followsHair()
                ? DMZHairLayer.getPublishedHairBaseColor(player.m_19879_(), player.m_9236_().m_46467_())
                : null;
        return select(nativeColor, hairColor, furColor, projection.fallbackColor(), projection.followsHair());
    }

    public static float[] select(float[] nativeColor, float[] publishedHairColor,
                                 float[] ssj4FurColor, boolean followsHair) {
        // Without a fallback, a hair-following tail with no valid published colour keeps its
        // native colour.
        return select(nativeColor, publishedHairColor, ssj4FurColor, null, followsHair);
    }

    public static float[] select(float[] nativeColor, float[] publishedHairColor,
                                 float[] ssj4FurColor, float[] fallbackHairColor,
                                 boolean followsHair) {
        // Valid means non-null with at least three entries; copy keeps only the first three.
        // Example: no fur, followsHair true, and a published colour of length 2 is skipped, so the
        // fallback is used.
        if (valid(ssj4FurColor)) return copy(ssj4FurColor);
        if (followsHair && valid(publishedHairColor)) return copy(publishedHairColor);
        if (followsHair && valid(fallbackHairColor)) return copy(fallbackHairColor);
        return nativeColor;
    }

    /**
     * Later checks overwrite earlier fallbacks: active custom form or active form, then stack
     * form, then enhancement, then a form being charged. Once followsHair is true it is never set
     * back to false.
     */
    private static HairProjection hairProjection(AbstractClientPlayer player, StatsData stats) {
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        V090Data noea = V090ClientState.renderView(player.m_20148_());
        boolean followsHair = false;
        float[] fallback = null;

        CustomFormDesign activeCustom = CustomFormService.activeDesign(character, noea);
        // A custom design with hair style 4 falls through to the active-form check.
        if (activeCustom != null && activeCustom.hairStyle() != 4) {
            followsHair = true;
            fallback = CustomFormService.rgb(activeCustom.hairColor());
        } else if (character.hasActiveForm()) {
            float[] authored = authoredHair(character.getActiveFormData());
            if (authored != null) {
                followsHair = true;
                fallback = authored;
            }
        }

        if (character.hasActiveStackForm()) {
            float[] authored = authoredHair(character.getActiveStackFormData());
            if (authored != null) {
                followsHair = true;
                fallback = authored;
            }
            // The enhancement makes the tail follow the hair even when no enhancement colour is
            // found; then the earlier fallback stays.
            if (GodKiEnhancementRules.isEnhancementActive(stats)) {
                followsHair = true;
                float[] enhancement = enhancementHair(player, stats);
                if (enhancement != null) fallback = enhancement;
            }
        }

        // While charging, the form about to be reached decides the fallback, ahead of the active
        // one.
        if (stats.getStatus() != null && stats.getStatus().isActionCharging()) {
            ActionMode action = stats.getStatus().getSelectedAction();
            if (action == ActionMode.FORM) {
                CustomFormDesign selectedCustom = customDesign(
                        character.getSelectedFormGroup(), character.getSelectedForm(), noea);
                if (selectedCustom != null && selectedCustom.hairStyle() != 4) {
                    followsHair = true;
                    fallback = CustomFormService.rgb(selectedCustom.hairColor());
                } else {
                    float[] authored = authoredHair(TransformationsHelper.getNextAvailableForm(stats));
                    if (authored != null) {
                        followsHair = true;
                        fallback = authored;
                    }
                }
            } else if (action == ActionMode.STACK) {
                float[] authored = authoredHair(TransformationsHelper.getNextAvailableStackForm(stats));
                if (authored != null) {
                    followsHair = true;
                    fallback = authored;
                }
                // Selecting this stack group forces hair-following without changing the fallback.
                if ("godkienhancement".equalsIgnoreCase(character.getSelectedStackFormGroup()))
                    followsHair = true;
            }
        }
        return new HairProjection(followsHair, fallback);
    }

    private static CustomFormDesign customDesign(String group, String form, V090Data data) {
        // Only the created-forms group with stored data can match. Each form needs both its tier
        // and its created flag, and form 2 is checked first.
        if (!"createdforms".equalsIgnoreCase(group) || data == null) return null;
        if ("createdform2".equalsIgnoreCase(form) && data.customFormTier >= 2 && data.customForm2Created)
            return CustomFormDesign.from(data, 2);
        if ("createdform".equalsIgnoreCase(form) && data.customFormTier >= 1 && data.customFormCreated)
            return CustomFormDesign.from(data, 1);
        return null;
    }

    private static float[] authoredHair(FormConfig.FormData form) {
        return FusionFormHairColorPolicy.authoredRgb(form);
    }

    /**
     * The first matching visual wins, in the order listed.
     */
    private static float[] enhancementHair(AbstractClientPlayer player, StatsData stats) {
        if (DemonGodVisuals.tier(stats) > 0) return DemonGodVisuals.hair(stats);
        if (EnhanceMixVisuals.isActive(stats)) return EnhanceMixVisuals.hair(stats);
        if (LimitBreakerVisuals.isActive(stats)) return LimitBreakerVisuals.hair();
        if (LimitBreakerVisuals.isDaimaBlueActive(stats)) return LimitBreakerVisuals.daimaHair();
        if (AllRaceGodKiVisuals.isActive(player)) return AllRaceGodKiVisuals.hair(player, stats);
        return null;
    }

    private static boolean valid(float[] color) {
        return color != null && color.length >= 3;
    }

    private static float[] copy(float[] color) {
        return new float[]{color[0], color[1], color[2]};
    }

    private SaiyanTailColorResolver() {
    }

    private record HairProjection(boolean followsHair, float[] fallbackColor) { }
}
