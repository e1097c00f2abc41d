/*
 * Declares the mod's v0.95 server policy as a Forge config spec and turns its current values into
 * one snapshot record. The static initializer defines every option on a single builder inside
 * nested sections, so each key lands under v095.<section>.<name>, and builds SPEC only after all
 * of them exist. values() then reads every option, in a fixed positional order, into
 * V095ServerPolicySnapshot.Values, normalizing the pool list through parsePoolIds on the way. The
 * Forge values read live config state, so values() belongs after the file has loaded.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;

/** Forge v0.95 server policy config. */
public final class V095Config {
    /**
     * Assigned last in the static initializer; every option below must already be defined on the
     * same builder before build() freezes the spec.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue STRICT_DEFINITION_VALIDATION;
    public static final ForgeConfigSpec.BooleanValue PRESERVE_UNKNOWN_SAVE_DATA;
    public static final ForgeConfigSpec.BooleanValue RESTORE_BEERUS_UNLOCK_FROM_ADVANCEMENT;
    public static final ForgeConfigSpec.BooleanValue ALLOW_SINGLEPLAYER_OWNER_DIAGNOSTICS;
    public static final ForgeConfigSpec.IntValue DIAGNOSTICS_PERMISSION_LEVEL;
    public static final ForgeConfigSpec.IntValue REQUESTS_PER_SECOND;
    public static final ForgeConfigSpec.IntValue MAX_CUSTOM_PLANETS;
    public static final ForgeConfigSpec.IntValue MAX_CUSTOM_FORMS;
    public static final ForgeConfigSpec.IntValue MAX_DEFINITION_BYTES;
    public static final ForgeConfigSpec.IntValue MAX_STRING_LENGTH;
    public static final ForgeConfigSpec.IntValue MAX_ARRAY_ENTRIES;
    public static final ForgeConfigSpec.DoubleValue MAX_MULTIPLIER;
    public static final ForgeConfigSpec.IntValue MAX_REGISTRY_SYNC_BYTES;
    public static final ForgeConfigSpec.IntValue MAX_DEFINITIONS_PER_SYNC;
    public static final ForgeConfigSpec.BooleanValue DEEP_SPACE_ENABLED;
    public static final ForgeConfigSpec.BooleanValue CUSTOM_PLANET_DEFINITIONS_ENABLED;
    public static final ForgeConfigSpec.BooleanValue CUSTOM_FORM_DEFINITIONS_ENABLED;
    public static final ForgeConfigSpec.DoubleValue PLANET_REQUIRED_POWER_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue DEEP_SPACE_ENEMY_POWER_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue DEEP_SPACE_ENVIRONMENT_DAMAGE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue PLANET_REWARD_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue MOON_REWARD_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue TOURNAMENT_NPC_POWER_MULTIPLIER;
    public static final ForgeConfigSpec.BooleanValue PLAYER_ARM_BAND_REQUESTS_ENABLED;
    public static final ForgeConfigSpec.BooleanValue CROSS_RACE_ARM_BAND_FUSION_ENABLED;
    /**
     * Held as raw text; the snapshot only ever receives the deduplicated, lower-cased list that
     * parsePoolIds derives from it.
     */
    public static final ForgeConfigSpec.ConfigValue<String> DESTROYER_UNIVERSE_POOLS;
    public static final ForgeConfigSpec.IntValue MAX_DESTROYERS_PER_POOL;
    public static final ForgeConfigSpec.IntValue MAX_DESTROYER_APPRENTICES_PER_POOL;
    public static final ForgeConfigSpec.BooleanValue DESTROYER_REQUIRE_BEERUS_TRAVEL;
    public static final ForgeConfigSpec.BooleanValue DESTROYER_REQUIRE_BUU_SAGA;
    public static final ForgeConfigSpec.BooleanValue DESTROYER_REQUIRE_GOD_KI;
    public static final ForgeConfigSpec.BooleanValue DESTROYER_PVP_HAKAI;
    public static final ForgeConfigSpec.BooleanValue DESTROYER_ENVIRONMENTAL_HAKAI;
    public static final ForgeConfigSpec.IntValue DESTROYER_TRAINING_PER_SESSION;
    public static final ForgeConfigSpec.IntValue DESTROYER_TRAINING_COOLDOWN_SECONDS;
    public static final ForgeConfigSpec.IntValue DESTROYER_APPRENTICE_ENERGY_CAP;
    public static final ForgeConfigSpec.IntValue DESTROYER_APPOINTED_ENERGY_CAP;
    public static final ForgeConfigSpec.IntValue DESTROYER_HAKAI_ENERGY_COST;
    public static final ForgeConfigSpec.DoubleValue DESTROYER_HAKAI_DAMAGE;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Opens the outer v095 section, which stays open through every inner push/pop pair and is
        // closed by the second of the final two pops.
        builder.comment(
                "Dragon Block Noea v0.95 server policy.",
                "This file is additive; noeabosses-v090.toml remains in place for v0.90 features.",
                "Values are validated and copied into one immutable snapshot before gameplay uses them.")
                .push("v095");
        // Inner sections are pushed and popped in pairs; a missing pop would nest every later key
        // one level deeper and change its path in the TOML file.
        builder.push("validation");
        STRICT_DEFINITION_VALIDATION = builder
                .comment("Reject an invalid custom definition instead of guessing or applying a generic recolor.")
                .define("strictDefinitionValidation", true);
        PRESERVE_UNKNOWN_SAVE_DATA = builder
                .comment("Preserve unrecognized fields while rewriting known v0.95 save fields.")
                .define("preserveUnknownSaveData", true);
        // Still read into the snapshot like any other option, although its own comment says Beerus
        // travel is restored regardless of this value.
        RESTORE_BEERUS_UNLOCK_FROM_ADVANCEMENT = builder
                .comment("Legacy compatibility setting. Divine Coordinates now always restores Beerus travel because earned destinations are permanent.")
                .define("restoreBeerusUnlockFromAdvancement", true);
        builder.pop();

