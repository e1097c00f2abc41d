/*
 * Adds a MajinTailNode to the actions radial menu after its children are built, for stats that
 * FormTailSupport.canToggle allows.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.FormTailSupport;
import com.dramenix.noeabosses.client.MajinTailNode;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.radial.nodes.ActionsNode;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ActionsNode.class, remap = false)
public abstract class MajinTailRadialMixin {
    @Inject(method = "buildChildren", at = @At("RETURN"), remap = false, cancellable = true)
    private void noeabosses$addMajinTailAction(
            final @NotNull StatsData stats, final @NotNull CallbackInfoReturnable<List<RadialNode>> callback
    ) {
        if (!FormTailSupport.canToggle(stats)) return;
        final List<RadialNode> nodes = new ArrayList<>(callback.getReturnValue());
        // A node already carrying the action:noeabosses_majin_tail order key means the entry
        // exists, so the list is not doubled.
        if (nodes.stream().anyMatch(node -> "action:noeabosses_majin_tail".equals(node.orderKey()))) return;
        // Index min(1, size) puts the node second, or first when the list is empty: with three
        // nodes it lands at index 1 and the rest shift right.
        nodes.add(Math.min(1, nodes.size()), new MajinTailNode());
        callback.setReturnValue(List.copyOf(nodes));
    }
}
