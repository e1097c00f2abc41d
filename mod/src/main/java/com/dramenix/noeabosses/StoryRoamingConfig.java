/*
 * Declares the Forge config spec that tunes roaming story encounters: how often exploration is
 * checked, how far a player must travel, the spawn chance, nearby and per-dimension caps,
 * lifetime, rematch rest, strength scale and the kill penalty. All values are defined on one
 * shared builder. SPEC is built last, after every define.
 */
package com.dramenix.noeabosses;

import net.minecraftforge.common.ForgeConfigSpec;

public final class StoryRoamingConfig {
    /**
     * Static fields initialise in order, so every define has to come before SPEC is built, or it
     * is left out of the spec.
     */
    private static final ForgeConfigSpec.Builder B = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec.BooleanValue ENABLED = B.comment("Neutral story encounters during exploration. Existing Masters are unchanged.").define("enabled", true);
    public static final ForgeConfigSpec.IntValue CHECK = B.comment("Exploration check interval, ticks.").defineInRange("checkTicks", 80, 20, 1200);
    public static final ForgeConfigSpec.IntValue DISTANCE = B.comment("Minimum travel between attempts, blocks; revisiting the last 128 explored cells does not reroll.").defineInRange("explorationBlocks", 48, 24, 256);
    /**
     * The value is a probability from 0 to 1; 0 stops new rolls and 1 rolls on every eligible
     * cell.
     */
    public static final ForgeConfigSpec.DoubleValue CHANCE = B.comment("Chance per newly explored 64-block cell, after minimum travel.").defineInRange("chance", 0.35, 0, 1);
    public static final ForgeConfigSpec.IntValue NEAR = B.comment("Maximum loaded encounters within 128 blocks.").defineInRange("nearbyLimit", 2, 1, 8);
    public static final ForgeConfigSpec.IntValue TOTAL = B.comment("Maximum loaded encounters per dimension. Never loads chunks to spawn.").defineInRange("dimensionLimit", 24, 1, 128);
    public static final ForgeConfigSpec.IntValue LIFE = B.comment("Idle encounter lifetime, ticks.").defineInRange("lifetimeTicks", 12000, 1200, 72000);
    public static final ForgeConfigSpec.IntValue COOLDOWN = B.comment("Rest after sparring, ticks.").defineInRange("rematchTicks", 1200, 100, 12000);
    /**
     * Limited to 0.5–1.5 times the authored values.
     */
    public static final ForgeConfigSpec.DoubleValue SCALE = B.comment("Authored story HP/melee/Ki multiplier. Does not scale with player power.").defineInRange("storyStrength", 1.0, 0.5, 1.5);
    public static final ForgeConfigSpec.IntValue EVIL = B.comment("Alignment points lost for an actual player-attributed death; surrender is not a kill.").defineInRange("killEvilPenalty", 20, 1, 100);
    /**
     * SPEC must stay the last field.
     */
    public static final ForgeConfigSpec SPEC = B.build();

    private StoryRoamingConfig() {}
}
