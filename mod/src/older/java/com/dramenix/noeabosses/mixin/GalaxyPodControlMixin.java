/*
 * Stops the space pod's own travel logic while GalaxyNavigationService controls it. On the client,
 * PodMotionClient moves the pod instead; on the server, the pod is not moved by travel at all.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.GalaxyNavigationService;
import com.dramenix.noeabosses.client.PodMotionClient;
import com.dragonminez.common.init.entities.SpacePodEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SpacePodEntity.class, remap = false)
public abstract class GalaxyPodControlMixin {
    /**
     * Both method names are listed so either one matches, and require = 1 fails startup when
     * neither is found.
     */
    @Inject(method = { "travel", "m_7023_" }, at = @At("HEAD"), cancellable = true,
            remap = false, require = 1)
    private void noea$autopilot(Vec3 input, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (GalaxyNavigationService.controlled(self)) {
            if (self.m_9236_().f_46443_) PodMotionClient.move(self);
            // Cancelled on both sides, so the pod's normal input handling never runs while
            // controlled.
            ci.cancel();
        }
    }
}
