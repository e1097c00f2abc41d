/*
 * Redirects three TransformationsHelper calls made by FormLadder so that forms and fighter-sheet
 * queries follow SparkingFighterFormPolicy. The first redirect widens the scripted-form test in
 * build and checkRace, so personal-unlock types are treated like scripted ones. The other two wrap
 * the unlocked-form lookups in lambda$held$1. Each redirect falls back to the plain helper call
 * when the version check fails, and require = 0 lets a missing target pass silently.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.SparkingCompatibility;
import com.dramenix.noeabosses.SparkingFighterFormPolicy;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.yami.dmzsparking.fighter.FormLadder", remap = false)
public abstract class SparkingFighterLadderMixin {
    @Redirect(method = {"build(Ljava/lang/String;)Ljava/util/List;", "checkRace(Ljava/lang/String;)Ljava/util/List;"},
            at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/util/TransformationsHelper;isScriptedFormType(Ljava/lang/String;)Z"),
            require = 0)
    private static boolean noea$personalFormsStayOutsideFighterRoster(String type) {
        // && binds tighter than ||. A scripted type therefore always counts, and a personal-unlock
        // type counts only on a supported version.
        return TransformationsHelper.isScriptedFormType(type)
                || SparkingCompatibility.supportedVersion()
                && SparkingFighterFormPolicy.usesPersonalUnlock(type);
    }

    @Redirect(method = "lambda$held$1", require = 0,
            at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/util/TransformationsHelper;getUnlockedForms(Lcom/dragonminez/common/stats/StatsData;Ljava/lang/String;Ljava/lang/String;)Ljava/util/List;"))
    private static List<FormConfig.FormData> noea$mainFormRequirements(StatsData stats, String race, String group) {
        if (!SparkingCompatibility.supportedVersion()) return TransformationsHelper.getUnlockedForms(stats, race, group);
        // The original lookup is handed over unevaluated as a supplier, so queryFighterSheet, not
        // this method, decides how it is run for these stats.
        return SparkingFighterFormPolicy.queryFighterSheet(stats,
                () -> TransformationsHelper.getUnlockedForms(stats, race, group));
    }

    @Redirect(method = "lambda$held$1", require = 0,
            at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/util/TransformationsHelper;getUnlockedStackForms(Lcom/dragonminez/common/stats/StatsData;Ljava/lang/String;)Ljava/util/List;"))
    private static List<FormConfig.FormData> noea$stackFormRequirements(StatsData stats, String group) {
        if (!SparkingCompatibility.supportedVersion()) return TransformationsHelper.getUnlockedStackForms(stats, group);
        // Same wrapping as the main-form redirect, applied to the stack-form list.
        return SparkingFighterFormPolicy.queryFighterSheet(stats,
                () -> TransformationsHelper.getUnlockedStackForms(stats, group));
    }

}
