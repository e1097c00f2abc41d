/*
 * After RadialForms.stackForms returns, rewrites its radial node list in two ways. It drops the
 * "ultraego" stack group unless the skill is owned and the destroyer questline state is complete.
 * For Saiyans who have learned beast forms, it moves the beast entry out of wherever it stood and
 * into the children of the "stack:ultimate" node. The removal helpers recurse into MoreNode option
 * lists, rebuild each MoreNode, and drop any MoreNode left empty. Changes are published through
 * callback.setReturnValue; otherwise the list from stackForms stays in place.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.BeastSelectionPolicy;
import com.dramenix.noeabosses.UltraEgoUnlockPolicy;
import com.dramenix.noeabosses.client.V095ClientDestroyerState;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.radial.nodes.FormGroupHeadNode;
import com.dragonminez.client.gui.radial.nodes.MoreNode;
import com.dragonminez.client.gui.radial.nodes.RadialForms;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RadialForms.class, remap = false)
public abstract class BeastRadialPlacementMixin {
    @Inject(method = "stackForms", at = @At("RETURN"), cancellable = true, remap = false)
    private static void noeabosses$attachBeastToUltimate(
            StatsData stats,
            CallbackInfoReturnable<List<RadialNode>> callback) {
        // Without skills or character data nothing can be judged, so the original list is kept
        // untouched.
        if (stats == null || stats.getSkills() == null || stats.getCharacter() == null) {
            return;
        }
        V095ClientDestroyerState.View destroyer = V095ClientDestroyerState.current();
        // Ultra ego stays only when all three hold: skill level above zero, the destroyer view has
        // been received, and the questline is complete for its rank and trials mask.
        boolean ultraEgoOwned = stats.getSkills().getSkillLevel("ultraego") > 0
                && destroyer.received()
                && UltraEgoUnlockPolicy.questlineComplete(destroyer.rank(), destroyer.trialsMask());
        // When ultra ego is owned, a plain copy is made so later edits leave the returned list
        // alone; otherwise the removal helper already builds a new list.
        ArrayList<RadialNode> result = ultraEgoOwned
                ? new ArrayList<>(callback.getReturnValue())
                : removeStackGroup(callback.getReturnValue(), "ultraego");
        int skillLevel = stats.getSkills().getSkillLevel("beastforms");
        String race = stats.getCharacter().getRaceName();
        if ("saiyan".equalsIgnoreCase(race)
                && BeastSelectionPolicy.isLearned(skillLevel)) {
            // attachToUltimate edits withoutBeast in place, and that list is only used if an
            // ultimate stack took the beast; otherwise result still holds the standalone beast
            // entries, so the beast stays on the wheel.
            ArrayList<RadialNode> withoutBeast = removeStandaloneBeast(result);
            // The beast head is a non-stack group head with no children.
            RadialNode beast = new FormGroupHeadNode(
                    "saiyan",
                    "beastforms",
                    "beast",
                    false,
                    List.of());
            if (attachToUltimate(withoutBeast, beast, stats)) {
                result = withoutBeast;
            }

            // In the Saiyan branch the return value is always set, even when neither ultra ego nor
            // beast placement changed anything.
            callback.setReturnValue(result);
            return;
        }

        // If ultra ego is owned and the beast branch was skipped, result is just a copy of the
        // original, so replacing the return value is skipped.
        if (!ultraEgoOwned) {
            callback.setReturnValue(result);
        }
    }

    /**
     * Builds a new list without any node whose orderKey contains "beast", searching nested
     * MoreNode options as well; a MoreNode left with no options is dropped entirely.
     */
    private static ArrayList<RadialNode> removeStandaloneBeast(List<RadialNode> nodes) {
        ArrayList<RadialNode> result = new ArrayList<>();
        for (RadialNode node : nodes) {
            if (isBeast(node)) {
                continue;
            }
            if (node instanceof MoreNode more) {
                ArrayList<RadialNode> options = removeStandaloneBeast(more.options());
                if (!options.isEmpty()) {
                    result.add(new MoreNode(more.categoryKey(), options));
                }
                continue;
            }
            result.add(node);
        }
        return result;
    }

    /**
     * Example: group "UltraEgo" gives keys "stack:ultraego" and "group:stack:ultraego"; only nodes
     * whose lower-cased orderKey equals one of them are removed, at any MoreNode depth.
     */
    private static ArrayList<RadialNode> removeStackGroup(List<RadialNode> nodes, String group) {
        ArrayList<RadialNode> result = new ArrayList<>();
        String stackKey = "stack:" + group.toLowerCase(Locale.ROOT);
        String legacyKey = "group:" + stackKey;
        for (RadialNode node : nodes) {
            String key = node.orderKey().toLowerCase(Locale.ROOT);
            if (key.equals(stackKey) || key.equals(legacyKey)) {
                continue;
            }
            if (node instanceof MoreNode more) {
                ArrayList<RadialNode> options = removeStackGroup(more.options(), group);
                if (!options.isEmpty()) {
                    result.add(new MoreNode(more.categoryKey(), options));
                }
                continue;
            }
            result.add(node);
        }
        return result;
    }

    /**
     * Depth-first search that replaces the first "stack:ultimate" node found and returns true.
     * Nested MoreNode options are copied, edited, and their MoreNode is swapped in at index i, so
     * the caller's list must be mutable. An ultimate stack with no selectable form names is
     * skipped and the search goes on.
     */
    private static boolean attachToUltimate(
            List<RadialNode> nodes,
            RadialNode beast,
            StatsData stats) {
        for (int i = 0; i < nodes.size(); i++) {
            RadialNode node = nodes.get(i);
            if (node instanceof MoreNode more) {
                ArrayList<RadialNode> options = new ArrayList<>(more.options());
                if (attachToUltimate(options, beast, stats)) {
                    nodes.set(i, new MoreNode(more.categoryKey(), options));
                    return true;
                }
                continue;
            }
            String key = node.orderKey().toLowerCase(Locale.ROOT);
            if ("stack:ultimate".equals(key)) {
                List<String> ultimateNames = TransformationsHelper
                        .getSelectableStackFormNames(stats, "ultimate");
                if (ultimateNames.isEmpty()) {
                    continue;
                }
                // Any beast children are removed before adding, so the beast appears exactly once
                // among the ultimate children.
                ArrayList<RadialNode> children = new ArrayList<>(node.children(stats));
                children.removeIf(BeastRadialPlacementMixin::isBeast);
                children.add(beast);
                String race = stats.getCharacter().getRaceName();
                // The replacement is a stack head for the character's race, titled by the first
                // selectable ultimate form, carrying the old children plus the beast.
                nodes.set(
                        i,
                        new FormGroupHeadNode(
                                race,
                                "ultimate",
                                ultimateNames.get(0),
                                true,
                                children));
                return true;
            }
        }
        return false;
    }

    /**
     * A substring match, so any orderKey containing "beast" anywhere counts, not only the beast
     * group's own key.
     */
    private static boolean isBeast(RadialNode node) {
        return node.orderKey().toLowerCase(Locale.ROOT).contains("beast");
    }
}
