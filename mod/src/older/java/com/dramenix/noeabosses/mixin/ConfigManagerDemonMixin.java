/*
 * Adjusts the config manager's race loading and sync. The loaded race list is returned with alien
 * moved to its end. Form overlays and race files are installed at the head of initialize and of
 * loadAllRaces, so they exist before those methods read them, and the custom definition registry
 * is reloaded after the race installers. Custom display names are cleared when a server sync batch
 * starts, and each synced config is then passed to them. Each race character lookup for demon,
 * alien or sphinxian has its form costs ensured.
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

@Mixin(value = ConfigManager.class, remap = false)
public abstract class ConfigManagerDemonMixin {
    @Inject(method = "getLoadedRaces", at = @At("RETURN"), cancellable = true)
    private static void noea$raceOrder(CallbackInfoReturnable<List<String>> callback) {
        // A copy is edited, so the list returned by the original method is never changed.
        List<String> values = new ArrayList<>(callback.getReturnValue());
        // remove is true only if alien was present, and only its first occurrence moves: alien,
        // human, saiyan becomes human, saiyan, alien; without alien the original list is returned.
        if (values.remove("alien")) { values.add("alien"); callback.setReturnValue(values); }
    }

    @Inject(method = "initialize", at = @At("HEAD"))
    private static void noeabosses$installAddonFormsBeforeInitialScan(CallbackInfo callback) {
        DmzAddonFormOverlayInstaller.installMissing();
        BioAndroidDataConfigInstaller.installBeforeInitialScan();
        MajinMimicConfigInstaller.installBeforeInitialScan();
    }

    @Inject(method = "loadAllRaces", at = @At("HEAD"))
    private static void noeabosses$installDemonRace(CallbackInfo callback) {
        DemonRaceConfigInstaller.installMissing();
        SphinxianRaceConfigInstaller.installMissing();
        AlienRaceConfigInstaller.installMissing();
        V095CustomDefinitionRegistry.reloadDefault();
    }

    @Inject(method = "beginServerSyncBatch", at = @At("HEAD"))
    private static void noeabosses$clearCustomNamesBeforeServerSync(CallbackInfo callback) {
        V095CustomDefinitionNames.clear();
    }

    @Inject(method = "applySpecificSyncedConfig", at = @At("HEAD"))
    private static void noeabosses$captureCustomDisplayNames(String path, String content, CallbackInfo callback) {
        V095CustomDefinitionNames.acceptSyncedConfig(path, content);
    }

    @Inject(method = "getRaceCharacter", at = @At("RETURN"))
    private static void noeabosses$ensureDemonFormPrices(String race, CallbackInfoReturnable<RaceCharacterConfig> callback) {
        if ("demon".equalsIgnoreCase(race)) NoeaFormSkillRegistry.ensureDemonFormCosts(callback.getReturnValue());
        else if ("alien".equalsIgnoreCase(race)) NoeaFormSkillRegistry.ensureAlienFormCosts(callback.getReturnValue());
        else if ("sphinxian".equalsIgnoreCase(race)) NoeaFormSkillRegistry.ensureSphinxianFormCosts(callback.getReturnValue());
    }
}
