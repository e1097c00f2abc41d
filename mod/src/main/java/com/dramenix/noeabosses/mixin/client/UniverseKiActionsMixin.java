/*
 * Builds the Ki Actions radial branch as usual, then returns its children followed by four more
 * nodes.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.StepVanishRadialNode;
import com.dramenix.noeabosses.client.UniverseEffectsRadialNode;
import com.dramenix.noeabosses.client.UniverseSenseRadialNode;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.radial.nodes.KiActionsNode;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Appends step vanish and Universe effects/sense nodes inside the existing Ki Actions wheel branch. */
@Mixin(value = KiActionsNode.class, remap = false)
public abstract class UniverseKiActionsMixin {
    @Inject(method = "buildChildren", at = @At("RETURN"), cancellable = true, remap = false)
    private void noea$senseActions(StatsData stats, CallbackInfoReturnable<List<RadialNode>> callback) {
        // The native children are copied into a new list, so they keep their order and come first.
        List<RadialNode> nodes = new ArrayList<>(callback.getReturnValue());
        // The four nodes go after the native ones in this order. The two sense nodes share one
        // class and differ only by the flag, false before true.
        nodes.add(new StepVanishRadialNode());
        nodes.add(new UniverseEffectsRadialNode());
        nodes.add(new UniverseSenseRadialNode(false));
        nodes.add(new UniverseSenseRadialNode(true));
        callback.setReturnValue(nodes);
    }
}
