/*
 * Stops progression in any transformation group that PostBuuProgression reports as locked for a
 * player's stats. Form lists come back empty, selection checks return false, and next-form lookups
 * return null. All these decisions are made at the head of the upstream TransformationsHelper
 * methods, so the upstream logic never runs for a locked group.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.PostBuuProgression;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TransformationsHelper.class, remap = false, priority = 2000)
public abstract class PostBuuTransformMixin {
    @Inject(method = "getUnlockedForms", at = @At("HEAD"), cancellable = true)
    private static void noea$forms(
            final StatsData stats, final String race, final String group,
            final CallbackInfoReturnable<List<FormConfig.FormData>> callback) {
        // A locked group yields an empty immutable list, so callers see no unlocked forms rather
        // than null.
        if (PostBuuProgression.locked(stats, group)) {
            callback.setReturnValue(List.of());
        }
    }

    @Inject(method = "getUnlockedStackForms", at = @At("HEAD"), cancellable = true)
    private static void noea$stacks(
            final StatsData stats, final String group,
            final CallbackInfoReturnable<List<FormConfig.FormData>> callback) {
        if (PostBuuProgression.locked(stats, group)) {
            callback.setReturnValue(List.of());
        }
    }

    /**
     * One handler covers both normal and stack form selection, since both share the same
     * parameters and the same lock.
     */
    @Inject(method = {"isSelectableForm", "isSelectableStackForm"}, at = @At("HEAD"), cancellable = true)
    private static void noea$select(
            final StatsData stats, final String group, final String form,
            final CallbackInfoReturnable<Boolean> callback) {
        if (PostBuuProgression.locked(stats, group)) callback.setReturnValue(false);
    }

    @Inject(method = {"getNextFormCandidate", "getNextAvailableForm"}, at = @At("HEAD"), cancellable = true)
    private static void noea$ascend(final StatsData stats, final CallbackInfoReturnable<FormConfig.FormData> callback) {
        // The group comes from getTransformTargetGroup, and null stats skip the check so upstream
        // handles them.
        if (stats != null && PostBuuProgression.locked(
                stats, TransformationsHelper.getTransformTargetGroup(stats))) {
            callback.setReturnValue(null);
        }
    }

    @Inject(method = "getNextAvailableStackForm", at = @At("HEAD"), cancellable = true)
    private static void noea$stackAscend(final StatsData stats, final CallbackInfoReturnable<FormConfig.FormData> callback) {
        // Null stats fall through to upstream, and getCharacter() is only called when stats is
        // present.
        if (stats == null) return;
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        // The group of the active stack form is checked when one is active; otherwise the selected
        // stack group is checked.
        String group = character.hasActiveStackForm()
                ? character.getActiveStackFormGroup()
                : character.getSelectedStackFormGroup();
        if (PostBuuProgression.locked(stats, group)) callback.setReturnValue(null);
    }
}
