/*
 * Client helpers that decide whether a player renders as a five-way ultra fusion, and that supply
 * its model scale, body texture, tints and outline colours. The per-player methods read synced
 * fusion data through V090ClientState.renderView and funnel into active(V090Data), which needs
 * fusionRecovery, ultraFusionAppearance and the five_way type. Colours are packed 0xRRGGBB ints
 * converted to 0..1 floats and back. A zero tint means unset and falls back to a default.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.V090Data;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class UltraFusionVisuals {
    /**
     * defaultBodyTint returns this array itself, so each caller that gets white shares this one
     * instance.
     */
    private static final float[] WHITE = {1.0F, 1.0F, 1.0F};
    /**
     * Returned by worldModelFit only while active; otherwise the scale is 1.0.
     */
    public static final float WORLD_MODEL_FIT = 1.20F;

    private UltraFusionVisuals() {}

    public static boolean active(AbstractClientPlayer player) {
        return active(state(player));
    }

    public static boolean active(V090Data data) {
        return data != null && data.fusionRecovery
                && data.ultraFusionAppearance
                && "five_way".equals(data.activeFusionType);
    }

    public static float worldModelFit(AbstractClientPlayer player) {
        return worldModelFit(state(player));
    }

    public static float worldModelFit(V090Data data) {
        return active(data) ? WORLD_MODEL_FIT : 1.0F;
    }

    public static V090Data state(AbstractClientPlayer player) {
        return V090ClientState.renderView(player.m_20148_());
    }

    public static boolean ownsAuthoredTail(AbstractClientPlayer player) {
        V090Data data = state(player);
        return active(data);
    }

    /** True only for the untransformed fusion body. */
    public static boolean needsBaseOutfitLift(AbstractClientPlayer player) {
        if (!active(player)) return false;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        var character = stats == null ? null : stats.getCharacter();
        // Missing stats or character count as untransformed. Otherwise it is true only when
        // neither a form nor a stack form is active, because ! binds tighter than &&.
        return character == null || !character.hasActiveForm() && !character.hasActiveStackForm();
    }

    /**
     * Resolves hair, secondary hair and tail colours, letting an active form's hair colour
     * take precedence over the synchronized tints.
     */
    public static UltraFusionFormColorPolicy.Colors authoredFormColors(AbstractClientPlayer player,
            V090Data data) {
        // Zero means unset: hair defaults to white, and secondary and tail default to the resolved
        // hair. Example: hair 0, secondary 0x112233, tail 0 gives white, 0x112233, white.
        int hair = data.ultraHairTint == 0 ? 0xFFFFFF : data.ultraHairTint;
        int secondary = data.ultraHairSecondaryTint == 0 ? hair : data.ultraHairSecondaryTint;
        int tail = data.ultraTailTint == 0 ? hair : data.ultraTailTint;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        var character = stats == null ? null : stats.getCharacter();
        // Colours captured by UltraVisualRaceScope.install before the race swap take priority;
        // both are null when no scope is open.
        Integer activeForm = UltraVisualRaceScope.activeFormHairColor();
        Integer activeStackForm = UltraVisualRaceScope.stackFormHairColor();
        // Fall back to the character's own forms when the race scope supplies no colour.
        if (activeForm == null && character != null && character.hasActiveForm()) {
            activeForm = formHairColor(character.getActiveFormData());
        }
        if (activeStackForm == null && character != null && character.hasActiveStackForm()) {
            activeStackForm = formHairColor(character.getActiveStackFormData());
        }
        return UltraFusionFormColorPolicy.resolve(
                hair, secondary, tail, activeForm, activeStackForm);
    }

    static Integer formHairColor(FormConfig.FormData form) {
        // Boolean.TRUE.equals treats a null override flag the same as false.
        if (form == null || !Boolean.TRUE.equals(form.hasHairColorOverride())) return null;
        float[] color = form.getRgbHairColor();
        if (color == null || color.length < 3) return null;
        // Example: {1.0, 0.5, 0.0} gives channels 255, 128 (127.5 rounds up) and 0, which packs to
        // 0xFF8000.
        return channel(color[0]) << 16 | channel(color[1]) << 8 | channel(color[2]);
    }

    public static boolean neutralCommandPreset(V090Data data) {
        return active(data) && "noeabosses:ultra/default_test"
                .equals(data.activeFusionRecipe);
    }

    private static int channel(float value) {
        // Clamps out-of-range input, so 1.2 maps to 255 and -0.1 maps to 0.
        return Math.max(0, Math.min(255, Math.round(value * 255.0F)));
    }

    public static ResourceLocation defaultBodyTexture(AbstractClientPlayer player,
            StatsData stats) {
        // When not active or without a character, the texture the player object itself supplies is
        // used unchanged.
        if (!active(player) || stats == null || stats.getCharacter() == null) {
            return player.m_108560_();
        }
        // Any gender other than female, compared case-insensitively, including null, selects the
        // male body.
        String gender = "female".equalsIgnoreCase(stats.getCharacter().getGender())
                ? "female" : "male";
        return ResourceLocation.fromNamespaceAndPath("dragonminez",
                "textures/entity/races/humansaiyan/bodytype_" + gender + "_1.png");
    }

    public static float[] defaultBodyTint(AbstractClientPlayer player, StatsData stats) {
        if (!active(player) || stats == null || stats.getCharacter() == null) return WHITE;
        float[] body = stats.getCharacter().getRgbBodyColor();
        // A missing or short colour array falls back to white instead of indexing past its end.
        return body == null || body.length < 3 ? WHITE : body;
    }

    public static float[] outline(V090Data data) {
        // Zero tints fall back to 0x29D8FF and 0xFF3FB4. For example, 0x29D8FF becomes about
        // 0.161, 0.847 and 1.0.
        int primary = data.ultraAuraPrimaryTint == 0 ? 0x29D8FF : data.ultraAuraPrimaryTint;
        int secondary = data.ultraAuraSecondaryTint == 0 ? 0xFF3FB4 : data.ultraAuraSecondaryTint;
        // Layout: primary r, g, b, then secondary r, g, b, then the constant 3.65 as the seventh
        // element.
        return new float[]{
                red(primary), green(primary), blue(primary),
                red(secondary), green(secondary), blue(secondary),
                3.65F
        };
    }

    public static float[] rgb(int color) {
        return new float[]{red(color), green(color), blue(color)};
    }

    /**
     * The unsigned shift and the 0xFF mask drop any bits above the colour byte, so an alpha byte
     * or sign bit is ignored.
     */
    private static float red(int color) { return ((color >>> 16) & 0xFF) / 255.0F; }
    private static float green(int color) { return ((color >>> 8) & 0xFF) / 255.0F; }
    private static float blue(int color) { return (color & 0xFF) / 255.0F; }
}
