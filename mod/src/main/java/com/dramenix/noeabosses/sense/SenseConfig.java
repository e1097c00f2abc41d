/*
 * Declares the server switch that observable checks before showing player signatures. It also
 * declares client settings for detection sound, flash and camera motion, each from 0 to 1, plus a
 * reduced-motion switch.
 */
package com.dramenix.noeabosses.sense;

import net.minecraftforge.common.ForgeConfigSpec;

public final class SenseConfig {
    public static final ForgeConfigSpec SERVER;
    public static final ForgeConfigSpec CLIENT;
    public static final ForgeConfigSpec.BooleanValue DETECT_PLAYERS;
    public static final ForgeConfigSpec.BooleanValue REDUCED_MOTION;
    public static final ForgeConfigSpec.DoubleValue SOUND;
    public static final ForgeConfigSpec.DoubleValue FLASH;
    public static final ForgeConfigSpec.DoubleValue MOTION;

    static { var server=new ForgeConfigSpec.Builder();
        DETECT_PLAYERS=server.comment("Allow authorized nearby player signatures; concealment still applies.").define("detectPlayers", true);
        // Every value must be defined on its builder before build(), which is why each spec is
        // built last.
        SERVER=server.build();
        var client=new ForgeConfigSpec.Builder();
        SOUND=client.defineInRange("detectionSound",.55,0,1); FLASH=client.defineInRange("detectionFlash",.45,0,1); MOTION=client.defineInRange("cameraMotion",.35,0,1);
        REDUCED_MOTION=client.define("reducedMotion",false);
        CLIENT=client.build(); }
    private SenseConfig() {}
}