        builder.push("customRegistries");
        // With these bounds a server can turn custom planets or forms off entirely with 0, but
        // cannot raise them past 128 and 2048.
        MAX_CUSTOM_PLANETS = builder.defineInRange("maximumCustomPlanets", 32, 0, 128);
        MAX_CUSTOM_FORMS = builder.defineInRange("maximumCustomForms", 512, 0, 2048);
        // The default 256 * 1024 is 262,144 bytes, and the accepted range runs from 4,096 up to
        // 1,048,576 (1 MiB).
        MAX_DEFINITION_BYTES = builder.comment("Maximum UTF-8 bytes accepted from one authored JSON definition.")
                .defineInRange("maximumDefinitionBytes", 256 * 1024, 4096, 1024 * 1024);
        MAX_STRING_LENGTH = builder.defineInRange("maximumStringLength", 256, 16, 1024);
        MAX_ARRAY_ENTRIES = builder.defineInRange("maximumArrayEntries", 256, 1, 1024);
        // The range 1.0 to 1000.0 means this ceiling can never be set below a neutral multiplier
        // of 1.
        MAX_MULTIPLIER = builder.comment("Hard semantic ceiling; NaN and infinite values are always rejected.")
                .defineInRange("maximumMultiplier", 100.0, 1.0, 1000.0);
        builder.pop();

        builder.push("network");
        // The default is 1 MiB (1,048,576 bytes), bounded between 16 KiB (16,384) and 8 MiB
        // (8,388,608).
        MAX_REGISTRY_SYNC_BYTES = builder.comment("Maximum encoded bytes in one bounded v0.95 registry sync.")
                .defineInRange("maximumRegistrySyncBytes", 1024 * 1024, 16 * 1024, 8 * 1024 * 1024);
        MAX_DEFINITIONS_PER_SYNC = builder.defineInRange("maximumDefinitionsPerSync", 64, 1, 256);
        // The minimum of 1 lets a server throttle these requests but not block them outright
        // through this value.
        REQUESTS_PER_SECOND = builder.comment("Maximum accepted v0.95 Test Lab/admin requests per player per second.")
                .defineInRange("requestsPerSecond", 4, 1, 20);
        builder.pop();

        builder.push("administration");
        ALLOW_SINGLEPLAYER_OWNER_DIAGNOSTICS = builder
                .comment("Permit the integrated-server owner to use F8 diagnostics even when cheats are disabled.")
                .define("allowSingleplayerOwnerDiagnostics", true);
        // The range starts at 2, so the required dedicated-server level can never be set to 0 or
        // 1.
        DIAGNOSTICS_PERMISSION_LEVEL = builder
                .comment("Dedicated-server permission level required for v0.95 diagnostics.")
                .defineInRange("diagnosticsPermissionLevel", 2, 2, 4);
        builder.pop();

