/*
 * Extends the form helper with special form families: created forms, Namekian pure progress and
 * giant forms, and the human majin-android wish form. All hooks but the Ultra Ego gate rely on
 * candidate, which maps a race, group and form to the one skill that can unlock it. Candidate
 * returns the configured form only when that skill's level is high enough. Listing, selectability,
 * next-candidate and free-transform mastery answers all defer to that lookup, while Ultra Ego
 * selection is gated by its purchase policy. Every hook injects at HEAD and cancels only when it
 * has an answer, otherwise the original helper runs.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.RealisticProgression;
import com.dramenix.noeabosses.UltraEgoUnlockPolicy;
import com.dramenix.noeabosses.V090Data;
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
    /** Hides locked majin-android forms and Namekian pure progress forms without the skill. */
    @Inject(method = "getUnlockedForms", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noea$ownedFamilies(StatsData stats, String race, String group,
                                           CallbackInfoReturnable<List<FormConfig.FormData>> callback) {
        // Candidate resolves by the stats' race, so a non-human, or a human without the unlock
        // flag, gets an empty majinandroidforms list. A Namekian's pureprogress list stays empty
        // until the pureprogress skill reaches level 1.
        boolean nativeMajin = "majinandroidforms".equalsIgnoreCase(group)
                && candidate(stats, group, "majinandroid") == null;
        boolean pureNamekian = "namekian".equalsIgnoreCase(race)
                && "pureprogress".equalsIgnoreCase(group)
                && stats.getSkills().getSkillLevel("pureprogress") < 1;
        // In any other case the original method builds the list, including for an unlocked human,
        // whose majinandroidforms list is not filtered here.
        if (nativeMajin || pureNamekian) callback.setReturnValue(List.of());
    }

    /** Blocks Ultra Ego selection while the player cannot purchase it. */
    @Inject(method = "isSelectableStackForm", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noeabosses$gateUltraEgoSelection(StatsData stats, String group, String form,
                                                         CallbackInfoReturnable<Boolean> callback) {
        // normalize turns a null group into an empty string, so a null group simply fails the
        // match. The pattern match also requires the stats' player to be a ServerPlayer; otherwise
        // the original selectability check runs.
        if ("ultraego".equalsIgnoreCase(normalize(group)) && stats != null
                && stats.getPlayer() instanceof ServerPlayer player && !UltraEgoUnlockPolicy.canPurchase(player)) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "isSelectableForm", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noeabosses$allowSpecialSelection(StatsData stats, String group, String form,
                                                         CallbackInfoReturnable<Boolean> callback) {
        // Computed once because both branches below use it.
        FormConfig.FormData candidate = candidate(stats, group, form);
        // For majinandroidforms, and for a Namekian in pureprogress, the answer is decided here:
        // the form is selectable exactly when candidate finds it, and the original rules never
        // apply. Elsewhere a found candidate forces true and a miss falls through to the original
        // check.
        if ("majinandroidforms".equalsIgnoreCase(group)
                || "namekian".equalsIgnoreCase(stats.getCharacter().getRaceName()) && "pureprogress".equalsIgnoreCase(group)) {
            callback.setReturnValue(candidate != null);
        } else if (candidate != null) callback.setReturnValue(true);
    }

    /** Supplies next-form candidates for the special form families missing from the common helper. */
    @Inject(method = "getNextFormCandidate", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noeabosses$specialCandidate(StatsData stats, CallbackInfoReturnable<FormConfig.FormData> callback) {
        // Without stats or a character there is nothing to derive, so the original method handles
        // it.
        if (stats == null || stats.getCharacter() == null) return;
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        // For a majin whose selected group is pureforms, who is not already in a pureforms form,
        // whose RealisticProgression forms are active and whose selected pureforms form is not
        // selectable, the first selectable pureforms name is offered. The isSelectableForm call
        // here also passes through this class's selectability hook.
        if ("majin".equalsIgnoreCase(character.getRaceName())
                && "pureforms".equalsIgnoreCase(character.getSelectedFormGroup())
                && (!character.hasActiveForm() || !"pureforms".equalsIgnoreCase(character.getActiveFormGroup()))
                && RealisticProgression.formsActive(stats)
                && !TransformationsHelper.isSelectableForm(stats, "pureforms", character.getSelectedForm())) {
            Optional<String> first = TransformationsHelper.getSelectableFormNames(stats, "majin", "pureforms").stream().findFirst();
            // The name is resolved under race majin; an empty selectable list yields null instead
            // of the original's answer.
            callback.setReturnValue(first.map(form -> ConfigManager.getForm("majin", "pureforms", form)).orElse(null));
            return;
        }
        // While the first created form is active, the second is offered ahead of the selected-form
        // lookup when candidate allows it; with customFormTier 1 it gives null and the code falls
        // through.
        if ("createdforms".equals(normalize(character.getActiveFormGroup()))
                && "createdform".equals(normalize(character.getActiveForm()))) {
            FormConfig.FormData second = candidate(stats, "createdforms", "createdform2");
            if (second != null) { callback.setReturnValue(second); return; }
        }
        // A found candidate is returned. For majinandroidforms, and for a Namekian in pureprogress
        // (the && binds before ||), even a null result is returned, so the original helper cannot
        // suggest a form there. Any other miss lets the original run.
        FormConfig.FormData candidate = candidate(stats, character.getSelectedFormGroup(), character.getSelectedForm());
        if (candidate != null || "majinandroidforms".equalsIgnoreCase(character.getSelectedFormGroup())
                || "namekian".equalsIgnoreCase(character.getRaceName())
                && "pureprogress".equalsIgnoreCase(character.getSelectedFormGroup()))
            callback.setReturnValue(candidate);
    }

    /** An unlocked majin-android wish form needs no free-transform mastery. */
    @Inject(method = "meetsFreeTransformMasteryFor", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noea$majinWishDirect(StatsData stats, String group, FormConfig.FormData form, boolean stack,
                                             CallbackInfoReturnable<Boolean> callback) {
        // Only the non-stack majinandroid form, and only when candidate confirms it, is forced to
        // pass; a locked wish form or any other case goes to the original mastery check.
        if (!stack && "majinandroidforms".equalsIgnoreCase(group) && form != null
                && "majinandroid".equalsIgnoreCase(form.getName())
                && candidate(stats, group, form.getName()) != null) callback.setReturnValue(true);
    }

    /**
     * Each accepted race, group and form combination is tied to one skill: created forms need a
     * player and enough customFormTier, Namekian orangepiccolo and giantorangepiccolo use
     * pureprogress, Namekian giant uses superforms, and human majinandroid needs the unlock flag.
     * Any other combination, or any null input, gives null.
     */
    private static FormConfig.FormData candidate(StatsData stats, String group, String form) {
        if (stats == null || stats.getCharacter() == null || stats.getSkills() == null
                || group == null || form == null) return null;
        String race = normalize(stats.getCharacter().getRaceName());
        String normalizedGroup = normalize(group), normalizedForm = normalize(form);
        // With no player a default instance is built, but every branch that reads it also requires
        // a player, so it never decides a result. Otherwise V090ClientState is keyed by m_20148_
        // when m_5776_ is true, and V090Data.get is used when it is false.
        V090Data noea = stats.getPlayer() == null ? new V090Data() : stats.getPlayer().m_9236_().m_5776_()
                ? V090ClientState.get(stats.getPlayer().m_20148_()) : V090Data.get(stats.getPlayer());
        String skill;
        // Tier needed is 2 for createdform2 and 1 for createdform; for example customFormTier 1
        // passes createdform but not createdform2.
        if ("createdforms".equals(normalizedGroup) && ("createdform".equals(normalizedForm)
                || "createdform2".equals(normalizedForm)) && stats.getPlayer() != null
                && noea.customFormTier >= ("createdform2".equals(normalizedForm) ? 2 : 1)) {
            skill = "createdforms";
        } else if ("namekian".equals(race) && "pureprogress".equals(normalizedGroup)
                && ("orangepiccolo".equals(normalizedForm) || "giantorangepiccolo".equals(normalizedForm)))
            skill = "pureprogress";
        else if ("namekian".equals(race) && "superforms".equals(normalizedGroup)
                && "giant".equals(normalizedForm)) {
            skill = "superforms";
        } else if ("human".equals(race) && "majinandroidforms".equals(normalizedGroup)
                && "majinandroid".equals(normalizedForm) && stats.getPlayer() != null && noea.majinAndroidUnlocked) {
            skill = "majinandroidforms";
        } else {
            return null;
        }
        // The config form is fetched only after a skill has been chosen above.
        FormConfig.FormData candidate = ConfigManager.getForm(race, group, form);
        // pureprogress has its own floor before the config check: skill level 1 for orangepiccolo
        // and 2 for giantorangepiccolo.
        if ("pureprogress".equals(skill)
                && stats.getSkills().getSkillLevel(skill) < ("giantorangepiccolo".equals(normalizedForm) ? 2 : 1))
            return null;
        // Final gate on the form's own unlock level; for example, an unlock level of 3 with skill
        // level 2 gives null.
        return candidate != null && stats.getSkills().getSkillLevel(skill) >= candidate.getUnlockOnSkillLevel() ? candidate : null;
    }

    /**
     * Lower-cases with Locale.ROOT so matches don't depend on the default locale; null becomes an
     * empty string that equals no name used here.
     */
    private static String normalize(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }
}
