/*
 * Builds the raid effects config spec once, in a static initializer, from one toggle and two
 * settings bounded to 0 through 1.
 */
package com.dramenix.noeabosses.raid;

import net.minecraftforge.common.ForgeConfigSpec;

public final class RaidClientConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue REDUCED_EFFECTS;
    public static final ForgeConfigSpec.DoubleValue SHAKE;
    public static final ForgeConfigSpec.DoubleValue VOLUME;
    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        REDUCED_EFFECTS = b.comment("Reduce cosmetic debris and aura geometry. Attack warnings always remain visible.")
                .define("reducedEffects", false);
        SHAKE = b.comment("Raid camera shake strength. Zero disables shake.")
                .defineInRange("cameraShake", 0.2, 0, 1);
        VOLUME = b.comment("Volume of raid warning and attack sounds.")
                .defineInRange("effectVolume", 0.7, 0, 1);
        // build() follows every define, so each value handle above belongs to this SPEC.
        SPEC = b.build();
    }
}
