/*
 * Declares the server-side close-range combat settings as one Forge config spec. The static block
 * creates every value in order inside the "closeRangeCombat" section and pops it before building
 * SPEC. The comment strings become the comments written into the config file. Each handle is read
 * at runtime through its getter, and only after the spec has been registered and loaded.
 */
package com.dramenix.noeabosses;

import net.minecraftforge.common.ForgeConfigSpec;

public final class CloseRangeCombatConfig {
    /**
     * Built last, once every value below has been defined.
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
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // The push makes every key below live under the "closeRangeCombat" path until the pop.
        b.comment("Dragon Block Noea Close Range Combat server settings.",
            "The server owns targets, state timing, damage, costs, positions and knockback.")
            .push("closeRangeCombat");

        ENABLED = b.comment("Master switch. Disabling this also cleans up encounters already in progress.")
            .define("enabled", true);
        // Forge resets file values outside a range to the default, so this stays between 2 and 64
        // blocks.
        INITIATION_RANGE = b.comment("Maximum legal Alt + empty-hand attack initiation range in blocks.")
            .defineInRange("initiationRange", 15.0, 2.0, 64.0);
        // The 0.001 lower bound keeps the ratio positive, and 1.0 means a full punch. With
        // DamagePolicy's 1.0 cap, the default 0.05 is 5% of the punch.
        LIGHT_HIT_RATIO = b.comment("Damage for each light strike as a fraction of a fully aimed empty-hand punch.")
            .defineInRange("lightHitRatio", 0.05, 0.001, 1.0);
        FINISHER_HIT_RATIO = b.comment("Damage for each heavy finisher as a fraction of a fully aimed empty-hand punch.")
            .defineInRange("finisherHitRatio", 0.20, 0.001, 1.0);
        // Both exchange bounds run from 20 to 1200 ticks (1 to 60 seconds); the defaults are 3 and
        // 6 seconds.
        EXCHANGE_MIN_TICKS = b.comment("Minimum server-selected combo/exchange duration. 20 ticks = one second.")
            .defineInRange("exchangeMinimumTicks", 60, 20, 1200);
        EXCHANGE_MAX_TICKS = b.comment("Maximum server-selected combo/exchange duration.")
            .defineInRange("exchangeMaximumTicks", 120, 20, 1200);
        // The upper bound of 20 equals one pulse per tick at 20 ticks per second.
        ACCEPTED_PULSES_PER_SECOND = b
            .comment("Maximum accepted ordered attack pulses per participant in any rolling second.")
            .defineInRange("acceptedInputPulsesPerSecond", 8, 1, 20);
        MAXIMUM_LATENCY_COMPENSATION_TICKS = b.comment(
                "Maximum measured-ping rewind used for Flow State aim/contact validation.",
                "This never bypasses current range, line of sight, collision or relationship checks.",
                "8 ticks = at most 400 ms of bounded compensation; 0 disables it.")
            .defineInRange("maximumLatencyCompensationTicks", 8, 0, 20);
        // Default 60 ticks is three seconds; 0 removes the cooldown.
        INITIATION_COOLDOWN_TICKS = b.comment("Cooldown applied to an initiator after a request is accepted.")
            .defineInRange("initiationCooldownTicks", 60, 0, 1200);
        // Recovery bounds allow 0 to 200 ticks (10 seconds); the defaults are one and two seconds.
        RECOVERY_MIN_TICKS = b.comment("Minimum server-selected recovery duration before either fighter can re-enter.")
            .defineInRange("recoveryMinimumTicks", 20, 0, 200);
        RECOVERY_MAX_TICKS = b.comment("Maximum server-selected recovery duration.")
            .defineInRange("recoveryMaximumTicks", 40, 0, 200);
        // Costs accept 0 up to one billion; energy defaults to free.
        STAMINA_COST = b.comment("Flat DMZ stamina cost paid by a player initiator. Set to 0 to disable.")
            .defineInRange("staminaCost", 5.0, 0.0, 1.0E9);
        ENERGY_COST = b.comment("Flat DMZ energy cost paid by a player initiator. Set to 0 to disable.")
            .defineInRange("energyCost", 0.0, 0.0, 1.0E9);

        NPC_INITIATION_CHANCE = b.comment(
                "Base chance per eligibility check for a Dragon Ball combat NPC.",
                "The check interval is configured separately; 0 disables NPC initiation.")
            .defineInRange("npcInitiationChance", 0.01, 0.0, 1.0);
        NPC_INITIATION_CHECK_INTERVAL_TICKS = b
            .comment("Ticks between NPC initiation checks. 5 ticks = four low-chance checks per second.")
            .defineInRange("npcInitiationCheckIntervalTicks", 5, 1, 100);
        NPC_DIFFICULTY_SCALING = b
            .comment("Extra NPC chance multiplier per difficulty step above Easy.")
            .defineInRange("npcDifficultyScaling", 0.50, 0.0, 4.0);
        NPC_RESPONSE_CHANCE = b
            .comment("Base answer chance at each legal NPC response opportunity.",
                "NPC defenders may roll before hit one, after hit one, and after hit two.")
            .defineInRange("npcResponseChance", 0.40, 0.0, 1.0);
        NPC_RESPONSE_DIFFICULTY_SCALING = b
            .comment("Additive NPC answer chance per difficulty step above Easy.")
            .defineInRange("npcResponseDifficultyScaling", 0.15, 0.0, 1.0);
        NPC_GUARANTEE_FINAL_RESPONSE = b.comment(
                "When response chance is above zero, guarantee a Dragon Ball combat NPC",
                "answers at the final legal response opportunity if its earlier rolls failed.",
                "Set false to make all three opportunities purely chance-based.")
            .define("npcGuaranteeFinalResponse", true);

        ALLOW_IN_TOURNAMENTS = b
            .comment("Allow Close Range Combat inside Noea World Tournament arenas.")
            .define("allowInTournaments", true);
        RESPECT_DMZ_FRIENDLY_RELATIONS = b
            .comment("Reject targets DMZ marks friendly, including parties with party PvP disabled.")
            .define("respectDmzFriendlyRelations", true);
        ALLOW_SAME_TEAM = b
            .comment("Allow same-scoreboard-team fighters when that team's friendly fire permits it.")
            .define("allowSameTeam", false);

        b.pop();
        SPEC = b.build();
    }

    private CloseRangeCombatConfig() {}
}
