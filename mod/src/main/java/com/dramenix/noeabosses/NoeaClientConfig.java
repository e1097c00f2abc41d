/*
 * Declares every client-side presentation option in one ForgeConfigSpec, built once in the static
 * initializer and exposed through public handles that rendering and input code can read at
 * runtime. The builder's push and pop calls group options into sections, so a key defined after
 * push("thirdPersonReticle") is stored as thirdPersonReticle.size, while dotted names such as
 * combat.comboGauge create the same nesting inline. Two string options are checked by private
 * validators, and reticleArgb turns the stored colour and opacity into one packed int for drawing.
 */
package com.dramenix.noeabosses;

import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;

/** Client-only presentation settings that must not affect authoritative gameplay. */
public final class NoeaClientConfig {
    /**
     * Assigned last in the static block, after every option below has been defined on the same
     * builder.
     */
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue COMBO_GAUGE;
    public static final ForgeConfigSpec.DoubleValue SPACE_FLARES;
    public static final ForgeConfigSpec.BooleanValue STAND_ON_NIMBUS;
    public static final ForgeConfigSpec.BooleanValue POD_CINEMATIC;
    /**
     * Default false; unlike the other options it holds state rather than a preference, recording
     * per its description that a one-time key rebinding has already run.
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
     * Kept as a raw string rather than a number so the file can hold a readable hex value;
     * validColor guards what is stored and reticleArgb converts it.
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
    /**
     * Plain string option limited to full, reduced or off by validDodgeMode, which trims and
     * ignores case, so a stored value such as " Reduced" passes and readers must normalise it the
     * same way before comparing.
     */
    public static final ForgeConfigSpec.ConfigValue<String> DODGE_PRESENTATION_MODE;
    public static final ForgeConfigSpec.BooleanValue DODGE_SFX_ENABLED;
    public static final ForgeConfigSpec.BooleanValue APPLY_CREATOR_PRESENTATION_PRESET;
    /**
     * Defined at the top-level key visuals.divineMasterAppearance, outside every pushed section,
     * with AUTO as the default.
     */
    public static final ForgeConfigSpec.EnumValue<DivineMasterAppearance> DIVINE_MASTER_APPEARANCE;

    public enum DivineMasterAppearance {
        AUTO,
        NOEA,
        SHARED_RESOURCES
    }

