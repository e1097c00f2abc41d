/*
 * Replaces the isFlyingFast check inside DMZ player render with this mod's own test. The renderer
 * uses its fast-flight body pose for approach, forced fast flight and visual search flight.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.ClientCloseRangeCombatState;
import com.dramenix.noeabosses.client.FastFlightAuraEvents;
import com.dragonminez.client.events.FlySkillEvent;
import com.dragonminez.client.render.DMZPlayerRenderer;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = DMZPlayerRenderer.class, remap = false)
public abstract class FlyClashStableBodyMixin {

    @Redirect(method = "render",
            at = @At(value = "INVOKE",
                    target = "Lcom/dragonminez/client/events/FlySkillEvent;isFlyingFast(Lnet/minecraft/client/player/AbstractClientPlayer;)Z"),
            remap = false)
    private boolean noeabosses$renderNativeSearchFlightOrSuperDash(FlySkillEvent instance,
                                                                   AbstractClientPlayer player) {
        // The FlySkillEvent result is thrown away. A player flying fast through DMZ's own skill,
        // but in none of these three states, is reported as false here.
        return ClientCloseRangeCombatState.isApproaching(player.m_19879_())
                || FastFlightAuraEvents.isForcedFastFlight(player.m_19879_())
                || FastFlightAuraEvents.isVisualSearchFlight(player);
    }
}
