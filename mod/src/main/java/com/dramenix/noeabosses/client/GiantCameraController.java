/*
 * Runs at the end of every client tick and drives the giant third-person camera. It first
 * refreshes the local player's dimensions and resets the DMZ camera buffer when the player's form,
 * model scaling or physical scale changes. It then decides whether the player counts as giant and,
 * if so, rewrites the over-shoulder offsets in the user config to an enlarged profile. The user's
 * own offsets are saved on the first switch and written back when the player is no longer giant.
 * All of this state lives in static fields, so there is one profile for the whole client.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormService;
import com.dragonminez.client.render.firstperson.dto.DMZCameraBuffer;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class GiantCameraController {
    /**
     * Offsets used at a scale of 2; larger scales multiply all three by the same factor in
     * applyGiantProfile.
     */
    private static final float BASE_GIANT_BACK = 6.0F;
    private static final float BASE_GIANT_UP = 0.14F;
    private static final float BASE_GIANT_SIDE = 3.0F;

    /**
     * True from the first applyGiantProfile until restoreNormalProfile; while it is set, the saved
     * fields hold the user's offsets from before the switch.
     */
    private static boolean giantProfileApplied;
    private static float savedBack;
    private static float savedUp;
    private static float savedSide;
    /**
     * Scale last written into the config, or 0 when no giant profile is applied; used to skip
     * rewriting the config for an unchanged scale.
     */
    private static float appliedScale;

    // Last synchronized player, form, model scaling and scale. When any of them
    // changes, the local player's dimensions are refreshed and the DMZ camera
    // buffer is reset.
    private static float synchronizedScale = Float.NaN;
    /**
     * Compared by reference, so a new LocalPlayer instance counts as a shape change even if its
     * form is the same.
     */
    private static LocalPlayer synchronizedPlayer;
    private static String synchronizedForm = "";
    private static Float[] synchronizedModel = new Float[0];

    private GiantCameraController() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts only on the END phase, so the work runs once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        try {
            Minecraft client = Minecraft.m_91087_();
            LocalPlayer player = client.f_91074_;
            // Without a player or level, restoreNormalProfile also clears synchronizedScale, so
            // the first tick in the next session always refreshes dimensions.
            if (player == null || client.f_91073_ == null) {
                restoreNormalProfile();
                return;
            }

            float physicalScale = EvilEyeClientRender.scale(player);
            // Dimensions are synchronized before the profile decision, so both use this tick's
            // form and scale.
            synchronizeLocalDimensions(player, physicalScale);

            float profileScale = giantScale(player);
            // Only a scale strictly above 1 applies the profile; 1 or less restores the user's
            // offsets.
            if (profileScale > 1.0F) applyGiantProfile(profileScale);
            else restoreNormalProfile();
        } catch (Throwable ignored) {
            // Errors are swallowed so a failure here never interrupts the client tick.
        }
    }

    /**
     * Builds a snapshot of player, form key and model scaling, and compares it with the previous
     * tick's snapshot; it returns early, leaving the snapshot untouched, when the player has no
     * stats data.
     */
    private static void synchronizeLocalDimensions(LocalPlayer player, float physicalScale) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return;

        com.dragonminez.common.stats.character.Character ch = data.getCharacter();
        // The form key joins group and form with a colon, so a change in either one counts as a
        // change.
        String form = ch.getActiveFormGroup() + ':' + ch.getActiveForm();
        Float[] model = ch.getResolvedModelScaling();
        boolean shapeChanged =
                synchronizedPlayer != player
                        || !form.equals(synchronizedForm)
                        || !Arrays.equals(model, synchronizedModel);
        boolean scaleChanged =
                !Float.isFinite(synchronizedScale)
                        || Math.abs(synchronizedScale - physicalScale) > 0.001F;

        if (shapeChanged || scaleChanged) {
            player.m_6210_();
            DMZCameraBuffer.reset();
        }

        synchronizedPlayer = player;
        synchronizedForm = form;
        // A copy is stored, so next tick's comparison is against this tick's values even if the
        // returned array is later changed in place.
        synchronizedModel = model.clone();
        synchronizedScale = physicalScale;
    }

    /**
     * Returns the Evil Eye scale when it is above 1, otherwise 2.0 for a giant form, otherwise
     * 1.0; a missing stats record, no active form or missing form data all give 1.0.
     */
    private static float giantScale(LocalPlayer player) {
        // An active Evil Eye counts as a giant-camera state on its own.
        float eyeScale = EvilEyeClientRender.scale(player);
        if (eyeScale > 1.0F) return eyeScale;

        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return 1.0F;

        com.dragonminez.common.stats.character.Character ch = data.getCharacter();
        if (!ch.hasActiveForm()) return 1.0F;
        FormConfig.FormData form = ch.getActiveFormData();
        if (form == null) return 1.0F;

        // An active custom form counts as giant when the second entry of its resolved model
        // scaling is at least 2.0.
        if (CustomFormService.isActive(ch) && ch.getResolvedModelScaling()[1] >= 2.0F) return 2.0F;

        // Identify giant forms by a marker in the form combo, name, custom model,
        // active form group or active form id.
        if (containsGiantMarker(form.getFormCombo())
                || containsGiantMarker(form.getName())
                || containsGiantMarker(form.getCustomModel())) {
            return 2.0F;
        }
        if (containsGiantMarker(ch.getActiveFormGroup()) || containsGiantMarker(ch.getActiveForm())) {
            return 2.0F;
        }
        return 1.0F;
    }

    /**
     * Matches case-insensitively on substrings, so "Great_Ape_Form" matches through "great_ape";
     * null or blank values never match.
     */
    private static boolean containsGiantMarker(String value) {
        if (value == null || value.isBlank()) return false;
        String normal = value.toLowerCase(Locale.ROOT);
        return normal.contains("giant")
                || normal.contains("oozaru")
                || normal.contains("greatape")
                || normal.contains("great_ape");
    }

    private static void applyGiantProfile(float scale) {
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        if (cfg == null) return;

        // Offsets are saved only on the first application; saving again while the profile is
        // applied would store the giant offsets as the user's.
        if (!giantProfileApplied) {
            savedBack = safeValue(cfg.getOverShoulderBack(), 3.01F);
            savedUp = safeValue(cfg.getOverShoulderUp(), 0.01F);
            savedSide = safeValue(cfg.getOverShoulderSide(), 1.74F);
        } else if (Math.abs(appliedScale - scale) < 0.001F) {
            return;
        }

        // A 2x scale yields a factor of 1.0; larger scales grow the offsets, but
        // never below that baseline.
        float relative = Math.max(1.0F, scale * 0.5F);
        // For example, scale 4 gives relative 2.0, so back 12.0, up 0.28 and side 6.0.
        cfg.setOverShoulderBack(BASE_GIANT_BACK * relative);
        cfg.setOverShoulderUp(BASE_GIANT_UP * relative);
        cfg.setOverShoulderSide(BASE_GIANT_SIDE * relative);

        giantProfileApplied = true;
        appliedScale = scale;
    }

    /**
     * Writes the saved offsets back only if a giant profile is applied, then clears the applied
     * flag and scale.
     */
    private static void restoreNormalProfile() {
        if (!giantProfileApplied) {
            // With no profile applied, it only clears synchronizedScale, and only when there is no
            // local player.
            if (Minecraft.m_91087_().f_91074_ == null) synchronizedScale = Float.NaN;
            return;
        }
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        if (cfg != null) {
            cfg.setOverShoulderBack(savedBack);
            cfg.setOverShoulderUp(savedUp);
            cfg.setOverShoulderSide(savedSide);
        }
        giantProfileApplied = false;
        appliedScale = 0.0F;
    }

    /**
     * Substitutes the fallback for a null, NaN or infinite config value, so a bad setting is never
     * saved and later restored.
     */
    private static float safeValue(Float value, float fallback) {
        return value == null || !Float.isFinite(value) ? fallback : value;
    }
}