        builder.push("deepSpace");
        DEEP_SPACE_ENABLED = builder
                .comment("Enable Noea's Deep Space travel, procedural bodies, and planet encounters.")
                .define("enabled", true);
        CUSTOM_PLANET_DEFINITIONS_ENABLED = builder
                .comment("Load strictly validated planet JSON from config/noeabosses/v095/custom/planets.")
                .define("customPlanetDefinitions", true);
        PLANET_REQUIRED_POWER_MULTIPLIER = builder
                .comment("Multiplier applied to the power required to destroy moons, planets, gas giants, and stars.")
                .defineInRange("requiredPowerMultiplier", 1.0, 0.05, 20.0);
        DEEP_SPACE_ENEMY_POWER_MULTIPLIER = builder
                .comment("Multiplier applied to procedurally generated Deep Space encounter battle power.")
                .defineInRange("enemyPowerMultiplier", 1.0, 0.05, 20.0);
        // The power multipliers above have a floor of 0.05, while this damage multiplier and the
        // two reward multipliers below accept 0.0.
        DEEP_SPACE_ENVIRONMENT_DAMAGE_MULTIPLIER = builder
                .comment("Multiplier applied to Noea Deep Space environmental damage. Zero disables that damage.")
                .defineInRange("environmentDamageMultiplier", 1.0, 0.0, 20.0);
        PLANET_REWARD_MULTIPLIER = builder
                .comment("Training-point multiplier for conquering, liberating, or destroying planets and stars.")
                .defineInRange("planetRewardMultiplier", 1.0, 0.0, 20.0);
        MOON_REWARD_MULTIPLIER = builder
                .comment("Training-point multiplier for conquering, liberating, or destroying moons.")
                .defineInRange("moonRewardMultiplier", 1.0, 0.0, 20.0);
        builder.pop();

        builder.push("tournament");
        TOURNAMENT_NPC_POWER_MULTIPLIER = builder
                .comment("Server-wide multiplier applied after each tournament NPC's authored or random power mode.")
                .defineInRange("npcPowerMultiplier", 1.0, 0.05, 20.0);
        builder.pop();

        builder.push("fusion");
        PLAYER_ARM_BAND_REQUESTS_ENABLED = builder
                .comment("Allow crouch-interact Arm Band fusion requests between two consenting players.")
                .define("playerArmBandRequests", true);
        CROSS_RACE_ARM_BAND_FUSION_ENABLED = builder
                .comment("Allow the Arm Band's intended cross-race player fusion. Disable to require matching races.")
                .define("crossRaceArmBandFusion", true);
        builder.pop();

        builder.push("customForms");
        CUSTOM_FORM_DEFINITIONS_ENABLED = builder
                .comment("Load strictly validated form JSON from config/noeabosses/v095/custom/forms.")
                .define("definitionsEnabled", true);
        builder.pop();

        builder.push("destroyerProgression");
        // Parsed by parsePoolIds inside values(); a null, empty or all-blank string falls back to
        // the single universe7 pool.
        DESTROYER_UNIVERSE_POOLS = builder
                .comment(
                        "Comma-separated stable pool IDs. The first entry is the normal gameplay pool.",
                        "Default v0.95 behavior uses one Universe 7 pool.")
                .define("universePools", "universe7");
        // The minimum of 1 means every pool can hold at least one appointed destroyer, while the
        // apprentice limit below may be set to 0.
        MAX_DESTROYERS_PER_POOL = builder
                .comment("Maximum appointed Gods of Destruction in each pool.")
                .defineInRange("maximumDestroyersPerPool", 1, 1, 8);
        MAX_DESTROYER_APPRENTICES_PER_POOL = builder
                .comment("Maximum active apprentices in each pool.")
                .defineInRange("maximumApprenticesPerPool", 4, 0, 32);
        DESTROYER_REQUIRE_BEERUS_TRAVEL = builder.define("requireBeerusPlanetUnlock", true);
        DESTROYER_REQUIRE_BUU_SAGA = builder.define("requireBuuSagaCompletion", true);
        DESTROYER_REQUIRE_GOD_KI = builder.define("requireGodKiTraining", true);
        DESTROYER_PVP_HAKAI = builder
                .comment("Allow bounded Hakai damage against players. Disabled by default.")
                .define("allowPvpHakai", false);
        DESTROYER_ENVIRONMENTAL_HAKAI = builder
                .comment("Allow Hakai to affect blocks or the environment. The alpha.8 core does not implement this when false.")
                .define("allowEnvironmentalHakai", false);
        DESTROYER_TRAINING_PER_SESSION = builder
                .defineInRange("trainingPointsPerSession", 10, 1, 100);
        DESTROYER_TRAINING_COOLDOWN_SECONDS = builder
                .defineInRange("trainingCooldownSeconds", 30, 0, 3600);
        // The two energy caps and the Hakai cost are bounded independently, each within 1 to
        // 100,000, and nothing here relates one to another.
        DESTROYER_APPRENTICE_ENERGY_CAP = builder
                .defineInRange("apprenticeEnergyCap", 100, 1, 100000);
        DESTROYER_APPOINTED_ENERGY_CAP = builder
                .defineInRange("appointedEnergyCap", 200, 1, 100000);
        DESTROYER_HAKAI_ENERGY_COST = builder
                .defineInRange("hakaiEnergyCost", 25, 1, 100000);
        DESTROYER_HAKAI_DAMAGE = builder
                .comment("Bounded Minecraft-health damage dealt by the alpha.8 Hakai action.")
                .defineInRange("hakaiDamage", 24.0, 1.0, 1000.0);
        builder.pop();
        // Closes the outer v095 section opened at the top, so the pushes and pops balance before
        // build().
        builder.pop();

