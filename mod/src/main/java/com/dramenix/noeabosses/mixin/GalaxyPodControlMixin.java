/*
 * Stops the vehicle's own movement logic for space pods that GalaxyNavigationService currently
 * controls, and lets PodMotionClient move them on the client instead.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.GalaxyNavigationService;
import com.dramenix.noeabosses.client.PodMotionClient;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.init.entities.vehicle.VehicleEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps player input out of DMZ's client/server vehicle controller.
 */
@Mixin(value = VehicleEntity.class, remap = false)
public abstract class GalaxyPodControlMixin {
    /**
     * Cancelling at the head of travel skips all of the vehicle's movement on both sides. Only the
     * client copy is moved here, when f_46443_ is set, and the server instance is not moved by
     * this hook. Other vehicles and uncontrolled pods run normally.
     */
    @Inject(method = {"travel", "m_7023_"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1)
    private void noea$autopilot(Vec3 input, CallbackInfo callback) {
        Entity pod = (Entity) (Object) this;
        if (!(pod instanceof SpacePodEntity) || !GalaxyNavigationService.controlled(pod)) return;
        if (pod.m_9236_().f_46443_) PodMotionClient.move(pod);
        callback.cancel();
    }
}
