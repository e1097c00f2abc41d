/*
 * Takes over two steps of DMZ's quest file upgrade. Retiring obsolete defaults becomes a
 * completeness check followed by the legacy catalog migration, and existing files the migration
 * protects are not rewritten. An I/O failure stops loading rather than continuing with a
 * half-migrated catalog.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.LegacyQuestCatalogMigration;
import com.dramenix.noeabosses.LegacyWorldQuestMigrationTool;
import com.dragonminez.common.quest.QuestUpgrader;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = QuestUpgrader.class, remap = false)
public abstract class LegacyQuestCatalogMixin {

    /**
     * Shadowed so that the migration follows the upgrader's auto-update setting.
     */
    @Shadow private static boolean autoUpdateEnabled;

    @Inject(method = "retireObsoleteDefaults", at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$transactionalDefaults(Path questsRoot, boolean story, boolean merged, CallbackInfo callback) {
        // Replaces DMZ's default retirement with the legacy catalog migration.
        try {
            // The path is made absolute and normalized before its parent is taken, so a relative
            // questsRoot still yields its containing directory. This check runs before any
            // migration.
            LegacyWorldQuestMigrationTool.requireCompleteClone(questsRoot.toAbsolutePath().normalize().getParent());
            LegacyQuestCatalogMigration.migrate(questsRoot, story, merged, autoUpdateEnabled);
        } catch (IOException exception) {
            // Wrapped as unchecked because the injected method cannot throw IOException, and DMZ's
            // retirement is never reached.
            throw new IllegalStateException(
                    "Noea quest migration stopped before catalog loading; preserve the world and migration backups",
                    exception);
        }
        // Cancelling only after a successful migration means DMZ's own retirement never runs.
        callback.cancel();
    }

    @Inject(method = "upgradeOrWrite", at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$preserveUnrecognizedEdits(Path upgraded, Path canonical, JsonObject transformed,
                                                       CallbackInfo callback) {
        // Leaves protected existing files untouched.
        if (LegacyQuestCatalogMigration.protectsExisting(upgraded, canonical)) callback.cancel();
    }
}
