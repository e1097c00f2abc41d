/*
 * Backs the admin commands with a permission check, a validation pass, a state report and a
 * per-player migration. Validation reloads policy, definition directories, custom definitions and
 * config, then checks the legacy report and world data. Report only reads the last known state.
 * Results go back to the source as aqua success or red failure lines, and every command returns 1
 * on success and 0 otherwise.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class V095AdminService {

    /**
     * Grants access when the source holds the policy's diagnostics permission level. Otherwise a
     * ServerPlayer source passes only if the policy allows singleplayer owner diagnostics and the
     * server's m_7779_ check on that player's profile holds.
     */
    public static boolean authorized(CommandSourceStack source) {
        V095ServerPolicySnapshot policy = V095ServerPolicySnapshot.current();
        if (source.m_6761_(policy.diagnosticsPermissionLevel())) {
            return true;
        }
        return policy.allowSingleplayerOwnerDiagnostics()
                && source.m_81373_() instanceof ServerPlayer player
                && source.m_81377_().m_7779_(player.m_36316_());
    }

    /**
     * Reload order matters: policy first, then the directories are ensured before custom
     * definitions are reloaded, then ConfigManager. The legacy report is only read here. The
     * pass/fail summary line is sent before the detailed failure lines.
     */
    public static int validate(CommandSourceStack source) {
        V095ServerPolicySnapshot.RefreshResult refresh = V095ServerPolicySnapshot.refreshFromConfig();
        V095DefinitionDirectories.Status directories = V095DefinitionDirectories.ensureDefault();
        V095CustomDefinitionRegistry.Snapshot definitions = V095CustomDefinitionRegistry.reloadDefault();
        ConfigManager.reload();
        V095LegacyConfigInspector.Report legacy = V095LegacyConfigInspector.lastReport();
        V095WorldData world = V095WorldData.get(source.m_81377_().m_129783_());
        // Passes only if all five checks hold, so one policy error fails validation even when the
        // definitions and world data are fine.
        boolean valid = refresh.errors().isEmpty() && directories.ready()
                && definitions.errors().isEmpty() && legacy.valid() && !world.futureSchema();
        source.m_288197_(() -> Component.m_237113_(valid ? "v0.95 validation PASSED." : "v0.95 validation FAILED.")
                .m_130940_(valid ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        for (String error : refresh.errors()) {
            failure(source, "Policy: " + error);
        }
        for (String error : directories.errors()) {
            failure(source, "Directories: " + error);
        }
        for (String error : definitions.errors()) {
            failure(source, "Custom definitions: " + error);
        }
        for (String error : legacy.errors()) {
            failure(source, "v0.90 config: " + error);
        }
        // Future-schema world data is only reported; its schema version is shown and nothing is
        // changed.
        if (world.futureSchema()) {
            failure(source, "World data schema " + world.schemaVersion()
                    + " is newer than this build supports; it was not downgraded.");
        }
        // Pushes the refreshed policy to every online player, whether or not validation passed.
        for (ServerPlayer player : source.m_81377_().m_6846_().m_11314_()) {
            V095Network.syncPolicy(player);
        }
        return valid ? 1 : 0;
    }

    /**
     * Reloads nothing, so it can differ from what validate would find. A null player skips the
     * per-player section.
     */
    public static int report(CommandSourceStack source, ServerPlayer player) {
        V095ServerPolicySnapshot policy = V095ServerPolicySnapshot.current();
        V095DefinitionDirectories.Status directories = V095DefinitionDirectories.lastStatus();
        V095CustomDefinitionRegistry.Snapshot definitions = V095CustomDefinitionRegistry.current();
        V095LegacyConfigInspector.Report legacy = V095LegacyConfigInspector.lastReport();
        V095WorldData world = V095WorldData.get(source.m_81377_().m_129783_());
        success(source, "Noea alpha.8 foundation report:");
        success(source, "Policy schema=" + policy.schemaVersion() + ", revision=" + policy.revision()
                + ", fingerprint=" + policy.shortFingerprint()
                + ", strict=" + policy.strictDefinitionValidation() + ".");
        success(source, "Limits: forms=" + policy.maximumCustomForms()
                + ", planets=" + policy.maximumCustomPlanets()
                + ", definitionBytes=" + policy.maximumDefinitionBytes()
                + ", syncBytes=" + policy.maximumRegistrySyncBytes() + ".");
        success(source, "Directories=" + (directories.ready() ? "ready" : "NOT READY")
                + " (config/noeabosses/v095/custom/forms and custom/planets).");
        success(source, "Custom definitions: forms=" + definitions.forms().size()
                + ", planets=" + definitions.planets().size()
                + ", errors=" + definitions.errors().size()
                + ", fingerprint=" + definitions.shortFingerprint() + ".");
        success(source, "Tuning: space=" + policy.deepSpaceEnabled()
                + ", planetPower=" + policy.planetRequiredPowerMultiplier()
                + "x, enemyPower=" + policy.deepSpaceEnemyPowerMultiplier()
                + "x, environmentDamage=" + policy.deepSpaceEnvironmentDamageMultiplier()
                + "x, tournamentNPC=" + policy.tournamentNpcPowerMultiplier() + "x.");
        success(source, "World schema=" + world.schemaVersion()
                + ", migrated=" + world.migrationComplete()
                + ", source=" + world.migrationSource()
                + ", legacyDataFiles=" + world.legacyWorldDataFiles().size() + ".");
        success(source, "v0.90 config=" + (legacy.present() ? "preserved" : "not found")
                + ", readable=" + legacy.valid()
                + ", recognizedKeys=" + legacy.recognizedValues().size()
                + (legacy.fingerprint().isEmpty() ? "." : ", fingerprint=" + legacy.shortFingerprint() + "."));
        success(source, "Network=noeabosses:v095 protocol " + V095Network.protocolVersion()
                + ", packet IDs 0..8; legacy channels unchanged.");
        success(source, "Composition=server-authoritative shadow resolver; use F8 or /noea v095 composition to inspect the current result.");
        if (player != null) {
            // Loads the player data without migrating it. The Beerus unlock is shown both from
            // that data and from the entity tag, so a mismatch between them is visible.
            V095PlayerData data = V095PlayerData.load(player.getPersistentData());
            success(source, player.m_36316_().getName()
                    + ": player schema=" + data.schemaVersion()
                    + ", migrated=" + data.migrationComplete()
                    + ", source=" + data.migrationSource()
                    + ", v090=" + data.legacyV090Version()
                    + ", BeerusUnlock=" + data.beerusPlanetUnlocked()
                    + "/tag=" + player.m_19880_().contains("noeabosses.beerus_planet_unlocked") + ".");
            DestroyerRoleSavedData registry = DestroyerRoleSavedData.get(player.m_284548_());
            DestroyerRoleSavedData.Assignment assignment = registry.assignment(player.m_20148_());
            DestroyerProgressData progress = DestroyerProgressData.get(player);
            // trials counts the set bits of trialsMask, so a mask of 0b101 shows 2/3. Energy is
            // shown against the cap for the assigned rank.
            success(source, "Destroyer registry schema=" + registry.schemaVersion()
                    + ", revision=" + registry.revision()
                    + "; rank=" + assignment.rank().displayName()
                    + ", training=" + progress.trainingPoints() + "/100"
                    + ", trials=" + Integer.bitCount(progress.trialsMask()) + "/3"
                    + ", energy=" + progress.destructionEnergy()
                    + "/" + DestroyerRoleService.energyCap(assignment.rank()) + ".");
        }
        // Uses the same checks as validate except policy refresh errors, which report does not
        // read.
        return directories.ready() && definitions.errors().isEmpty() && !world.futureSchema() && legacy.valid() ? 1 : 0;
    }

    /**
     * Stops before any sync when the stored player schema is newer than supported. Otherwise it
     * resyncs the unlock, the policy and the destroyer role after migration and returns 1 even
     * when nothing changed.
     */
    public static int migratePlayer(CommandSourceStack source, ServerPlayer player) {
        V095PlayerData.MigrationResult migration = V095PlayerData.migrate(player);
        if (migration.futureSchema()) {
            failure(source, player.m_36316_().getName()
                    + " uses future player schema " + migration.data().schemaVersion()
                    + "; no downgrade was attempted.");
            return 0;
        }
        // Reads the unlock tag after migrate has run, so the client gets any unlock the migration
        // restored.
        SparringNetwork.syncBeerusPlanetUnlock(player,
                player.m_19880_().contains("noeabosses.beerus_planet_unlocked"));
        V095Network.syncPolicy(player);
        DestroyerRoleService.reconcile(player);
        success(source, player.m_36316_().getName()
                + " migration is complete at schema " + migration.data().schemaVersion()
                + "; source=" + migration.data().migrationSource()
                + ", changed=" + migration.changed()
                + ", restoredBeerusUnlock=" + migration.restoredBeerusUnlock() + ".");
        return 1;
    }

    /**
     * Builds the aqua message lazily through a supplier.
     */
    private static void success(CommandSourceStack source, String text) {
        source.m_288197_(() -> Component.m_237113_(text).m_130940_(ChatFormatting.AQUA), false);
    }

    private static void failure(CommandSourceStack source, String text) {
        source.m_81352_(Component.m_237113_(text).m_130940_(ChatFormatting.RED));
    }

    private V095AdminService() {}
}
