/*
 * Declares the client-side Forge configuration for the mod's presentation features: space visuals,
 * the shoulder reticle, the dash camera, flight aura offsets, combat effects, fusion cinematics,
 * dodge presentation, the presentation preset and star glow. A single static initializer builds
 * every value into one ForgeConfigSpec, nesting entries under pushed sections or dotted paths.
 * Each constant is a live handle whose get() returns the loaded value. reticleArgb combines the
 * colour and opacity entries into one packed colour. The two private validators gate the string
 * entries.
 */
package com.dramenix.noeabosses;

import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Cannot be instantiated. All state lives in static handles that are assigned in declaration order
 * inside the static block, followed last by SPEC.
 */
public final class NoeaClientConfig {
    /**
     * Built only after every define call has run. Handles defined after build would not belong to
     * this spec.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.DoubleValue SPACE_FLARES;
    public static final ForgeConfigSpec.BooleanValue STAND_ON_NIMBUS;
    public static final ForgeConfigSpec.BooleanValue POD_CINEMATIC;
    /**
     * An internal one-shot flag that defaults to false. Nothing in this class reads or sets it.
     */
    public static final ForgeConfigSpec.BooleanValue POD_P_KEY_MIGRATED;
    public static final ForgeConfigSpec.DoubleValue DEAD_SPACE_FADE_WIDTH;
    public static final ForgeConfigSpec.DoubleValue DEAD_SPACE_FADE_SECONDS;
    public static final ForgeConfigSpec.DoubleValue STAR_GLOW;
    public static final ForgeConfigSpec.DoubleValue STAR_CORONA_SIZE;

    public static final ForgeConfigSpec.BooleanValue THIRD_PERSON_RETICLE;
    public static final ForgeConfigSpec.IntValue RETICLE_SIZE;
    public static final ForgeConfigSpec.IntValue RETICLE_GAP;
    public static final ForgeConfigSpec.IntValue RETICLE_THICKNESS;
    /**
     * A string rather than a number so users can write hex with or without '#'. Both reticleArgb
     * and validColor strip a leading '#'.
     */
    public static final ForgeConfigSpec.ConfigValue<String> RETICLE_COLOR;
    public static final ForgeConfigSpec.DoubleValue RETICLE_OPACITY;
    public static final ForgeConfigSpec.DoubleValue RETICLE_HORIZONTAL_OFFSET;
    public static final ForgeConfigSpec.DoubleValue RETICLE_VERTICAL_OFFSET;

    public static final ForgeConfigSpec.BooleanValue SUPER_DASH_CHASE_CAMERA;
    public static final ForgeConfigSpec.IntValue SUPER_DASH_CAMERA_CATCHUP_TICKS;
    public static final ForgeConfigSpec.DoubleValue SUPER_DASH_CAMERA_LAG_STRENGTH;

    public static final ForgeConfigSpec.DoubleValue NATIVE_AURA_LEVEL_RIGHT_ADJUSTMENT;
    public static final ForgeConfigSpec.DoubleValue NATIVE_AURA_LEVEL_UP_ADJUSTMENT;
    public static final ForgeConfigSpec.DoubleValue NATIVE_AURA_MID_CLIMB_RIGHT_ADJUSTMENT;
    public static final ForgeConfigSpec.DoubleValue NATIVE_AURA_MID_CLIMB_UP_ADJUSTMENT;
    public static final ForgeConfigSpec.DoubleValue NATIVE_AURA_CLIMB_RIGHT_ADJUSTMENT;
    public static final ForgeConfigSpec.DoubleValue NATIVE_AURA_CLIMB_UP_ADJUSTMENT;
    public static final ForgeConfigSpec.DoubleValue NATIVE_AURA_MID_DIVE_RIGHT_ADJUSTMENT;
    public static final ForgeConfigSpec.DoubleValue NATIVE_AURA_MID_DIVE_UP_ADJUSTMENT;
    public static final ForgeConfigSpec.DoubleValue NATIVE_AURA_DIVE_RIGHT_ADJUSTMENT;
    public static final ForgeConfigSpec.DoubleValue NATIVE_AURA_DIVE_UP_ADJUSTMENT;
    public static final ForgeConfigSpec.BooleanValue SEARCH_FLIGHT_AURA_ONLY_WHILE_CHARGING;

    public static final ForgeConfigSpec.BooleanValue CLOSE_COMBAT_EFFECTS_VISIBLE;
    public static final ForgeConfigSpec.DoubleValue CLOSE_COMBAT_EFFECT_DENSITY;
    public static final ForgeConfigSpec.DoubleValue CLOSE_COMBAT_FLASH_INTENSITY;
    public static final ForgeConfigSpec.DoubleValue CLOSE_COMBAT_CAMERA_SHAKE;
    public static final ForgeConfigSpec.DoubleValue CLOSE_COMBAT_CAMERA_ORBIT;
    public static final ForgeConfigSpec.BooleanValue CLOSE_COMBAT_MINIMAL_FEEDBACK;

