/*
 * Overrides parts of TransformationsHelper for the forms gamma, gamma120 and gamma150 in the
 * "androidforms" group. Selection, candidate and name-list changes apply only to bioandroid or
 * human characters whose gamma data has gammaUnlocked set. A form must also have its unlock level
 * at or below the character's skill level. The descent override checks only the group and form
 * name. When a gate does not match, the helper's own logic decides.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.GammaData;
import com.dramenix.noeabosses.client.GammaClientPacketHandler;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Extends DMZ's transformation helper without replacing it.
 */
@Mixin(value = TransformationsHelper.class, remap = false)
public abstract class BioAndroidGammaTransformMixin {

    @Inject(method = "getPreviousForm", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noea$gammaDescentOrder(StatsData stats, CallbackInfoReturnable<FormConfig.FormData> cir) {
        var character = stats.getCharacter();
        // Group is checked without regard to case and race is not checked, so this ordering
        // applies to any race.
        if (!"androidforms".equalsIgnoreCase(character.getActiveFormGroup())) return;
        // An empty name means the base form, which has no previous form.
        String previous = switch (character.getActiveForm()) {
            case "gamma150" -> "gamma120";
            case "gamma120" -> "gamma";
            case "gamma" -> "";
            default -> null;
        };
        if (previous != null) cir.setReturnValue(previous.isEmpty()
                ? null : ConfigManager.getForm(character.getRaceName(), "androidforms", previous));
    }

    @Inject(method = "isSelectableForm", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noeabosses$allowBioGammaSelection(
            StatsData stats,
            String group,
            String formName,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Null inputs leave the decision to the original method.
        if (stats == null || stats.getCharacter() == null || formName == null) return;
        String race = stats.getCharacter().getRaceName();
        String form = formName.toLowerCase(Locale.ROOT);
        // The form name is lowercased, so "Gamma120" matches; the list check uses the lowercased
        // form, while the config lookup below keeps the original casing.
        if (!"androidforms".equalsIgnoreCase(group) || !List.of("gamma", "gamma120", "gamma150").contains(form)) return;
        // A locked gamma form is rejected outright, whatever the original method would have
        // returned.
        if (!noeabosses$isUnlockedBioGamma(stats, race, group)) {
            cir.setReturnValue(false);
            return;
        }
        FormConfig.FormData data = ConfigManager.getForm(race, group, formName);
        // If the config is missing or the skill is too low, no value is set and the original
        // decides. Example: unlock level 3 with skill level 2 falls through.
        if (data != null && data.getUnlockOnSkillLevel() <= stats.getSkills().getSkillLevel("androidforms")) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getNextFormCandidate", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noeabosses$selectBioGammaCandidate(StatsData stats, CallbackInfoReturnable<FormConfig.FormData> cir) {
        if (stats == null || stats.getCharacter() == null) return;
        String race = stats.getCharacter().getRaceName();
        String group = stats.getCharacter().getSelectedFormGroup();
        String selected = stats.getCharacter().getSelectedForm();
        // Any selected name beginning with "gamma" qualifies here, not only the three listed
        // forms.
        if (!noeabosses$isUnlockedBioGamma(stats, race, group) || selected == null || !selected.toLowerCase(Locale.ROOT).startsWith("gamma")) return;
        FormConfig.FormData candidate = ConfigManager.getForm(race, group, selected);
        if (candidate != null && candidate.getUnlockOnSkillLevel() <= stats.getSkills().getSkillLevel("androidforms")) cir.setReturnValue(candidate);
    }

    @Inject(method = "getSelectableFormNames", at = @At("RETURN"), cancellable = true, remap = false)
    private static void noea$gammaNames(StatsData stats, String race, String group, CallbackInfoReturnable<List<String>> cir) {
        // Injected at RETURN, so the original list is kept and only missing gamma names are added.
        if (!noeabosses$isUnlockedBioGamma(stats, race, group)) return;
        // Copies the original result so that names can be appended without changing the list the
        // original returned.
        var forms = new ArrayList<>(cir.getReturnValue());
        for (String name : List.of("gamma", "gamma120", "gamma150")) {
            var data = ConfigManager.getForm(race, group, name);
            // The contains check keeps names the original already listed from appearing twice.
            if (data != null && data.getUnlockOnSkillLevel() <= stats.getSkills().getSkillLevel(group) && !forms.contains(name)) forms.add(name);
        }
        cir.setReturnValue(forms);
    }

    private static boolean noeabosses$isUnlockedBioGamma(StatsData stats, String race, String group) {
        // Returns false for null stats or player, for races other than bioandroid or human, and
        // for groups other than "androidforms".
        if (stats == null || stats.getPlayer() == null || (!"bioandroid".equalsIgnoreCase(race) && !"human".equalsIgnoreCase(race)) || !"androidforms".equalsIgnoreCase(group)) return false;
        var player = stats.getPlayer();
        // The client reads the synced copy; the server reads the player's own data.
        var data = player.m_9236_().m_5776_() ? GammaClientPacketHandler.get(player.m_20148_()) : GammaData.get(player);
        // Null data counts as locked.
        return data != null && data.gammaUnlocked;
    }

}
