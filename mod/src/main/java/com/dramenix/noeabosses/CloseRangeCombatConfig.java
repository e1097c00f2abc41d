/*
 * Builds the server config spec for close-range combat. A single static initializer defines every
 * value in a "closeRangeCombat" section, then lets CombatExchangeConfig add its own section, and
 * finally builds SPEC. Other code reads the public value handles, which always return the loaded
 * or default setting within the declared bounds.
 */
package com.dramenix.noeabosses;

import net.minecraftforge.common.ForgeConfigSpec;

public final class CloseRangeCombatConfig {
    /**
     * Covers both this section and whatever CombatExchangeConfig.define adds, because it is built
     * after that call.
     */
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.DoubleValue INITIATION_RANGE;
    public static final ForgeConfigSpec.DoubleValue LIGHT_HIT_RATIO;
    public static final ForgeConfigSpec.DoubleValue FINISHER_HIT_RATIO;
    public static final ForgeConfigSpec.IntValue EXCHANGE_MIN_TICKS;
    public static final ForgeConfigSpec.IntValue EXCHANGE_MAX_TICKS;
    public static final ForgeConfigSpec.IntValue ACCEPTED_PULSES_PER_SECOND;
    public static final ForgeConfigSpec.IntValue MAXIMUM_LATENCY_COMPENSATION_TICKS;
    public static final ForgeConfigSpec.IntValue INITIATION_COOLDOWN_TICKS;
    public static final ForgeConfigSpec.IntValue RECOVERY_MIN_TICKS;
    public static final ForgeConfigSpec.IntValue RECOVERY_MAX_TICKS;
    public static final ForgeConfigSpec.DoubleValue STAMINA_COST;
    public static final ForgeConfigSpec.DoubleValue ENERGY_COST;
    public static final ForgeConfigSpec.DoubleValue NPC_INITIATION_CHANCE;
    public static final ForgeConfigSpec.IntValue NPC_INITIATION_CHECK_INTERVAL_TICKS;
    public static final ForgeConfigSpec.DoubleValue NPC_DIFFICULTY_SCALING;
    public static final ForgeConfigSpec.DoubleValue NPC_RESPONSE_CHANCE;
    public static final ForgeConfigSpec.DoubleValue NPC_RESPONSE_DIFFICULTY_SCALING;
    public static final ForgeConfigSpec.BooleanValue NPC_GUARANTEE_FINAL_RESPONSE;
    public static final ForgeConfigSpec.BooleanValue ALLOW_IN_TOURNAMENTS;
    public static final ForgeConfigSpec.BooleanValue RESPECT_DMZ_FRIENDLY_RELATIONS;
    public static final ForgeConfigSpec.BooleanValue ALLOW_SAME_TEAM;

