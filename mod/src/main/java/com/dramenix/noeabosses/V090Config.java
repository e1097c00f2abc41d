/*
 * Builds one Forge config spec in a static initializer, with the sections fusion, demonPassive,
 * majinAbsorption and senzuPouch nested inside an outer "v090" section, plus one request limit
 * that sits directly in that outer section. Each setting is exposed as a public static handle that
 * callers read with get(). The two pouch helpers turn a tier index into an entry of the matching
 * list, and return a fallback when the tier has no entry. SPEC is the finished spec that Forge
 * loads the values into.
 */
package com.dramenix.noeabosses;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class V090Config {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.IntValue REQUIRED_MASTER_WINS;
    public static final ForgeConfigSpec.IntValue FUSION_COST_TP;
    public static final ForgeConfigSpec.IntValue FUSION_DURATION_TICKS;
    public static final ForgeConfigSpec.DoubleValue FUSION_POTARA_DURATION_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue FUSION_FORM_TIME_PENALTY_RATIO;
    public static final ForgeConfigSpec.DoubleValue FUSION_FORM_DAMAGE_MULTIPLIER;
    public static final ForgeConfigSpec.IntValue FUSION_COOLDOWN_TICKS;
    public static final ForgeConfigSpec.DoubleValue FUSION_RANGE;
    public static final ForgeConfigSpec.DoubleValue FUSION_DAMAGE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue FUSION_INCOMING_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue FUSION_TECHNIQUE_ENERGY_COST_RATIO;
    public static final ForgeConfigSpec.DoubleValue FUSION_TECHNIQUE_DAMAGE_RATIO;
    public static final ForgeConfigSpec.IntValue FUSION_TECHNIQUE_COOLDOWN_TICKS;
    public static final ForgeConfigSpec.DoubleValue FUSION_TECHNIQUE_RANGE;
    public static final ForgeConfigSpec.IntValue FUSION_DANCE_INPUTS;
    public static final ForgeConfigSpec.IntValue FUSION_DANCE_WINDOW_TICKS;
    public static final ForgeConfigSpec.IntValue FUSION_DANCE_CUTSCENE_TICKS;
    public static final ForgeConfigSpec.IntValue FUSION_POTARA_CUTSCENE_TICKS;
    public static final ForgeConfigSpec.DoubleValue DEMON_TRIGGER_HEALTH_RATIO;
    public static final ForgeConfigSpec.DoubleValue DEMON_ENERGY_COST_RATIO;
    public static final ForgeConfigSpec.DoubleValue DEMON_LEECH_RATIO;
    public static final ForgeConfigSpec.DoubleValue DEMON_LEECH_CAP_RATIO;
    public static final ForgeConfigSpec.IntValue DEMON_PASSIVE_COOLDOWN_TICKS;
    public static final ForgeConfigSpec.DoubleValue ABSORB_RANGE;
    public static final ForgeConfigSpec.DoubleValue ABSORB_HEALTH_THRESHOLD;
    public static final ForgeConfigSpec.DoubleValue ABSORB_ENERGY_COST_RATIO;
    public static final ForgeConfigSpec.IntValue ABSORB_COOLDOWN_TICKS;
    public static final ForgeConfigSpec.IntValue ABSORB_COLLECTION_LIMIT;
    public static final ForgeConfigSpec.DoubleValue ABSORB_DAMAGE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue ABSORB_INCOMING_MULTIPLIER;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> POUCH_PRICES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> POUCH_MIN_LEVELS;
    public static final ForgeConfigSpec.IntValue SENZU_COOLDOWN_TICKS;
    public static final ForgeConfigSpec.IntValue THROWN_BEAN_LIFETIME_TICKS;
    public static final ForgeConfigSpec.IntValue REQUESTS_PER_SECOND;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Opens the outer "v090" section. Every later push is paired with a pop inside it, and the
        // last pop before build closes it, so a missing or extra pop would move keys into the
        // wrong section.
        builder.comment("Dragon Block Noea v0.90 server-authoritative feature settings.").push("v090");
        builder.push("fusion");
        REQUIRED_MASTER_WINS = builder.comment("Completed sparring wins against a master required for NPC fusion, including that master's Fusion Expert variants.").defineInRange("requiredCompletedWins", 5, 1, 1000);
        FUSION_COST_TP = builder.comment("Legacy save/config key retained for compatibility. v0.90Bj master fusion does not charge TP.").defineInRange("trainingPointCost", 100000, 0, 2_000_000_000);
        // Durations are in ticks at 20 per second. The default 20*60*15 is 18000 ticks, which is
        // 15 minutes. The minimum of 20 is one second, and the maximum of 20*60*60*24 is 1,728,000
        // ticks, which is one day.
        FUSION_DURATION_TICKS = builder.defineInRange("durationTicks", 20 * 60 * 15, 20, 20 * 60 * 60 * 24);
        FUSION_POTARA_DURATION_MULTIPLIER = builder.defineInRange("potaraDurationMultiplier", 2.0D, 1.0D, 10.0D);
        FUSION_FORM_TIME_PENALTY_RATIO = builder.comment("Legacy compatibility key. v0.90Bj uses fixed per-form costs: SSJ 1m, SSJ2/3 3m, God 2m, Blue/apex 5m.").defineInRange("formTimePenaltyRatio", 0.30D, 0.0D, 1.0D);
        FUSION_FORM_DAMAGE_MULTIPLIER = builder.defineInRange("formDamageMultiplierPerStage", 1.35D, 1.0D, 10.0D);
        // Uses the same 15-minute default as the duration, but allows 0, which means no cooldown.
        FUSION_COOLDOWN_TICKS = builder.defineInRange("cooldownTicks", 20 * 60 * 15, 0, 20 * 60 * 60 * 24);
        FUSION_RANGE = builder.defineInRange("masterInteractionRange", 18.0D, 2.0D, 64.0D);
        FUSION_DAMAGE_MULTIPLIER = builder.defineInRange("outgoingDamageMultiplier", 1.35D, 1.0D, 10.0D);
        FUSION_INCOMING_MULTIPLIER = builder.defineInRange("incomingDamageMultiplier", 0.85D, 0.05D, 1.0D);
        FUSION_TECHNIQUE_ENERGY_COST_RATIO = builder.defineInRange("techniqueMaximumEnergyCostRatio", 0.12D, 0.0D, 1.0D);
        FUSION_TECHNIQUE_DAMAGE_RATIO = builder.defineInRange("techniqueKiDamageRatio", 0.65D, 0.01D, 10.0D);
        // The default of 80 ticks is 4 seconds, and the upper bound of 20*60*60 is one hour, 72000
        // ticks.
        FUSION_TECHNIQUE_COOLDOWN_TICKS = builder.defineInRange("techniqueCooldownTicks", 80, 1, 20 * 60 * 60);
        FUSION_TECHNIQUE_RANGE = builder.defineInRange("techniqueRange", 24.0D, 2.0D, 64.0D);
        // The dance needs between 4 and 12 inputs. The input window defaults to 240 ticks, which
        // is 12 seconds.
        FUSION_DANCE_INPUTS = builder.defineInRange("danceInputCount", 8, 4, 12);
        FUSION_DANCE_WINDOW_TICKS = builder.defineInRange("danceInputWindowTicks", 240, 40, 1200);
        FUSION_DANCE_CUTSCENE_TICKS = builder.defineInRange("danceCutsceneTicks", 80, 20, 400);
        FUSION_POTARA_CUTSCENE_TICKS = builder.defineInRange("potaraCutsceneTicks", 50,
                20, 400);
        builder.pop();
        builder.push("demonPassive");
        // Ratio settings in this section are fractions of a maximum, kept within 0 to 1, so 0.35
        // means 35%.
        DEMON_TRIGGER_HEALTH_RATIO = builder.defineInRange("targetHealthThreshold", 0.35D, 0.01D, 1.0D);
        DEMON_ENERGY_COST_RATIO = builder.defineInRange("maximumEnergyCostRatio", 0.08D, 0.0D, 1.0D);
        DEMON_LEECH_RATIO = builder.defineInRange("postMitigationLeechRatio", 0.06D, 0.0D, 1.0D);
        DEMON_LEECH_CAP_RATIO = builder.defineInRange("maximumResourceRestoreRatio", 0.06D, 0.0D, 1.0D);
        // The default of 600 ticks is 30 seconds.
        DEMON_PASSIVE_COOLDOWN_TICKS = builder.defineInRange("cooldownTicks", 600, 0, 20 * 60 * 60);
        builder.pop();
        builder.push("majinAbsorption");
        ABSORB_RANGE = builder.defineInRange("range", 8.0D, 1.0D, 32.0D);
        // Only the described 35% rule is stated for the goo, so this key and the cooldown and
        // collection keys below are kept for existing config files.
        ABSORB_HEALTH_THRESHOLD = builder.comment("Legacy setting; Absorption goo requires 35% health or less.").defineInRange("targetHealthThreshold", 0.35D, 0.01D, 1.0D);
        ABSORB_ENERGY_COST_RATIO = builder.defineInRange("maximumEnergyCostRatio", 0.25D, 0.0D, 1.0D);
        ABSORB_COOLDOWN_TICKS = builder.comment("Legacy setting; absorption goo uses a fixed 200-tick cooldown.").defineInRange("cooldownTicks", 200, 0, 20 * 60 * 60 * 24);
        ABSORB_COLLECTION_LIMIT = builder.comment("Legacy setting; v1 always provides four copied-form slots.").defineInRange("collectionLimit", 4, 1, 4);
        ABSORB_DAMAGE_MULTIPLIER = builder.defineInRange("outgoingDamageMultiplier", 1.20D, 1.0D, 5.0D);
        ABSORB_INCOMING_MULTIPLIER = builder.defineInRange("incomingDamageMultiplier", 0.90D, 0.05D, 1.0D);
        builder.pop();
        builder.push("senzuPouch");
        // Each element must be an Integer of at least zero. The default gives four tiers, indexed
        // 0 to 3.
        POUCH_PRICES = builder.defineList(
                "prices",
                List.of(5000, 25000, 75000, 200000),
                value -> value instanceof Integer number && number >= 0
        );
        // Paired with prices by index, so with the defaults tier 2 costs 75000 and needs level 25.
        POUCH_MIN_LEVELS = builder.defineList(
                "minimumLevels",
                List.of(1, 10, 25, 50),
                value -> value instanceof Integer number && number >= 0
        );
        SENZU_COOLDOWN_TICKS = builder.defineInRange("useCooldownTicks", 100, 0, 20 * 60 * 60);
        THROWN_BEAN_LIFETIME_TICKS = builder.defineInRange("projectileLifetimeTicks", 100, 20, 1200);
        builder.pop();
        // Sits in the outer "v090" section because the senzuPouch section has already been popped.
        // At 20 ticks per second, the allowed range of 1 to 20 is a count per 20-tick window.
        REQUESTS_PER_SECOND = builder.comment("Maximum accepted v0.90 action requests per player in a rolling second.").defineInRange("requestsPerSecond", 8, 1, 20);
        builder.pop();
        // Built only after every section is closed, so each handle above is bound to this spec.
        SPEC = builder.build();
    }

    /**
     * Looks up the price for a tier. For example, tier 1 returns 25000 with the default list. Tier
     * 4 or a negative tier returns Integer.MAX_VALUE, a price that no balance can exceed, so a
     * missing tier cannot be bought.
     */
    public static int pouchPrice(int tier) {
        return listValue(POUCH_PRICES.get(), tier, Integer.MAX_VALUE);
    }

    /**
     * A missing tier yields Integer.MAX_VALUE, so no real level can meet it.
     */
    public static int pouchMinimumLevel(int tier) {
        return listValue(POUCH_MIN_LEVELS.get(), tier, Integer.MAX_VALUE);
    }

    /**
     * The bounds check runs before get, so an index outside the list never throws and returns the
     * fallback instead. Math.max floors an entry at zero, so a stored -5 would read as 0.
     */
    private static int listValue(List<? extends Integer> values, int index, int fallback) {
        return index >= 0 && index < values.size() ? Math.max(0, values.get(index)) : fallback;
    }

    /**
     * Holder of static settings only, so it is never instantiated.
     */
    private V090Config() {
    }
}