        SPEC = builder.build();
    }

    /**
     * The arguments are positional and must follow the parameter order of the Values constructor
     * exactly. Many neighbouring options share a type, such as the boolean flags and the int
     * limits, so a swapped pair would still compile and silently assign the wrong settings. Each
     * get() reads the currently loaded value, so the record reflects the file as it stands at the
     * moment of this call.
     */
    static V095ServerPolicySnapshot.Values values() {
        return new V095ServerPolicySnapshot.Values(STRICT_DEFINITION_VALIDATION.get(),
                PRESERVE_UNKNOWN_SAVE_DATA.get(), RESTORE_BEERUS_UNLOCK_FROM_ADVANCEMENT.get(),
                ALLOW_SINGLEPLAYER_OWNER_DIAGNOSTICS.get(), DIAGNOSTICS_PERMISSION_LEVEL.get(),
                REQUESTS_PER_SECOND.get(), MAX_CUSTOM_PLANETS.get(), MAX_CUSTOM_FORMS.get(),
                MAX_DEFINITION_BYTES.get(), MAX_STRING_LENGTH.get(), MAX_ARRAY_ENTRIES.get(), MAX_MULTIPLIER.get(),
                MAX_REGISTRY_SYNC_BYTES.get(), MAX_DEFINITIONS_PER_SYNC.get(),
                DEEP_SPACE_ENABLED.get(), CUSTOM_PLANET_DEFINITIONS_ENABLED.get(),
                CUSTOM_FORM_DEFINITIONS_ENABLED.get(), PLANET_REQUIRED_POWER_MULTIPLIER.get(),
                DEEP_SPACE_ENEMY_POWER_MULTIPLIER.get(), DEEP_SPACE_ENVIRONMENT_DAMAGE_MULTIPLIER.get(),
                PLANET_REWARD_MULTIPLIER.get(), MOON_REWARD_MULTIPLIER.get(),
                TOURNAMENT_NPC_POWER_MULTIPLIER.get(),
                PLAYER_ARM_BAND_REQUESTS_ENABLED.get(),
                CROSS_RACE_ARM_BAND_FUSION_ENABLED.get(),
                parsePoolIds(DESTROYER_UNIVERSE_POOLS.get()),
                MAX_DESTROYERS_PER_POOL.get(), MAX_DESTROYER_APPRENTICES_PER_POOL.get(),
                DESTROYER_REQUIRE_BEERUS_TRAVEL.get(), DESTROYER_REQUIRE_BUU_SAGA.get(),
                DESTROYER_REQUIRE_GOD_KI.get(), DESTROYER_PVP_HAKAI.get(),
                DESTROYER_ENVIRONMENTAL_HAKAI.get(),
                DESTROYER_TRAINING_PER_SESSION.get(),
                DESTROYER_TRAINING_COOLDOWN_SECONDS.get(), DESTROYER_APPRENTICE_ENERGY_CAP.get(),
                DESTROYER_APPOINTED_ENERGY_CAP.get(), DESTROYER_HAKAI_ENERGY_COST.get(),
                DESTROYER_HAKAI_DAMAGE.get());
    }

    /**
     * Splits the text on commas, trims and lower-cases each part, drops blanks and keeps only the
     * first occurrence of each ID, in order. For example, " Universe7, ,universe7,UNIVERSE6" gives
     * [universe7, universe6], while null, "" or ",, " gives [universe7]. The returned list is
     * unmodifiable.
     */
    private static List<String> parsePoolIds(String value) {
        ArrayList<String> ids = new ArrayList<>();
        if (value == null) { return List.of("universe7"); }
        for (String id : value.split(",")) {
            // Locale.ROOT keeps lower-casing the same under every default locale, so an ID such as
            // "UNIVERSE7" normalizes identically on any machine.
            String normalized = id.trim().toLowerCase(Locale.ROOT);
            // Keeping only the first occurrence preserves order, so the first pool listed stays
            // first after deduplication.
            if (!normalized.isEmpty() && !ids.contains(normalized)) { ids.add(normalized); }
        }
        return ids.isEmpty() ? List.of("universe7") : List.copyOf(ids);
    }

    private V095Config() {
    }
}
