/*
 * After FormGroupHeadNode.buildChildren returns for a stack head of group "ultimate", appends a
 * childless beast-forms head when the character is Saiyan and has learned beast forms. Nothing is
 * added if a child whose orderKey contains "beast" is already present, as happens when
 * BeastRadialPlacementMixin has already placed the beast among the ultimate children.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.BeastSelectionPolicy;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.radial.nodes.FormGroupHeadNode;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FormGroupHeadNode.class, remap = false)
public abstract class BeastUltimateChildrenMixin {
    @Shadow @Final private String group;
    @Shadow @Final private boolean stack;

    @Inject(method = "buildChildren", at = @At("RETURN"), cancellable = true, remap = false)
    private void noeabosses$appendLearnedBeast(
            StatsData stats,
            CallbackInfoReturnable<List<RadialNode>> callback) {
        // Only stack heads of the ultimate group are touched; every other head keeps its children
        // as built.
        if (!stack || !"ultimate".equalsIgnoreCase(group)) {
            return;
        }
        if (!"saiyan".equalsIgnoreCase(stats.getCharacter().getRace()) || !BeastSelectionPolicy.isLearned(stats.getSkills().getSkillLevel("beastforms"))) {
            return;
        }

        ArrayList<RadialNode> children = new ArrayList<>(callback.getReturnValue());
        boolean alreadyPresent = children.stream()
                .anyMatch(node -> node.orderKey().toLowerCase(Locale.ROOT).contains("beast"));
        if (alreadyPresent) {
            return;
        }
        children.add(new FormGroupHeadNode(
                "saiyan",
                "beastforms",
                "beast",
                false,
                List.of()));
        // The extended list is handed back as an unmodifiable copy.
        callback.setReturnValue(List.copyOf(children));
    }
}
