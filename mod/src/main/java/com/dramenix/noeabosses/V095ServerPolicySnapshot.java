/*
 * Holds the active server policy as an immutable record in a static atomic reference, starting
 * from DEFAULT_VALUES at revision 0. refreshFromConfig sends V095Config.values() through validate.
 * Any error keeps the current snapshot and returns the messages; otherwise build makes a new
 * snapshot with the next revision and swaps it in. build also joins every value into one string
 * and stores its SHA-256 as the fingerprint, which V095PlayerData saves and the sync packet sends,
 * so changing any value changes the fingerprint.
 */
package com.dramenix.noeabosses;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Immutable server policy used by network handlers and encoded into save data. */
public record V095ServerPolicySnapshot(
        int schemaVersion,
        int revision,
        boolean strictDefinitionValidation,
        boolean preserveUnknownSaveData,
        boolean restoreBeerusUnlockFromAdvancement,
        boolean allowSingleplayerOwnerDiagnostics,
        int diagnosticsPermissionLevel,
        int requestsPerSecond,
        int maximumCustomPlanets,
        int maximumCustomForms,
        int maximumDefinitionBytes,
        int maximumStringLength,
        int maximumArrayEntries,
        double maximumMultiplier,
        int maximumRegistrySyncBytes,
        int maximumDefinitionsPerSync,
        boolean deepSpaceEnabled,
        boolean customPlanetDefinitionsEnabled,
        boolean customFormDefinitionsEnabled,
        double planetRequiredPowerMultiplier,
        double deepSpaceEnemyPowerMultiplier,
        double deepSpaceEnvironmentDamageMultiplier,
        double planetRewardMultiplier,
        double moonRewardMultiplier,
        double tournamentNpcPowerMultiplier,
        boolean playerArmBandRequestsEnabled,
        boolean crossRaceArmBandFusionEnabled,
        List<String> destroyerUniversePools,
        int maximumDestroyersPerPool,
        int maximumDestroyerApprenticesPerPool,
        boolean destroyerRequireBeerusTravel,
        boolean destroyerRequireBuuSaga,
        boolean destroyerRequireGodKi,
        boolean destroyerPvpHakai,
        boolean destroyerEnvironmentalHakai,
        int destroyerTrainingPerSession,
        int destroyerTrainingCooldownSeconds,
        int destroyerApprenticeEnergyCap,
        int destroyerAppointedEnergyCap,
        int destroyerHakaiEnergyCost,
        double destroyerHakaiDamage,
        String fingerprint
) {
    // Also the first part of the fingerprint input, so changing it changes every fingerprint.
    public static final int SCHEMA_VERSION = 1;
    // Positional, so the order must match Values: after the four flags, 2 is
    // diagnosticsPermissionLevel, 4 requestsPerSecond, 32 planets, 512 forms, then 262144
    // definition bytes, 256 string length, 256 array entries, 100.0 multiplier, 1048576 sync
    // bytes, 64 definitions. These values pass every rule in validate, e.g. 262144 does not exceed
    // 1048576 and 100 ≤ 200 ≥ 25 for the energy caps and cost.
    static final Values DEFAULT_VALUES = new Values(
            true, true, true, true, 2, 4, 32, 512, 256 * 1024, 256, 256, 100.0,
            1024 * 1024, 64, true, true, true, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, true, true,
            List.of("universe7"), 1, 4, true, true, true, false, false, 10, 30, 100, 200, 25, 24.0);
    // incrementAndGet makes the first successful activation revision 1, after the default's 0; a
    // refresh that fails validation uses no revision.
    private static final AtomicInteger NEXT_REVISION = new AtomicInteger();
    private static final AtomicReference<V095ServerPolicySnapshot> CURRENT =
            new AtomicReference<>(build(DEFAULT_VALUES, 0));

    public static V095ServerPolicySnapshot current() {
        // Returns whichever snapshot was set last; the records are not mutated, so callers may
        // keep one across a tick.
        return CURRENT.get();
    }

    public static RefreshResult refreshFromConfig() {
        return validateAndActivate(V095Config.values());
    }

    static RefreshResult validateAndActivate(Values values) {
        // Validation comes first; build and set run only when the error list is empty, and on
        // failure the result carries the unchanged current snapshot.
        List<String> errors = validate(values);
        if (!errors.isEmpty()) return new RefreshResult(false, current(), errors);
        V095ServerPolicySnapshot next = build(values, NEXT_REVISION.incrementAndGet());
        CURRENT.set(next);
        return new RefreshResult(true, next, List.of());
    }

    // Collects every violation rather than stopping at the first, and returns an unmodifiable
    // list; null input yields a single message.
    public static List<String> validate(Values values) {
        ArrayList<String> errors = new ArrayList<>();
        if (values == null) return List.of("policy values are missing");
        // Bounds are inclusive: requestsPerSecond 20 passes, while 21 adds "requestsPerSecond must
        // be between 1 and 20".
        range(errors, "diagnosticsPermissionLevel", values.diagnosticsPermissionLevel(), 2, 4);
        range(errors, "requestsPerSecond", values.requestsPerSecond(), 1, 20);
        range(errors, "maximumCustomPlanets", values.maximumCustomPlanets(), 0, 128);
        range(errors, "maximumCustomForms", values.maximumCustomForms(), 0, 2048);
        range(errors, "maximumDefinitionBytes", values.maximumDefinitionBytes(), 4096, 1024 * 1024);
        range(errors, "maximumStringLength", values.maximumStringLength(), 16, 1024);
        range(errors, "maximumArrayEntries", values.maximumArrayEntries(), 1, 1024);
        range(errors, "maximumRegistrySyncBytes", values.maximumRegistrySyncBytes(), 16 * 1024, 8 * 1024 * 1024);
        range(errors, "maximumDefinitionsPerSync", values.maximumDefinitionsPerSync(), 1, 256);
        finiteRange(errors, "planetRequiredPowerMultiplier", values.planetRequiredPowerMultiplier(), 0.05D, 20.0D);
        finiteRange(errors, "deepSpaceEnemyPowerMultiplier", values.deepSpaceEnemyPowerMultiplier(), 0.05D, 20.0D);
        finiteRange(errors, "deepSpaceEnvironmentDamageMultiplier", values.deepSpaceEnvironmentDamageMultiplier(), 0.0D, 20.0D);
        finiteRange(errors, "planetRewardMultiplier", values.planetRewardMultiplier(), 0.0D, 20.0D);
        finiteRange(errors, "moonRewardMultiplier", values.moonRewardMultiplier(), 0.0D, 20.0D);
        finiteRange(errors, "tournamentNpcPowerMultiplier", values.tournamentNpcPowerMultiplier(), 0.05D, 20.0D);
        // A null or empty list gives one error and skips the per-entry checks.
        if (values.destroyerUniversePools() == null || values.destroyerUniversePools().isEmpty()) {
            errors.add("destroyerUniversePools must contain at least one pool ID");
        } else {
            // An over-long list is reported, but its entries are still checked.
            if (values.destroyerUniversePools().size() > 16) errors.add("destroyerUniversePools cannot contain more than 16 entries");
            HashSet<String> uniquePools = new HashSet<>();
            for (String pool : values.destroyerUniversePools()) {
                // Each bad entry adds its own copy of the message, so "Universe7" fails on the
                // upper-case letter, and "universe7" listed twice fails on the second occurrence.
                if (pool == null || !pool.matches("[a-z0-9_.-]{1,32}")) {
                    errors.add("destroyer universe pool IDs must match [a-z0-9_.-]{1,32}");
                } else if (!uniquePools.add(pool)) {
                    errors.add("destroyer universe pool IDs must be unique");
                }
            }
        }
        range(errors, "maximumDestroyersPerPool", values.maximumDestroyersPerPool(), 1, 8);
        range(errors, "maximumDestroyerApprenticesPerPool", values.maximumDestroyerApprenticesPerPool(), 0, 32);
        range(errors, "destroyerTrainingPerSession", values.destroyerTrainingPerSession(), 1, 100);
        range(errors, "destroyerTrainingCooldownSeconds", values.destroyerTrainingCooldownSeconds(), 0, 3600);
        range(errors, "destroyerApprenticeEnergyCap", values.destroyerApprenticeEnergyCap(), 1, 100_000);
        range(errors, "destroyerAppointedEnergyCap", values.destroyerAppointedEnergyCap(), 1, 100_000);
        range(errors, "destroyerHakaiEnergyCost", values.destroyerHakaiEnergyCost(), 1, 100_000);
        // The cross-field rules require apprentice cap ≤ appointed cap ≥ Hakai cost; apprentice
        // 150 with appointed 100 fails. They run even after a range error, so one bad value can
        // yield two messages.
        if (values.destroyerAppointedEnergyCap() < values.destroyerApprenticeEnergyCap())
            errors.add("destroyerAppointedEnergyCap cannot be lower than destroyerApprenticeEnergyCap");
        if (values.destroyerHakaiEnergyCost() > values.destroyerAppointedEnergyCap())
            errors.add("destroyerHakaiEnergyCost cannot exceed destroyerAppointedEnergyCap");
        // Double.isFinite is tested first because NaN fails every comparison and would otherwise
        // slip through the bound checks.
        if (!Double.isFinite(values.destroyerHakaiDamage()) || values.destroyerHakaiDamage() < 1.0D
                || values.destroyerHakaiDamage() > 1000.0D)
            errors.add("destroyerHakaiDamage must be finite and between 1.0 and 1000.0");
        if (!Double.isFinite(values.maximumMultiplier()) || values.maximumMultiplier() < 1.0D
                || values.maximumMultiplier() > 1000.0D)
            errors.add("maximumMultiplier must be finite and between 1.0 and 1000.0");
        // The two ranges overlap, so this catches pairs that each pass alone: 1048576 definition
        // bytes with 16384 sync bytes is rejected.
        if (values.maximumDefinitionBytes() > values.maximumRegistrySyncBytes())
            errors.add("maximumDefinitionBytes cannot exceed maximumRegistrySyncBytes");
        return List.copyOf(errors);
    }

    private static void range(List<String> errors, String name, int value, int minimum, int maximum) {
        // Both bounds are inclusive.
        if (value < minimum || value > maximum)
            errors.add(name + " must be between " + minimum + " and " + maximum);
    }

    private static void finiteRange(List<String> errors, String name, double value, double minimum, double maximum) {
        // Rejects NaN and both infinities before the bounds, since a NaN would pass both
        // comparisons.
        if (!Double.isFinite(value) || value < minimum || value > maximum)
            errors.add(name + " must be finite and between " + minimum + " and " + maximum);
    }

    private static V095ServerPolicySnapshot build(Values values, int revision) {
        // Every Values field goes in declaration order, separated by "|", with pools joined by
        // ",". Reordering the pools or adding a field gives a new fingerprint. The pool list must
        // be non-null here; validate guarantees that on the refresh path.
        String canonical = SCHEMA_VERSION + "|" + values.strictDefinitionValidation() + "|"
                + values.preserveUnknownSaveData() + "|" + values.restoreBeerusUnlockFromAdvancement() + "|"
                + values.allowSingleplayerOwnerDiagnostics() + "|" + values.diagnosticsPermissionLevel() + "|"
                + values.requestsPerSecond() + "|" + values.maximumCustomPlanets() + "|"
                + values.maximumCustomForms() + "|" + values.maximumDefinitionBytes() + "|"
                + values.maximumStringLength() + "|" + values.maximumArrayEntries() + "|"
                + values.maximumMultiplier() + "|" + values.maximumRegistrySyncBytes() + "|"
                + values.maximumDefinitionsPerSync() + "|" + values.deepSpaceEnabled() + "|"
                + values.customPlanetDefinitionsEnabled() + "|" + values.customFormDefinitionsEnabled() + "|"
                + values.planetRequiredPowerMultiplier() + "|" + values.deepSpaceEnemyPowerMultiplier() + "|"
                + values.deepSpaceEnvironmentDamageMultiplier() + "|" + values.planetRewardMultiplier() + "|"
                + values.moonRewardMultiplier() + "|" + values.tournamentNpcPowerMultiplier() + "|"
                + values.playerArmBandRequestsEnabled() + "|" + values.crossRaceArmBandFusionEnabled() + "|"
                + String.join(",", values.destroyerUniversePools()) + "|" + values.maximumDestroyersPerPool()
                + "|" + values.maximumDestroyerApprenticesPerPool() + "|"
                + values.destroyerRequireBeerusTravel() + "|" + values.destroyerRequireBuuSaga() + "|"
                + values.destroyerRequireGodKi() + "|" + values.destroyerPvpHakai() + "|"
                + values.destroyerEnvironmentalHakai() + "|" + values.destroyerTrainingPerSession() + "|"
                + values.destroyerTrainingCooldownSeconds() + "|" + values.destroyerApprenticeEnergyCap() + "|"
                + values.destroyerAppointedEnergyCap() + "|" + values.destroyerHakaiEnergyCost() + "|"
                + values.destroyerHakaiDamage();
        // Components follow the record's declared order. List.copyOf gives the snapshot its own
        // unmodifiable pool list, so later changes to the caller's list do not reach it.
        return new V095ServerPolicySnapshot(SCHEMA_VERSION, revision,
                values.strictDefinitionValidation(), values.preserveUnknownSaveData(),
                values.restoreBeerusUnlockFromAdvancement(), values.allowSingleplayerOwnerDiagnostics(),
                values.diagnosticsPermissionLevel(), values.requestsPerSecond(),
                values.maximumCustomPlanets(), values.maximumCustomForms(),
                values.maximumDefinitionBytes(), values.maximumStringLength(),
                values.maximumArrayEntries(), values.maximumMultiplier(),
                values.maximumRegistrySyncBytes(), values.maximumDefinitionsPerSync(),
                values.deepSpaceEnabled(), values.customPlanetDefinitionsEnabled(),
                values.customFormDefinitionsEnabled(), values.planetRequiredPowerMultiplier(),
                values.deepSpaceEnemyPowerMultiplier(), values.deepSpaceEnvironmentDamageMultiplier(),
                values.planetRewardMultiplier(), values.moonRewardMultiplier(),
                values.tournamentNpcPowerMultiplier(), values.playerArmBandRequestsEnabled(),
                values.crossRaceArmBandFusionEnabled(), List.copyOf(values.destroyerUniversePools()),
                values.maximumDestroyersPerPool(), values.maximumDestroyerApprenticesPerPool(),
                values.destroyerRequireBeerusTravel(), values.destroyerRequireBuuSaga(),
                values.destroyerRequireGodKi(), values.destroyerPvpHakai(),
                values.destroyerEnvironmentalHakai(), values.destroyerTrainingPerSession(),
                values.destroyerTrainingCooldownSeconds(), values.destroyerApprenticeEnergyCap(),
                values.destroyerAppointedEnergyCap(), values.destroyerHakaiEnergyCost(),
                values.destroyerHakaiDamage(),
                sha256(canonical));
    }

    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            // 32 digest bytes become 64 upper-case hex characters, matching the 64-character
            // limits in the save data and the sync packet.
            return HexFormat.of().withUpperCase().formatHex(digest);
        } catch (NoSuchAlgorithmException impossible) {
            // The checked exception is rethrown unchecked, so callers of build need no handler.
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    public String shortFingerprint() {
        // Returns the first 12 characters of the 64-character hex fingerprint, or the whole string
        // when it is shorter.
        return fingerprint.substring(0, Math.min(12, fingerprint.length()));
    }

    // Raw, unvalidated policy input whose component order is relied on by DEFAULT_VALUES and by
    // build.
    public record Values(
            boolean strictDefinitionValidation,
            boolean preserveUnknownSaveData,
            boolean restoreBeerusUnlockFromAdvancement,
            boolean allowSingleplayerOwnerDiagnostics,
            int diagnosticsPermissionLevel,
            int requestsPerSecond,
            int maximumCustomPlanets,
            int maximumCustomForms,
            int maximumDefinitionBytes,
            int maximumStringLength,
            int maximumArrayEntries,
            double maximumMultiplier,
            int maximumRegistrySyncBytes,
            int maximumDefinitionsPerSync,
            boolean deepSpaceEnabled,
            boolean customPlanetDefinitionsEnabled,
            boolean customFormDefinitionsEnabled,
            double planetRequiredPowerMultiplier,
            double deepSpaceEnemyPowerMultiplier,
            double deepSpaceEnvironmentDamageMultiplier,
            double planetRewardMultiplier,
            double moonRewardMultiplier,
            double tournamentNpcPowerMultiplier,
            boolean playerArmBandRequestsEnabled,
            boolean crossRaceArmBandFusionEnabled,
            List<String> destroyerUniversePools,
            int maximumDestroyersPerPool,
            int maximumDestroyerApprenticesPerPool,
            boolean destroyerRequireBeerusTravel,
            boolean destroyerRequireBuuSaga,
            boolean destroyerRequireGodKi,
            boolean destroyerPvpHakai,
            boolean destroyerEnvironmentalHakai,
            int destroyerTrainingPerSession,
            int destroyerTrainingCooldownSeconds,
            int destroyerApprenticeEnergyCap,
            int destroyerAppointedEnergyCap,
            int destroyerHakaiEnergyCost,
            double destroyerHakaiDamage
    ) {}

    public record RefreshResult(boolean activated, V095ServerPolicySnapshot snapshot, List<String> errors) {
        public RefreshResult {
            // Stores an unmodifiable copy; per List.copyOf, a null list or null element throws.
            errors = List.copyOf(errors);
        }
    }
}
