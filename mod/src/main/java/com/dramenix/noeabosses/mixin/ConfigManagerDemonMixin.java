/*
 * Hooks ConfigManager at several load and sync points. Before initialize and loadAllRaces it runs
 * the addon installers in the order listed. At the start of a server sync batch it clears
 * V095CustomDefinitionNames, which is then refilled from each synced config. After getLoadedRaces
 * and getRaceCharacter it adjusts the results: alien moves last, and the demon, glind, alien and
 * sphinxian configs get their form costs ensured.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.AlienRaceConfigInstaller;
import com.dramenix.noeabosses.BioAndroidDataConfigInstaller;
import com.dramenix.noeabosses.DemonRaceConfigInstaller;
import com.dramenix.noeabosses.DmzAddonFormOverlayInstaller;
import com.dramenix.noeabosses.MajinMimicConfigInstaller;
import com.dramenix.noeabosses.NoeaFormSkillRegistry;
import com.dramenix.noeabosses.SphinxianRaceConfigInstaller;
import com.dramenix.noeabosses.V095CustomDefinitionNames;
import com.dramenix.noeabosses.V095CustomDefinitionRegistry;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Installs the addon race and form configs before upstream loads them, tracks synced
 * custom display names, and makes sure addon races get their form costs.
 */
@Mixin(value = ConfigManager.class, remap = false)
public abstract class ConfigManagerDemonMixin {

    // Moves "alien" to the end of the loaded race list.
    @Inject(method = "getLoadedRaces", at = @At("RETURN"), cancellable = true)
    private static void noea$raceOrder(CallbackInfoReturnable<List<String>> cir) {
        // Copies into a new list so the upstream list is never changed in place. If "alien" is
        // absent, the original result is kept. remove drops only the first match, so a duplicate
        // would stay where it is. Example: [alien, human, demon] becomes [human, demon, alien].
        ArrayList<String> races = new ArrayList<>(cir.getReturnValue());
        if (races.remove("alien")) {
            races.add("alien");
            cir.setReturnValue(races);
        }
    }

    /**
     * Runs at HEAD, so all three installers finish before any of initialize's own code runs.
     */
    @Inject(method = "initialize", at = @At("HEAD"))
    private static void noeabosses$installAddonFormsBeforeInitialScan(CallbackInfo ci) {
        DmzAddonFormOverlayInstaller.installMissing();
        BioAndroidDataConfigInstaller.installBeforeInitialScan();
        MajinMimicConfigInstaller.installBeforeInitialScan();
    }

    /**
     * The race installers run first and V095CustomDefinitionRegistry.reloadDefault runs last, all
     * before loadAllRaces does any of its own work.
     */
    @Inject(method = "loadAllRaces", at = @At("HEAD"))
    private static void noeabosses$installDemonRace(CallbackInfo ci) {
        DemonRaceConfigInstaller.installMissing();
        SphinxianRaceConfigInstaller.installMissing();
        AlienRaceConfigInstaller.installMissing();
        V095CustomDefinitionRegistry.reloadDefault();
    }

    /**
     * Clearing at the start of the batch keeps names from an earlier sync from carrying over into
     * the new one.
     */
    @Inject(method = "beginServerSyncBatch", at = @At("HEAD"))
    private static void noeabosses$clearCustomNamesBeforeServerSync(CallbackInfo ci) {
        V095CustomDefinitionNames.clear();
    }

    /**
     * Targets the third Map.put call in applySpecificSyncedConfig (ordinal counts from zero) and
     * runs just after it. require = 1 makes loading fail if that call can't be found.
     */
    @Inject(
            method = "applySpecificSyncedConfig",
            at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", ordinal = 2, shift = At.Shift.AFTER),
            require = 1)
    private static void noeabosses$captureCustomDisplayNames(String syncPath, String json, CallbackInfoReturnable<Boolean> cir) {
        // Receives the raw path and JSON given to applySpecificSyncedConfig, not the value that
        // was just put into the map.
        V095CustomDefinitionNames.acceptSyncedConfig(syncPath, json);
    }

    @Inject(method = "getRaceCharacter", at = @At("RETURN"))
    private static void noeabosses$ensureDemonFormPrices(String raceName, CallbackInfoReturnable<RaceCharacterConfig> cir) {
        // The hook is not cancellable and never replaces the result, so costs are added by
        // changing the returned config object itself. Names match ignoring case, so "Demon" and
        // "DEMON" both count. Any other race name leaves the config untouched.
        if ("demon".equalsIgnoreCase(raceName)) {
            NoeaFormSkillRegistry.ensureDemonFormCosts(cir.getReturnValue());
        } else if ("glind".equalsIgnoreCase(raceName)) {
            NoeaFormSkillRegistry.ensureGlindFormCosts(cir.getReturnValue());
        } else if ("alien".equalsIgnoreCase(raceName)) {
            NoeaFormSkillRegistry.ensureAlienFormCosts(cir.getReturnValue());
        } else if ("sphinxian".equalsIgnoreCase(raceName)) {
            NoeaFormSkillRegistry.ensureSphinxianFormCosts(cir.getReturnValue());
        }
    }
}
