/*
 * Patches TransformationsHelper so that a few separately owned form families can be listed,
 * selected and transformed into outside the normal skill branches: created capsule forms, the
 * human Majin Android form, and the Namekian pure progress and giant forms. Every hook settles
 * ownership through the private candidate method, which returns the configured form only when
 * race, group, form name, extra player data and skill level all match, and null otherwise. HEAD
 * injections replace the helper's answer for these families, and RETURN injections filter results
 * so unowned capsule forms never get through. The revert hooks mark Majin Android humans as
 * android-upgraded before the base revert runs and resync them afterwards.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.PostBuuProgression;
import com.dramenix.noeabosses.RealisticProgression;
import com.dramenix.noeabosses.UltraEgoUnlockPolicy;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.WaifuWishEvents;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TransformationsHelper.class, remap = false)
public abstract class SpecialFormTransformMixin {
    /**
     * Runs before the original revert for unfused humans who have the Majin Android unlock: it
     * sets the android-upgraded flag again and clears the previous-form record before the original
     * revert logic sees the stats.
     */
    @Inject(method = "revertToBaseForm(Lnet/minecraft/server/level/ServerPlayer;"
            + "Lcom/dragonminez/common/stats/StatsData;Z)Z", at = @At("HEAD"), remap = false)
    private static void noea$repairMajinBase(ServerPlayer player, StatsData stats, boolean forced,
            CallbackInfoReturnable<Boolean> callback) {
        // The null check on stats comes first so the later calls never dereference null, and fused
        // players are skipped entirely.
        if (stats == null || stats.getStatus().isFused()
                || !"human".equalsIgnoreCase(stats.getCharacter().getRaceName())
                || !V090Data.getOrMigrate(player).majinAndroidUnlocked) {
            return;
        }
        stats.getStatus().setAndroidUpgraded(true);
        stats.getCharacter().clearPreviousFormRecord();
    }

    /** Resyncs Majin Android humans after they revert to their base form. */
    @Inject(method = "revertToBaseForm(Lnet/minecraft/server/level/ServerPlayer;"
            + "Lcom/dragonminez/common/stats/StatsData;Z)Z", at = @At("RETURN"), remap = false)
    private static void noea$syncMajinBase(ServerPlayer player, StatsData stats, boolean forced,
            CallbackInfoReturnable<Boolean> callback) {
        // Unlike the HEAD hook, this one does not skip fused players, so every human with the
        // unlock is resynced after each revert, whatever the original returned.
        if (stats == null || !"human".equalsIgnoreCase(stats.getCharacter().getRaceName())
                || !V090Data.getOrMigrate(player).majinAndroidUnlocked) {
            return;
        }
        WaifuWishEvents.sync(player);
    }

    /** Drops created capsule forms the player does not own from the unlocked list. */
    @Inject(method = "getUnlockedForms", at = @At("RETURN"), cancellable = true,
            remap = false, require = 1)
    private static void noea$filterUnlicensedCapsuleForms(StatsData stats, String race,
            String group, CallbackInfoReturnable<List<FormConfig.FormData>> callback) {
        // Only the createdforms group is filtered. Non-capsule entries always pass, and capsule
        // entries stay only when candidate confirms the player owns them.
        if (!"createdforms".equalsIgnoreCase(group)) return;
        callback.setReturnValue(callback.getReturnValue().stream().filter(form ->
                !CustomFormService.isCapsuleForm(group, form.getName())
                        || candidate(stats, group, form.getName()) != null).toList());
    }

    /**
     * Short-circuits the original for two families. The Majin Android group yields exactly the
     * owned majinandroid form or an empty list, and Namekian pure progress stays empty below skill
     * level 1. Every other group falls through to the original.
     */
    @Inject(method = "getUnlockedForms", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noea$ownedFamilies(StatsData stats, String race, String group,
            CallbackInfoReturnable<List<FormConfig.FormData>> callback) {
        if ("majinandroidforms".equalsIgnoreCase(group)) {
            FormConfig.FormData owned = candidate(stats, group, "majinandroid");
            callback.setReturnValue(owned == null ? List.of() : List.of(owned));
        } else if ("namekian".equalsIgnoreCase(race) && "pureprogress".equalsIgnoreCase(group)
                && stats.getSkills().getSkillLevel("pureprogress") < 1) {
            // Hide the pure progress family until its skill has been learned.
            callback.setReturnValue(List.of());
        }
    }

    /**
     * Maps the majinandroidforms type to the skill of the same name, which is the skill candidate
     * reads for that family.
     */
    @Inject(method = "getSkillNameForType", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noea$majinOwnedSkill(String type, CallbackInfoReturnable<String> callback) {
        if ("majinandroidforms".equalsIgnoreCase(type)) callback.setReturnValue("majinandroidforms");
    }

    /**
     * Refuses Ultra Ego as a stack form for a ServerPlayer who cannot yet purchase it. A null
     * group normalizes to an empty string, so it simply falls through, as do null stats and
     * non-ServerPlayer owners.
     */
    @Inject(method = "isSelectableStackForm", at = @At("HEAD"), cancellable = true,
            remap = false)
    private static void noeabosses$gateUltraEgoSelection(StatsData stats, String group, String form,
            CallbackInfoReturnable<Boolean> callback) {
        if (!"ultraego".equalsIgnoreCase(normalize(group)) || stats == null
                || !(stats.getPlayer() instanceof ServerPlayer player)
                || UltraEgoUnlockPolicy.canPurchase(player)) return;
        callback.setReturnValue(false);
    }

    @Inject(method = "isSelectableForm", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noeabosses$allowSpecialSelection(StatsData stats, String group,
            String form, CallbackInfoReturnable<Boolean> callback) {
        // Capsule forms, the Majin Android group and Namekian pure progress are decided only by
        // ownership, so a null candidate gives false. In any other group an owned candidate, such
        // as the Namekian giant form, forces true, and otherwise the original check runs.
        FormConfig.FormData candidate = candidate(stats, group, form);
        if (CustomFormService.isCapsuleForm(group, form)
                || "majinandroidforms".equalsIgnoreCase(group)
                || ("namekian".equalsIgnoreCase(stats.getCharacter().getRaceName())
                && "pureprogress".equalsIgnoreCase(group))) {
            // These families are not ordinary skill branches.
            callback.setReturnValue(candidate != null);
        } else if (candidate != null) {
            // An owned special form is always selectable.
            callback.setReturnValue(true);
        }
    }

    /** Picks the next form for Majin Pure Forms, the second created form and the
     * separately owned special families. */
    @Inject(method = "getNextFormCandidate", at = @At("HEAD"), cancellable = true,
            remap = false)
    private static void noeabosses$specialCandidate(StatsData stats,
            CallbackInfoReturnable<FormConfig.FormData> callback) {
        // Without a character there is nothing to choose from, so the original logic decides.
        if (stats == null || stats.getCharacter() == null) return;
        var character = stats.getCharacter();
        // Majin Pure Form branch. It applies when pureforms is the selected group, no pure form is
        // already active, forms are active under RealisticProgression, and the selected form fails
        // isSelectableForm, a call that also passes through the hook above.
        if ("majin".equalsIgnoreCase(character.getRaceName())
                && "pureforms".equalsIgnoreCase(character.getSelectedFormGroup())
                && (!character.hasActiveForm()
                || !"pureforms".equalsIgnoreCase(character.getActiveFormGroup()))
                && RealisticProgression.formsActive(stats)
                && !TransformationsHelper.isSelectableForm(stats, "pureforms",
                character.getSelectedForm())) {
            Optional<String> first = TransformationsHelper.getSelectableFormNames(
                    stats, "majin", "pureforms").stream().findFirst();
            // The selected Pure Form is not selectable yet, so fall back to the
            // first selectable one, or none.
            callback.setReturnValue(first.map(form -> ConfigManager.getForm(
                    "majin", "pureforms", form)).orElse(null));
            return;
        }
        // Chains created forms: while createdform is active, the next target is createdform2 if it
        // is owned (customFormTier of at least 2 and enough skill). Otherwise control drops to the
        // selected-form logic below.
        if ("createdforms".equals(normalize(character.getActiveFormGroup()))
                && "createdform".equals(
                normalize(character.getActiveForm()))) {
            FormConfig.FormData second = candidate(stats, "createdforms",
                    "createdform2");
            if (second != null) {
                callback.setReturnValue(second);
                return;
            }
        }

        // An owned selected form overrides the ordinary candidate; the special
        // families never fall back to it.
        FormConfig.FormData candidate = candidate(stats, character.getSelectedFormGroup(),
                character.getSelectedForm());
        // For example, a human with majinandroidforms selected but no unlock gets null here, so no
        // transformation target is offered at all.
        if (candidate != null
                || "majinandroidforms".equalsIgnoreCase(character.getSelectedFormGroup())
                || ("namekian".equalsIgnoreCase(character.getRaceName())
                && "pureprogress".equalsIgnoreCase(character.getSelectedFormGroup()))) {
            callback.setReturnValue(candidate);
        }
    }

    /**
     * Final check on whatever candidate was produced, including one from the original method. A
     * capsule form in the current transform target group that candidate cannot confirm as owned is
     * turned into null.
     */
    @Inject(method = "getNextFormCandidate", at = @At("RETURN"), cancellable = true,
            remap = false, require = 1)
    private static void noea$noUnlicensedNativeCapsuleFallback(StatsData stats,
            CallbackInfoReturnable<FormConfig.FormData> callback) {
        FormConfig.FormData form = callback.getReturnValue();
        if (form == null || stats == null) return;
        String group = TransformationsHelper.getTransformTargetGroup(stats);
        if (CustomFormService.isCapsuleForm(group, form.getName())
                && candidate(stats, group, form.getName()) == null) {
            callback.setReturnValue(null);
        }
    }

    /**
     * For a non-stack transformation, the owned majinandroid form counts as meeting free-transform
     * mastery and skips the original mastery test. Every other case uses the original.
     */
    @Inject(method = "meetsFreeTransformMasteryFor", at = @At("HEAD"),
            cancellable = true, remap = false)
    private static void noea$majinWishDirect(StatsData stats, String group,
            FormConfig.FormData form, boolean stack, CallbackInfoReturnable<Boolean> callback) {
        if (!stack && "majinandroidforms".equalsIgnoreCase(group)
                && form != null && "majinandroid".equalsIgnoreCase(form.getName())
                && candidate(stats, group, form.getName()) != null) {
            callback.setReturnValue(true);
        }
    }

    /**
     * Central ownership test used by every hook. Only four race, group and form combinations are
     * accepted, each tied to one skill, and the configured form comes back only when that skill's
     * level reaches the form's unlock level. Every other combination returns null.
     */
    private static FormConfig.FormData candidate(StatsData stats, String group, String form) {
        if (PostBuuProgression.locked(stats, group)) return null;
        if (stats == null || stats.getCharacter() == null || stats.getSkills() == null
                || group == null || form == null) return null;
        // Matching uses lowercase with Locale.ROOT so it does not depend on the default locale.
        // ConfigManager.getForm receives the lowercase race but the group and form exactly as they
        // were passed in.
        String race = normalize(stats.getCharacter().getRaceName());
        String normalizedGroup = normalize(group);
        String normalizedForm = normalize(form);
        // Extra per-player data comes from one of three places: a blank V090Data when there is no
        // player, V090ClientState keyed by m_20148_ when the m_5776_ check is true, and
        // V090Data.get otherwise.
        V090Data noea = stats.getPlayer() == null ? new V090Data()
                : stats.getPlayer().m_9236_().m_5776_()
                ? V090ClientState.get(stats.getPlayer().m_20148_())
                : V090Data.get(stats.getPlayer());
        // Created forms need customFormTier 1 for createdform and 2 for createdform2, so tier 1
        // owns createdform but not createdform2. The two orange Piccolo forms map to pureprogress,
        // the Namekian giant form maps to superforms, and the human majinandroid form needs the
        // unlock flag.
        String skill;
        if ("createdforms".equals(normalizedGroup)
                && ("createdform".equals(normalizedForm)
                || "createdform2".equals(normalizedForm))
                && stats.getPlayer() != null
                && noea.customFormTier >= ("createdform2".equals(
                normalizedForm) ? 2 : 1)) skill = "createdforms";
        else if ("namekian".equals(race) && "pureprogress".equals(normalizedGroup)
                && ("orangepiccolo".equals(normalizedForm)
                || "giantorangepiccolo".equals(normalizedForm)))
            skill = "pureprogress";
        else if ("namekian".equals(race) && "superforms".equals(normalizedGroup)
                && "giant".equals(normalizedForm)) skill = "superforms";
        else if ("human".equals(race) && "majinandroidforms".equals(normalizedGroup)
                && "majinandroid".equals(normalizedForm)
                && stats.getPlayer() != null
                && noea.majinAndroidUnlocked) skill = "majinandroidforms";
        else return null;
        FormConfig.FormData candidate = ConfigManager.getForm(race, group, form);
        // Pure progress has its own minimum: level 1 for orangepiccolo and level 2 for
        // giantorangepiccolo. For example, skill level 1 with giantorangepiccolo returns null here
        // even if the config asks for level 1.
        if ("pureprogress".equals(skill) && stats.getSkills().getSkillLevel(skill)
                < ("giantorangepiccolo".equals(normalizedForm) ? 2 : 1)) return null;
        // A form missing from the config gives null. Otherwise the skill level must be at least
        // getUnlockOnSkillLevel.
        return candidate != null && stats.getSkills().getSkillLevel(skill)
                >= candidate.getUnlockOnSkillLevel() ? candidate : null;
    }

    /**
     * Null becomes an empty string so callers can compare with equals and skip their own null
     * checks.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