    static {
        // All static finals are assigned exactly once here, as Java requires for final fields set
        // in a static block.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // push makes every following key a child of closeRangeCombat until the matching pop.
        builder.comment("Dragon Block Noea Close Range Combat server settings.",
                "The server owns targets, state timing, damage, costs, positions and knockback.")
                .push("closeRangeCombat");
        ENABLED = builder.comment("Master switch. Disabling this also cleans up encounters already in progress.")
                .define("enabled", true);
        INITIATION_RANGE = builder.comment("Maximum legal Alt + empty-hand attack initiation range in blocks.")
                .defineInRange("initiationRange", 15.0D, 2.0D, 64.0D);
        LIGHT_HIT_RATIO = builder.comment("Damage for each light strike as a fraction of a fully aimed empty-hand punch.")
                .defineInRange("lightHitRatio", 0.05D, 0.001D, 1.0D);
        FINISHER_HIT_RATIO = builder.comment("Damage for each heavy finisher as a fraction of a fully aimed empty-hand punch.")
                .defineInRange("finisherHitRatio", 0.20D, 0.001D, 1.0D);
        // The default 24 ticks is 1.2 seconds, and the maximum's default of 44 ticks is 2.2
        // seconds.
        EXCHANGE_MIN_TICKS = builder.comment("Minimum server-selected combo/exchange duration. 20 ticks = one second.")
                .defineInRange("exchangeMinimumTicks", 24, 20, 1200);
        // Each bound is checked only against its own range, so the spec does not order the minimum
        // against the maximum.
        EXCHANGE_MAX_TICKS = builder.comment("Maximum server-selected combo/exchange duration.")
                .defineInRange("exchangeMaximumTicks", 44, 20, 1200);
        // With the default of 8, a ninth pulse inside any one-second window is over the limit.
        ACCEPTED_PULSES_PER_SECOND = builder.comment("Maximum accepted ordered attack pulses per participant in any rolling second.")
                .defineInRange("acceptedInputPulsesPerSecond", 8, 1, 20);
        MAXIMUM_LATENCY_COMPENSATION_TICKS = builder.comment(
                        "Maximum measured-ping rewind used for Flow State aim/contact validation.",
                        "This never bypasses current range, line of sight, collision or relationship checks.",
                        "8 ticks = at most 400 ms of bounded compensation; 0 disables it.")
                .defineInRange("maximumLatencyCompensationTicks", 8, 0, 20);
        INITIATION_COOLDOWN_TICKS = builder.comment("Cooldown applied to an initiator after a request is accepted.")
                .defineInRange("initiationCooldownTicks", 60, 0, 1200);
        // The default 6 to 10 ticks is 0.3 to 0.5 seconds; a minimum of 0 is allowed.
        RECOVERY_MIN_TICKS = builder.comment("Minimum server-selected recovery duration before either fighter can re-enter.")
                .defineInRange("recoveryMinimumTicks", 6, 0, 200);
        RECOVERY_MAX_TICKS = builder.comment("Maximum server-selected recovery duration.")
                .defineInRange("recoveryMaximumTicks", 10, 0, 200);
        // The very large upper bound leaves the cost effectively unlimited while still rejecting
        // negatives.
        STAMINA_COST = builder.comment("Flat DMZ stamina cost paid by a player initiator. Set to 0 to disable.")
                .defineInRange("staminaCost", 5.0D, 0.0D, 1_000_000_000.0D);
        ENERGY_COST = builder.comment("Flat DMZ energy cost paid by a player initiator. Set to 0 to disable.")
                .defineInRange("energyCost", 0.0D, 0.0D, 1_000_000_000.0D);
        // With the defaults, 0.01 per check at four checks a second gives about 1 − 0.99⁴ ≈ 3.9%
        // per second before difficulty scaling.
        NPC_INITIATION_CHANCE = builder.comment(
                        "Base chance per eligibility check for a Dragon Ball combat NPC.",
                        "The check interval is configured separately; 0 disables NPC initiation.")
                .defineInRange("npcInitiationChance", 0.01D, 0.0D, 1.0D);
        NPC_INITIATION_CHECK_INTERVAL_TICKS = builder.comment(
                        "Ticks between NPC initiation checks. 5 ticks = four low-chance checks per second.")
                .defineInRange("npcInitiationCheckIntervalTicks", 5, 1, 100);
        NPC_DIFFICULTY_SCALING = builder.comment("Extra NPC chance multiplier per difficulty step above Easy.")
                .defineInRange("npcDifficultyScaling", 0.5D, 0.0D, 4.0D);
        // At the base 0.40, the three chances alone all fail with probability 0.6³ = 21.6%, which
        // is the case the final-response guarantee covers.
        NPC_RESPONSE_CHANCE = builder.comment(
                        "Base answer chance at each legal NPC response opportunity.",
                        "NPC defenders may roll before hit one, after hit one, and after hit two.")
                .defineInRange("npcResponseChance", 0.40D, 0.0D, 1.0D);
        NPC_RESPONSE_DIFFICULTY_SCALING = builder.comment(
                "Additive NPC answer chance per difficulty step above Easy.")
                .defineInRange("npcResponseDifficultyScaling", 0.15D, 0.0D, 1.0D);
        NPC_GUARANTEE_FINAL_RESPONSE = builder.comment(
                        "When response chance is above zero, guarantee a Dragon Ball combat NPC",
                        "answers at the final legal response opportunity if its earlier rolls failed.",
                        "Set false to make all three opportunities purely chance-based.")
                .define("npcGuaranteeFinalResponse", true);
        ALLOW_IN_TOURNAMENTS = builder.comment("Allow Close Range Combat inside Noea World Tournament arenas.")
                .define("allowInTournaments", true);
        RESPECT_DMZ_FRIENDLY_RELATIONS = builder.comment(
                        "Reject targets DMZ marks friendly, including parties with party PvP disabled.")
                .define("respectDmzFriendlyRelations", true);
        // Defaults to false, so fighters on the same scoreboard team are excluded unless this is
        // enabled.
        ALLOW_SAME_TEAM = builder.comment(
                        "Allow same-scoreboard-team fighters when that team's friendly fire permits it.")
                .define("allowSameTeam", false);
        // Popping before the next call keeps CombatExchangeConfig's keys out of the
        // closeRangeCombat section.
        builder.pop();
        CombatExchangeConfig.define(builder);
        // Must come last, because values defined after build would not be part of SPEC.
        SPEC = builder.build();
    }

    private CloseRangeCombatConfig() {
    }
}
