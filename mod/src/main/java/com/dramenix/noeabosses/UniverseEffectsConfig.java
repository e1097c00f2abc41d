/*
 * Declares the client effect settings as a Forge config spec built once in the static initializer,
 * and visible turns the shockwave or sonic visibility choice into a show-or-hide answer.
 */
package com.dramenix.noeabosses;

import net.minecraftforge.common.ForgeConfigSpec;

public final class UniverseEffectsConfig {
    public enum Visibility { ALL, OTHERS, OFF }
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.EnumValue<Visibility> SHOCKWAVES;
    public static final ForgeConfigSpec.EnumValue<Visibility> SONIC;
    public static final ForgeConfigSpec.DoubleValue BOOM_VOLUME;
    public static final ForgeConfigSpec.DoubleValue COMBAT_SHAKE;
    public static final ForgeConfigSpec.BooleanValue COMBAT_FLASH;
    public static final ForgeConfigSpec.IntValue VANISH_HOLD;
    public static final ForgeConfigSpec.IntValue VANISH_CATCHUP;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        SHOCKWAVES = builder.defineEnum("shockwaves", Visibility.ALL);
        SONIC = builder.defineEnum("sonicFlight", Visibility.ALL);
        BOOM_VOLUME = builder.defineInRange("boomVolume", 0.5, 0.0, 1.0);
        COMBAT_FLASH = builder.comment("Confirmed melee sparks and short pursuit trails; essential timing cues remain.")
                .define("combatFlash", true);
        COMBAT_SHAKE = builder.comment("Presentation-only camera roll intensity; reduced motion also disables this.")
                .defineInRange("combatShake", 0.5, 0.0, 1.0);
        // The hold accepts 0 to 30 ticks and the catch-up 1 to 20, so the catch-up can never be
        // set to zero.
        VANISH_HOLD = builder.comment("Ticks to hold the departure camera after Step Vanish. Input and combat continue. 20 ticks = 1 second.")
                .defineInRange("vanishCameraHoldTicks", 20, 0, 30);
        VANISH_CATCHUP = builder.comment("Ticks to ease back after the hold; reduced motion disables both.")
                .defineInRange("vanishCameraCatchupTicks", 6, 1, 20);
        SPEC = builder.build();
    }
    /**
     * Reads SONIC when sonic is true and SHOCKWAVES otherwise. ALL always shows, OFF never does,
     * and OTHERS shows only effects that are not the viewer's own, because && binds tighter than
     * ||. Example: OTHERS with own true gives false, and with own false gives true.
     */
    public static boolean visible(boolean sonic, boolean own) {
        Visibility value = sonic ? SONIC.get() : SHOCKWAVES.get();
        return value == Visibility.ALL || value == Visibility.OTHERS && !own;
    }
    private UniverseEffectsConfig() {}
}