    static {
        // One builder carries all sections; the order of define, push and pop calls below is the
        // layout of the spec, and every push must be matched by a pop before the next section
        // starts.
        ForgeConfigSpec.Builder client = new ForgeConfigSpec.Builder();
        // The dotted name places this key in a combat section without a push, so it needs no
        // matching pop.
        COMBO_GAUGE = client
            .comment("Show the server-confirmed five-contact combo gauge while experimental combat is active. Independent of guide text.")
            .define("combat.comboGauge", true);
        // Range 0.0 to 2.0 with default 0.65; per its text, 0 turns the flare off.
        SPACE_FLARES = client
            .comment("Shader-only space sun lens flare strength; 0 disables optical ghosts. Planets and terrain occlude the light.")
            .defineInRange("space.lensFlareStrength", 0.65D, 0.0D, 2.0D);
        POD_CINEMATIC = client.comment("Follow space pods only during engaged autopilot. Toggle Pro Cam with P (rebindable).")
            .define("pod.cinematicCamera", true);
        POD_P_KEY_MIGRATED = client.comment(
                "Internal: migrate only the previous default F6 binding to P once; custom bindings are retained.")
            .define("pod.proCamKeyMigrated", false);
        STAND_ON_NIMBUS = client.comment("Stand upright while riding either Nimbus cloud.").define("nimbus.standingPose", true);
        // Range 8 to 160 with default 48; it and the smoothing time below share the deadSpace
        // section through their dotted names.
        DEAD_SPACE_FADE_WIDTH = client
            .comment("Distance beyond Y=400 or below Y=0 until celestial bodies disappear.")
            .defineInRange("deadSpace.fadeDistance", 48.0D, 8.0D, 160.0D);
        DEAD_SPACE_FADE_SECONDS = client
            .comment("Time smoothing of the dead-space fade; prevents boundary flicker during flight.")
            .defineInRange("deadSpace.fadeResponseSeconds", 0.35D, 0.05D, 2.0D);
        // Opens the thirdPersonReticle section; the comment given before push becomes the
        // section's own comment, and every define until the matching pop gets this prefix.
        client.comment("Small shoulder-camera marker used by long-range Super Dash targeting.").push("thirdPersonReticle");
        THIRD_PERSON_RETICLE = client.comment("Show the marker while DMZ's rear shoulder camera is active.").define("enabled", true);
        // Size, gap and thickness are integer GUI pixel counts; with defaults 3, 2 and 1 each arm
        // is 3 pixels long, 1 pixel thick and starts 2 pixels from the aim point.
        RETICLE_SIZE = client.comment("Length in GUI pixels of each arm.").defineInRange("size", 3, 1, 12);
        RETICLE_GAP = client.comment("Empty GUI pixels around the exact aim point.").defineInRange("gap", 2, 0, 8);
        RETICLE_THICKNESS = client.comment("Arm thickness in GUI pixels.").defineInRange("thickness", 1, 1, 4);
        // The third argument is the validator; only six hex digits, optionally after a single #,
        // pass.
        RETICLE_COLOR = client
            .comment("RGB hex colour, for example #FFFFFF or #70D9FF.")
            .define("color", "#FFFFFF", NoeaClientConfig::validColor);
        // The minimum of 0.05 keeps the marker from being fully transparent; reticleArgb maps this
        // range to alpha 13 to 255.
        RETICLE_OPACITY = client.comment("0.0 is invisible and 1.0 is fully opaque.").defineInRange("opacity", 0.88D, 0.05D, 1.0D);
        // Percent of width, 0 to 15, default 3.35; only a magnitude is stored, since its text says
        // the side follows the active shoulder.
        RETICLE_HORIZONTAL_OFFSET = client
            .comment("Horizontal distance from screen centre as a percentage of screen width.",
                "The direction mirrors automatically when DMZ swaps shoulders.")
            .defineInRange("horizontalOffsetPercent", 3.35D, 0.0D, 15.0D);
        // Unlike the horizontal offset this one is signed, with range -15 to 15 and default 0.
        RETICLE_VERTICAL_OFFSET = client
            .comment("Vertical distance from screen centre as a percentage of screen height.",
                "Negative values move the marker up; positive values move it down.")
            .defineInRange("verticalOffsetPercent", 0.0D, -15.0D, 15.0D);
        // Closes thirdPersonReticle; without it the next push would nest superDashCamera inside
        // the reticle section.
        client.pop();
        // Its enabled key does not clash with thirdPersonReticle.enabled because each lives under
        // its own section path.
        client.comment("Client-only cinematic rear-camera lag for server-approved Super Dash travel.").push("superDashCamera");
        SUPER_DASH_CHASE_CAMERA = client
            .comment("Hold the rear camera at takeoff, then let it catch the player.")
            .define("enabled", true);
        // Whole ticks from 4 to 40, default 20.
        SUPER_DASH_CAMERA_CATCHUP_TICKS = client
            .comment("Ticks from takeoff until the rear camera fully catches up.", "20 ticks is approximately one second.")
            .defineInRange("catchupTicks", 20, 4, 40);
        // Fraction from 0 to 1, default 1; by its text, values in between scale how much of the
        // takeoff anchor is applied.
        SUPER_DASH_CAMERA_LAG_STRENGTH = client
            .comment("0 disables positional lag; 1 uses the full takeoff anchor.")
            .defineInRange("lagStrength", 1.0D, 0.0D, 1.0D);
        client.pop();
        // Ten adjustment values follow, right and up for each of five flight pitches, each limited
        // to -1.0 to 1.0 and defaulting to 0, so untouched settings add no offset.
        client.comment(
                "Fine client-only screen-space alignment for DMZ's native fast-flight aura.",
                "Positive right values move the aura right; positive up values move it up.")
            .push("nativeFlightAura");
        NATIVE_AURA_LEVEL_RIGHT_ADJUSTMENT = client
            .comment("Additional level-flight right adjustment.")
            .defineInRange("levelRightAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_LEVEL_UP_ADJUSTMENT = client
            .comment("Additional level-flight up adjustment.")
            .defineInRange("levelUpAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_MID_CLIMB_RIGHT_ADJUSTMENT = client
            .comment("Additional 45-degree climb right adjustment.")
            .defineInRange("midClimbRightAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_MID_CLIMB_UP_ADJUSTMENT = client
            .comment("Additional 45-degree climb up adjustment.")
            .defineInRange("midClimbUpAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_CLIMB_RIGHT_ADJUSTMENT = client
            .comment("Additional full-climb right adjustment.")
            .defineInRange("climbRightAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_CLIMB_UP_ADJUSTMENT = client
            .comment("Additional full-climb up adjustment.")
            .defineInRange("climbUpAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_MID_DIVE_RIGHT_ADJUSTMENT = client
            .comment("Additional 45-degree dive right adjustment.")
            .defineInRange("midDiveRightAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_MID_DIVE_UP_ADJUSTMENT = client
            .comment("Additional 45-degree dive up adjustment.")
            .defineInRange("midDiveUpAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_DIVE_RIGHT_ADJUSTMENT = client
            .comment("Additional full-dive right adjustment.")
            .defineInRange("diveRightAdjustment", 0.0D, -1.0D, 1.0D);
        NATIVE_AURA_DIVE_UP_ADJUSTMENT = client
            .comment("Additional full-dive up adjustment.")
            .defineInRange("diveUpAdjustment", 0.0D, -1.0D, 1.0D);
        // Defined before the pop, so this key sits at nativeFlightAura.onlyWhileCharging despite
        // its Search Flight wording.
        SEARCH_FLIGHT_AURA_ONLY_WHILE_CHARGING = client
            .comment(
                "Only show the Search Flight aura/trail while Ki Charge is held for the speed boost.",
                "Disable this to retain the continuous fast-flight aura behavior.")
            .define("onlyWhileCharging", true);
        client.pop();
        // Every option in this section is a toggle or a 0-to-1 multiplier; camera shake defaults
        // to 0.2 and orbit strength to 0.35.
        client.comment("Client-only Close Range Combat presentation. Gameplay remains server-owned.").push("closeRangeCombat");
        CLOSE_COMBAT_EFFECTS_VISIBLE = client.comment("Show supplied punch, spark, dust, explosion and flash sprite sequences.")
            .define("effectsVisible", true);
        CLOSE_COMBAT_EFFECT_DENSITY = client.comment("Chance/scale multiplier for combat particles. 0 hides particles; 1 is full density.")
            .defineInRange("effectDensity", 1.0D, 0.0D, 1.0D);
        CLOSE_COMBAT_FLASH_INTENSITY = client.comment("Opacity and size multiplier for brief clash/finisher flashes.")
            .defineInRange("flashIntensity", 0.75D, 0.0D, 1.0D);
        CLOSE_COMBAT_CAMERA_SHAKE = client.comment("Restrained hit shake strength. Set to 0 to disable.")
            .defineInRange("cameraShake", 0.2D, 0.0D, 1.0D);
        CLOSE_COMBAT_CAMERA_ORBIT = client.comment("Exchange camera yaw/orbit strength. Set to 0 to disable.")
            .defineInRange("exchangeCameraOrbitStrength", 0.35D, 0.0D, 1.0D);
        CLOSE_COMBAT_MINIMAL_FEEDBACK = client.comment("Show a small central hit marker when sprite effects are hidden.")
            .define("minimalFeedbackWhenEffectsHidden", true);
        client.pop();
        // Camera strength and fade intensity in this section are 0-to-1 multipliers that default
        // to 1, the full effect.
        client.comment(
            "Client-only staged presentation for validated ordinary Dance and Potara Fusion.",
            "Disabling this keeps the server-owned Fusion and the ordinary nearby-player fallback.")
            .push("fusionCinematics");
        FUSION_CINEMATICS = client.comment("Show staged actors and participant camera presentation.").define("enabled", true);
        FUSION_LETTERBOX = client.comment("Show comfortable cinematic bars for participants.").define("letterbox", true);
        FUSION_CAMERA_STRENGTH = client.comment("0 keeps the ordinary camera; 1 uses the complete bounded scene camera.")
            .defineInRange("cameraMotionStrength", 1.0D, 0.0D, 1.0D);
        FUSION_FADE_INTENSITY = client.comment("Black transition strength. Set to 0 for reduced visual effects.")
            .defineInRange("fadeIntensity", 1.0D, 0.0D, 1.0D);
        client.pop();
        client.comment(
            "Client-only presentation for an existing server-approved Ultra Instinct dodge.",
            "This never changes dodge chance, stamina, timing or invulnerability.")
            .push("ultraInstinctDodge");
        // validDodgeMode is the validator; the default is "full".
        DODGE_PRESENTATION_MODE = client.comment("Presentation mode: full, reduced, or off.")
            .define("presentationMode", "full", NoeaClientConfig::validDodgeMode);
        DODGE_SFX_ENABLED = client.comment("Play the supplied ordered Ultra Instinct dodge sounds.",
                "Uses Minecraft's Players volume slider; /noea dodge_sound can also disable it per player.")
            .define("soundEnabled", true);
        client.pop();
        // The enabled flag defaults to true; the section text limits the preset to values the user
        // has not changed.
        client.comment(
            "One-time Maplewick presentation preset for fresh/default client settings.",
            "Only untouched Minecraft FOV/GUI scale and DMZ camera/HUD defaults are changed.",
            "Existing customized values always win.")
            .push("creatorPresentationPreset");
        APPLY_CREATOR_PRESENTATION_PRESET = client.comment("Apply the creator camera/HUD preset once on this client.")
            .define("enabled", true);
        client.pop();
        // Pushed without a section comment, unlike the other sections; the two star options live
        // under celestial.
        client.push("celestial");
        STAR_GLOW = client.comment("Star corona brightness; 0 disables the glow. No shader pack required.")
                .defineInRange("starGlow", 1.0D, 0.0D, 3.0D);
        // Radius from 1.2 to 4.0 times the star surface, default 2.8, so the corona always extends
        // past the star.
        STAR_CORONA_SIZE = client.comment("Outer corona radius relative to the visible star surface.")
                .defineInRange("starCoronaRadius", 2.8D, 1.2D, 4.0D);
        client.pop();
        // Placed after the last pop so its dotted key lands at top level as
        // visuals.divineMasterAppearance.
        DIVINE_MASTER_APPEARANCE = client.comment(
                "Choose the appearance of the shared DragonMineZ Beerus and Whis masters.",
                "AUTO uses Noea art outside Sparking dimensions. In Sparking dimensions it prefers a matching shared model and skin.",
                "NOEA always chooses Noea art. SHARED_RESOURCES prefers a matching shared model and skin in all dimensions.",
                "Both choices fall back to Noea when a complete shared appearance cannot be loaded.")
                .defineEnum("visuals.divineMasterAppearance", DivineMasterAppearance.AUTO);
        // build runs only after every static final handle above has been assigned, which Java
        // requires before the class finishes initialising.
        SPEC = client.build();
    }

    /**
     * No instances; all access is through the static handles and helpers.
     */
    private NoeaClientConfig() {
    }

    /** Returns the configured reticle colour with its opacity in ARGB form. */
    public static int reticleArgb() {
        // Trims first so a stored value with surrounding spaces, which validColor also accepts,
        // parses the same way.
        String value = RETICLE_COLOR.get().trim();
        // Strips one leading #, matching the rule in validColor.
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        int rgb;
        try {
            // Parses the hex digits and keeps only the low 24 bits; "#70D9FF" gives 0x70D9FF.
            rgb = Integer.parseInt(value, 16) & 0x00FF_FFFF;
        } catch (NumberFormatException ignored) {
            // Falls back to white when parsing fails, so drawing still gets a usable colour.
            rgb = 0x00FF_FFFF;
        }
        // Scales opacity to 0-255 with rounding: the default 0.88 gives 224.4, which rounds to 224
        // (0xE0).
        int alpha = (int) Math.round(RETICLE_OPACITY.get() * 255.0D);
        // Alpha goes in the top byte; the defaults produce 0xE0FFFFFF, which Java reads as a
        // negative int while the bits stay the packed colour.
        return (alpha << 24) | rgb;
    }

    /**
     * Validator for RETICLE_COLOR; it receives the raw config value as an Object, so anything that
     * is not a string is rejected.
     */
    private static boolean validColor(final Object candidate) {
        if (candidate instanceof String value) {
            String clean = value.trim();
            if (clean.startsWith("#")) {
                clean = clean.substring(1);
            }
            // Requires exactly six hex digits in either case, so shorthand like #FFF and an
            // eight-digit value like #FF70D9FF both fail.
            return clean.matches("[0-9a-fA-F]{6}");
        }
        return false;
    }

    /**
     * Validator for DODGE_PRESENTATION_MODE; non-string values are rejected.
     */
    private static boolean validDodgeMode(final Object candidate) {
        if (candidate instanceof String value) {
            // Locale.ROOT keeps lower-casing independent of the user's locale, so "FULL" always
            // matches "full".
            return switch (value.trim().toLowerCase(Locale.ROOT)) {
                case "full", "reduced", "off" -> true;
                default -> false;
            };
        }
        return false;
    }
}