    public static final ForgeConfigSpec.BooleanValue FUSION_CINEMATICS;
    public static final ForgeConfigSpec.BooleanValue FUSION_LETTERBOX;
    public static final ForgeConfigSpec.DoubleValue FUSION_CAMERA_STRENGTH;
    public static final ForgeConfigSpec.DoubleValue FUSION_FADE_INTENSITY;

    public static final ForgeConfigSpec.ConfigValue<String> DODGE_PRESENTATION_MODE;
    public static final ForgeConfigSpec.BooleanValue DODGE_SFX_ENABLED;

    public static final ForgeConfigSpec.BooleanValue APPLY_CREATOR_PRESENTATION_PRESET;

    static {
        // The builder is local, so the spec is fixed once the class initializes. Every push below
        // must be matched by a pop before build.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Dotted names like "space.lensFlareStrength" are split by Forge into nested TOML tables,
        // so this lands under [space] without a push.
        SPACE_FLARES = builder.comment("Shader-only space sun lens flare strength; 0 disables optical ghosts. Planets and terrain occlude the light.")
                .defineInRange("space.lensFlareStrength", 0.65D, 0.0D, 2.0D);
        POD_CINEMATIC = builder.comment("Follow space pods only during engaged autopilot. Toggle Pro Cam with P (rebindable).")
                .define("pod.cinematicCamera", true);
        POD_P_KEY_MIGRATED = builder
                .comment("Internal: migrate only the previous default F6 binding to P once; custom bindings are retained.")
                .define("pod.proCamKeyMigrated", false);
        STAND_ON_NIMBUS = builder.comment("Stand upright while riding either Nimbus cloud.")
                .define("nimbus.standingPose", true);
        // Values outside the range, such as 4.0 or 200.0, are out of spec, and Forge corrects them
        // to the default of 48.0 when the file loads.
        DEAD_SPACE_FADE_WIDTH = builder.comment("Distance beyond Y=400 or below Y=0 until celestial bodies disappear.")
                .defineInRange("deadSpace.fadeDistance", 48.0D, 8.0D, 160.0D);
        DEAD_SPACE_FADE_SECONDS = builder.comment("Time smoothing of the dead-space fade; prevents boundary flicker during flight.")
                .defineInRange("deadSpace.fadeResponseSeconds", 0.35D, 0.05D, 2.0D);
        // The comment given just before push attaches to the section itself. Entries until the
        // matching pop resolve as "thirdPersonReticle.enabled", "thirdPersonReticle.size" and so
        // on.
        builder.comment("Small shoulder-camera marker used by long-range Super Dash targeting.").push("thirdPersonReticle");
        THIRD_PERSON_RETICLE = builder.comment("Show the marker while DMZ's rear shoulder camera is active.")
                .define("enabled", true);
        RETICLE_SIZE = builder.comment("Length in GUI pixels of each arm.")
                .defineInRange("size", 3, 1, 12);
        RETICLE_GAP = builder.comment("Empty GUI pixels around the exact aim point.")
                .defineInRange("gap", 2, 0, 8);
        RETICLE_THICKNESS = builder.comment("Arm thickness in GUI pixels.")
                .defineInRange("thickness", 1, 1, 4);
        // The validator rejects any value that is not six hex digits after trimming and removing
        // '#'.
        RETICLE_COLOR = builder.comment("RGB hex colour, for example #FFFFFF or #70D9FF.")
                .define("color", "#FFFFFF", NoeaClientConfig::validColor);
        // The lower bound of 0.05 keeps the alpha byte computed in reticleArgb at least
        // round(12.75) = 13, never fully transparent.
        RETICLE_OPACITY = builder.comment("0.0 is invisible and 1.0 is fully opaque.")
                .defineInRange("opacity", 0.88D, 0.05D, 1.0D);
        RETICLE_HORIZONTAL_OFFSET = builder.comment("Horizontal distance from screen centre as a percentage of screen width.", "The direction mirrors automatically when DMZ swaps shoulders.")
                .defineInRange("horizontalOffsetPercent", 3.35D, 0.0D, 15.0D);
        // This is the only reticle range allowing negatives, because vertical direction is signed
        // while the horizontal offset is mirrored instead.
        RETICLE_VERTICAL_OFFSET = builder.comment("Vertical distance from screen centre as a percentage of screen height.", "Negative values move the marker up; positive values move it down.")
                .defineInRange("verticalOffsetPercent", 0.0D, -15.0D, 15.0D);
        builder.pop();
        builder.comment("Client-only cinematic rear-camera lag for server-approved Super Dash travel.").push("superDashCamera");
        SUPER_DASH_CHASE_CAMERA = builder.comment("Hold the rear camera at takeoff, then let it catch the player.")
                .define("enabled", true);
        // With the 4 to 40 range, catch-up lasts roughly 0.2 to 2 seconds at 20 ticks per second.
        SUPER_DASH_CAMERA_CATCHUP_TICKS = builder.comment("Ticks from takeoff until the rear camera fully catches up.", "20 ticks is approximately one second.")
                .defineInRange("catchupTicks", 20, 4, 40);
        SUPER_DASH_CAMERA_LAG_STRENGTH = builder.comment("0 disables positional lag; 1 uses the full takeoff anchor.")
                .defineInRange("lagStrength", 1.0D, 0.0D, 1.0D);
        builder.pop();

        // All ten offsets share the -1.0 to 1.0 range and default to 0.0, so untouched configs add
        // no adjustment. The section also holds the charging-only toggle.
        builder.comment("Fine client-only screen-space alignment for DMZ's native fast-flight aura.",
                        "Positive right values move the aura right; positive up values move it up.")
                .push("nativeFlightAura");
        NATIVE_AURA_LEVEL_RIGHT_ADJUSTMENT = builder.comment("Additional level-flight right adjustment.")
                .defineInRange("levelRightAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_LEVEL_UP_ADJUSTMENT = builder.comment("Additional level-flight up adjustment.")
                .defineInRange("levelUpAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_MID_CLIMB_RIGHT_ADJUSTMENT = builder.comment("Additional 45-degree climb right adjustment.")
                .defineInRange("midClimbRightAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_MID_CLIMB_UP_ADJUSTMENT = builder.comment("Additional 45-degree climb up adjustment.")
                .defineInRange("midClimbUpAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_CLIMB_RIGHT_ADJUSTMENT = builder.comment("Additional full-climb right adjustment.")
                .defineInRange("climbRightAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_CLIMB_UP_ADJUSTMENT = builder.comment("Additional full-climb up adjustment.")
                .defineInRange("climbUpAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_MID_DIVE_RIGHT_ADJUSTMENT = builder.comment("Additional 45-degree dive right adjustment.")
                .defineInRange("midDiveRightAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_MID_DIVE_UP_ADJUSTMENT = builder.comment("Additional 45-degree dive up adjustment.")
                .defineInRange("midDiveUpAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_DIVE_RIGHT_ADJUSTMENT = builder.comment("Additional full-dive right adjustment.")
                .defineInRange("diveRightAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_DIVE_UP_ADJUSTMENT = builder.comment("Additional full-dive up adjustment.")
                .defineInRange("diveUpAdjustment", 0.0D, -1.0D, 1.0D);
        SEARCH_FLIGHT_AURA_ONLY_WHILE_CHARGING = builder
                .comment("Only show the Search Flight aura/trail while Ki Charge is held for the speed boost.",
                        "Disable this to retain the continuous fast-flight aura behavior.")
                .define("onlyWhileCharging", true);
        builder.pop();

        // Each multiplier in this section is clamped to 0.0 to 1.0, where 0 turns the effect off
        // and 1 is the full strength.
        builder.comment("Client-only Close Range Combat presentation. Gameplay remains server-owned.")
                .push("closeRangeCombat");
        CLOSE_COMBAT_EFFECTS_VISIBLE = builder
                .comment("Show supplied punch, spark, dust, explosion and flash sprite sequences.")
                .define("effectsVisible", true);
        CLOSE_COMBAT_EFFECT_DENSITY = builder
                .comment("Chance/scale multiplier for combat particles. 0 hides particles; 1 is full density.")
                .defineInRange("effectDensity", 1.0D, 0.0D, 1.0D);
        CLOSE_COMBAT_FLASH_INTENSITY = builder
                .comment("Opacity and size multiplier for brief clash/finisher flashes.")
                .defineInRange("flashIntensity", 0.75D, 0.0D, 1.0D);
        CLOSE_COMBAT_CAMERA_SHAKE = builder.comment("Restrained hit shake strength. Set to 0 to disable.")
                .defineInRange("cameraShake", 0.20D, 0.0D, 1.0D);
        CLOSE_COMBAT_CAMERA_ORBIT = builder
                .comment("Exchange camera yaw/orbit strength. Set to 0 to disable.")
                .defineInRange("exchangeCameraOrbitStrength", 0.35D, 0.0D, 1.0D);
        CLOSE_COMBAT_MINIMAL_FEEDBACK = builder
                .comment("Show a small central hit marker when sprite effects are hidden.")
                .define("minimalFeedbackWhenEffectsHidden", true);
        builder.pop();

        builder.comment("Client-only staged presentation for validated ordinary Dance and Potara Fusion.",
                        "Disabling this keeps the server-owned Fusion and the ordinary nearby-player fallback.")
                .push("fusionCinematics");
        FUSION_CINEMATICS = builder.comment("Show staged actors and participant camera presentation.")
                .define("enabled", true);
        FUSION_LETTERBOX = builder.comment("Show comfortable cinematic bars for participants.")
                .define("letterbox", true);
        FUSION_CAMERA_STRENGTH = builder
                .comment("0 keeps the ordinary camera; 1 uses the complete bounded scene camera.")
                .defineInRange("cameraMotionStrength", 1.0D, 0.0D, 1.0D);
        FUSION_FADE_INTENSITY = builder
                .comment("Black transition strength. Set to 0 for reduced visual effects.")
                .defineInRange("fadeIntensity", 1.0D, 0.0D, 1.0D);
        builder.pop();

        builder.comment("Client-only presentation for an existing server-approved Ultra Instinct dodge.",
                        "This never changes dodge chance, stamina, timing or invulnerability.")
                .push("ultraInstinctDodge");
        // Accepted values are matched case-insensitively and after trimming, but the stored string
        // is not normalized here, so " Full " is valid and is read back as written.
        DODGE_PRESENTATION_MODE = builder
                .comment("Presentation mode: full, reduced, or off.")
                .define("presentationMode", "full", NoeaClientConfig::validDodgeMode);
        DODGE_SFX_ENABLED = builder
                .comment("Play the supplied ordered Ultra Instinct dodge sounds.",
                        "Uses Minecraft's Players volume slider; /noea dodge_sound can also disable it per player.")
                .define("soundEnabled", true);
        builder.pop();

        // These three strings are emitted as separate comment lines above the section.
        builder.comment("One-time NovaQuill presentation preset for fresh/default client settings.",
                        "Only untouched Minecraft FOV/GUI scale and DMZ camera/HUD defaults are changed.",
                        "Existing customized values always win.")
                .push("creatorPresentationPreset");
        APPLY_CREATOR_PRESENTATION_PRESET = builder
                .comment("Apply the creator camera/HUD preset once on this client.")
                .define("enabled", true);
        builder.pop();

        // Pushed without a section comment. Any entries placed after this pop and before build
        // would be top-level.
        builder.push("celestial");
        STAR_GLOW = builder.comment("Star corona brightness; 0 disables the glow. No shader pack required.")
                .defineInRange("starGlow", 1.0D, 0.0D, 3.0D);
        STAR_CORONA_SIZE = builder.comment("Outer corona radius relative to the visible star surface.")
                .defineInRange("starCoronaRadius", 2.8D, 1.2D, 4.0D);
        builder.pop();
        // Freezes the definitions. SPEC is the object passed to Forge's config registration.
        SPEC = builder.build();
    }

    private NoeaClientConfig() {
    }

    /**
     * Returns alpha in the top byte and RGB below it. For example, "#70D9FF" at opacity 0.88 gives
     * alpha round(224.4) = 224 = 0xE0 and the result 0xE070D9FF, which is negative as a Java int
     * because the high bit is set.
     */
    public static int reticleArgb() {
        String value = RETICLE_COLOR.get().trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        int rgb;
        try {
            // The 0xFFFFFF mask keeps only the low 24 bits, so a longer hex string cannot disturb
            // the alpha byte.
            rgb = Integer.parseInt(value, 16) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            // Unparseable text falls back to opaque-channel white, while alpha still comes from
            // the opacity setting.
            rgb = 0xFFFFFF;
        }
        int alpha = (int) Math.round(RETICLE_OPACITY.get() * 255.0D);
        return (alpha << 24) | rgb;
    }

    /**
     * Requires exactly six hex digits, so "#FFF" and the eight-digit "#FFFFFFFF" are rejected.
     * Non-string values are also rejected.
     */
    private static boolean validColor(Object candidate) {
        if (!(candidate instanceof String value)) return false;
        String clean = value.trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        return clean.matches("[0-9a-fA-F]{6}");
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the system locale, so "OFF" becomes "off" in
     * every locale.
     */
    private static boolean validDodgeMode(Object candidate) {
        return candidate instanceof String value &&
                switch (value.trim().toLowerCase(Locale.ROOT)) {
                    case "full", "reduced", "off" -> true;
                    default -> false;
                };
    }
}
