/*
 * Moves the lock-on target from one entity id to another on the client. replace records the swap
 * only if the current lock's m_19879_ value equals the old id, and tries it at once. clientTick
 * retries at each tick end for up to 20 ticks until m_6815_ yields a LivingEntity for the new id.
 * clear resets the shared pending fields on success, timeout, or when the lock moves elsewhere.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.mixin.client.LockOnEventAccessor;
import com.dragonminez.client.events.LockOnEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class TournamentLockRetarget {
    private static int pendingOldId = -1;
    private static int pendingNewId = -1;
    private static int ticksRemaining;

    private TournamentLockRetarget() {}

    public static void replace(int oldEntityId, int newEntityId) {
        LivingEntity locked = LockOnEvent.getLockedTarget();
        if (locked == null || locked.m_19879_() != oldEntityId || newEntityId < 0) return;
        pendingOldId = oldEntityId;
        pendingNewId = newEntityId;
        ticksRemaining = 20;
        tryApply();
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ticksRemaining <= 0) return;
        LivingEntity locked = LockOnEvent.getLockedTarget();
        // A lock on any entity other than the old or new id means the player retargeted manually,
        // so the pending swap is dropped.
        if (locked != null && locked.m_19879_() != pendingOldId && locked.m_19879_() != pendingNewId) {
            clear();
            return;
        }
        if (tryApply()) return;
        if (--ticksRemaining <= 0) clear();
    }

    private static boolean tryApply() {
        Minecraft minecraft = Minecraft.m_91087_();
        // A null f_91073_ counts as not yet available, so the retry continues.
        Entity replacement = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(pendingNewId);
        if (replacement instanceof LivingEntity living) {
            LockOnEventAccessor.noeabosses$setLockedTarget(living);
            clear();
            return true;
        }
        return false;
    }

    private static void clear() {
        pendingOldId = -1;
        pendingNewId = -1;
        ticksRemaining = 0;
    }
}
