/*
 * Declares the tunable values for the experimental combat exchange in one experimentalExchange
 * section, each with a default and an allowed range. define must run on the builder before the
 * spec is built, because it is what assigns every static holder; until then the holders stay null.
 * Reads should go through value, which returns a caller-supplied fallback while a holder is null
 * or while CloseRangeCombatConfig.SPEC reports it is not loaded, so settings can be queried at any
 * point in startup.
 */
package com.dramenix.noeabosses;

import net.minecraftforge.common.ForgeConfigSpec;

public final class CombatExchangeConfig {
    /**
     * Null until define runs; the value helpers guard that state, while a direct get on a null
     * holder would throw.
     */
    public static ForgeConfigSpec.DoubleValue AIR_DISTANCE;
    public static ForgeConfigSpec.DoubleValue GROUND_DISTANCE;
    public static ForgeConfigSpec.DoubleValue PURSUIT_RANGE;
    public static ForgeConfigSpec.DoubleValue KICK_DISTANCE;
    public static ForgeConfigSpec.DoubleValue FINISHER_DISTANCE;
    /**
     * Stamina and Ki costs are fractions of the player's maximum reserve, e.g. heavyStamina 0.03
     * on a 200 maximum costs 6.
     */
    public static ForgeConfigSpec.DoubleValue LIGHT_COST;
    public static ForgeConfigSpec.DoubleValue HEAVY_COST;
    public static ForgeConfigSpec.DoubleValue FINISHER_COST;
    public static ForgeConfigSpec.DoubleValue APPROACH_COST;
    public static ForgeConfigSpec.DoubleValue PURSUIT_COST;
    public static ForgeConfigSpec.DoubleValue PURSUIT_KI;
    public static ForgeConfigSpec.DoubleValue VANISH_COST;
    public static ForgeConfigSpec.DoubleValue VANISH_KI;
    public static ForgeConfigSpec.DoubleValue VANISH_ESCALATION;
    public static ForgeConfigSpec.DoubleValue LIGHT_RATIO;
    public static ForgeConfigSpec.DoubleValue HEAVY_RATIO;
    public static ForgeConfigSpec.DoubleValue FINISHER_RATIO;
    /**
     * Tick counts run at 20 per second, so the default light windup of 5 is a quarter second.
     */
    public static ForgeConfigSpec.IntValue LIGHT_TICKS;
    public static ForgeConfigSpec.IntValue HEAVY_TICKS;
    public static ForgeConfigSpec.IntValue INPUT_AGE;
    public static ForgeConfigSpec.IntValue PURSUIT_TAP_TICKS;

    static void define(ForgeConfigSpec.Builder builder) {
        // push opens the section and must stay paired with the pop below, or every later entry in
        // the builder would nest inside experimentalExchange.
        builder.push("experimentalExchange").comment("Prototype combat defaults. Costs are fractions of maximum reserves; distances are blocks; 20 ticks = 1 second.");
        // Each defineInRange bounds the value to its min and max, so a file value outside them
        // fails the spec's range check.
        AIR_DISTANCE = builder.defineInRange("airApproachBlocks", 7.0, 1, 12);
        GROUND_DISTANCE = builder.defineInRange("groundApproachBlocks", 2.5, 1, 4);
        PURSUIT_RANGE = builder.defineInRange("pursuitRangeBlocks", 24.0, 8, 32);
        KICK_DISTANCE = builder.defineInRange("earlyKickBlocks", 10.0, 3, 18);
        FINISHER_DISTANCE = builder.defineInRange("fifthContactKickBlocks", 14.0, 4, 20);
        LIGHT_TICKS = builder.defineInRange("lightWindupTicks", 5, 4, 12);
        HEAVY_TICKS = builder.defineInRange("heavyWindupTicks", 7, 5, 16);
        INPUT_AGE = builder.comment("Maximum server-age of the one queued physical press.").defineInRange("inputBufferTicks", 8, 2, 16);
        PURSUIT_TAP_TICKS = builder.comment("Maximum interval between fresh Super Dash presses; 13 ticks matches the existing 650ms gesture. Both require the same modifier.").defineInRange("pursuitDoubleTapTicks", 13, 3, 20);
        // Worked example with a 200 stamina maximum: the default ceiling caps a light at 2.4 and
        // the floor keeps it at 0.6 or more.
        LIGHT_COST = builder.comment("Maximum stamina fraction per light. Scaled native cost is used below this ceiling, with a 0.3% floor.").defineInRange("lightStaminaCeiling", 0.012, 0.003, 0.05);
        HEAVY_COST = builder.defineInRange("heavyStamina", 0.03, 0.005, 0.15);
        FINISHER_COST = builder.defineInRange("finisherStamina", 0.02, 0.005, 0.15);
        APPROACH_COST = builder.defineInRange("approachStamina", 0.006, 0.001, 0.05);
        PURSUIT_COST = builder.comment("Rear pursuit pays 1.75 times the front pursuit stamina and twice the Ki.").defineInRange("pursuitStamina", 0.02, 0.005, 0.15);
        PURSUIT_KI = builder.defineInRange("pursuitKi", 0.02, 0.005, 0.15);
        VANISH_COST = builder.defineInRange("vanishStamina", 0.04, 0.01, 0.2);
        VANISH_KI = builder.defineInRange("vanishKi", 0.05, 0.01, 0.2);
        // Four escalations at the default 1.35 multiply the base cost by about 3.32.
        VANISH_ESCALATION = builder.comment("Each personal reversal within 60 ticks multiplies cost, up to four escalations.").defineInRange("vanishCostEscalation", 1.35, 1.0, 2.0);
        LIGHT_RATIO = builder.defineInRange("lightNativeDamageRatio", 0.18, 0.01, 1.0);
        HEAVY_RATIO = builder.defineInRange("heavyNativeDamageRatio", 0.35, 0.01, 1.0);
        FINISHER_RATIO = builder.defineInRange("finisherNativeDamageRatio", 0.45, 0.01, 1.5);
        // Closes the section opened by push.
        builder.pop();
    }

    /**
     * The fallback should match the define default so behaviour is the same before and after
     * loading; CombatLungePolicy passes 7.0 and 2.5, the same as the defaults above.
     */
    static double value(ForgeConfigSpec.DoubleValue value, double fallback) {
        return value == null || !CloseRangeCombatConfig.SPEC.isLoaded() ? fallback : value.get();
    }

    /**
     * Same guard for integer settings.
     */
    static int value(ForgeConfigSpec.IntValue value, int fallback) {
        return value == null || !CloseRangeCombatConfig.SPEC.isLoaded() ? fallback : value.get();
    }

    /**
     * Static holder only; never instantiated.
     */
    private CombatExchangeConfig() {
    }
}
