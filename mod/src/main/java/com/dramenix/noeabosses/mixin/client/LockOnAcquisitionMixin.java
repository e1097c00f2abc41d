package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.NoeaLockOnController;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.systems.taiyoken.TaiyokenBlindState;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When no target is locked and the player is not blinded by Taiyoken, lock-on
 * acquisition is handed to NoeaLockOnController instead of DMZ's own pick.
 */
@Mixin(value = LockOnEvent.class, remap = false)
public abstract class LockOnAcquisitionMixin {
    @Inject(method = "toggleLock", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noeabosses$acquireReliableTarget(CallbackInfo callback) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && LockOnEvent.getLockedTarget() == null && !TaiyokenBlindState.isActive()) {
            NoeaLockOnController.acquireBest(minecraft, true);
            callback.cancel();
        }
    }
}
