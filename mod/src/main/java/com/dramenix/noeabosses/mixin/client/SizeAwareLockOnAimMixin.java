/*
 * Runs after DragonMineZ's lock-on render-tick handler, and only for a local player whose
 * EvilEyeClientRender scale is above 1. Each frame it eases the player's yaw and pitch part of the
 * way toward the locked target's centre point, with the step size set by
 * SizeAwareLockOnPolicy.turnFactor.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.SizeAwareLockOnPolicy;
import com.dramenix.noeabosses.client.EvilEyeClientRender;
import com.dragonminez.client.events.LockOnEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After DragonMineZ's lock-on update at render-tick start, turns an enlarged player toward the
 * centre of the locked target at a size-dependent rate, with pitch clamped to [-90, 90].
 */
@Mixin(value = LockOnEvent.class, remap = false)
public abstract class SizeAwareLockOnAimMixin {
    @Inject(method = "onRenderTick", at = @At("TAIL"), remap = false)
    private static void noeabosses$alignEnlargedLockOn(TickEvent.RenderTickEvent event, CallbackInfo callback) {
        // Only the START phase goes on, so the turn is applied once per frame rather than once for
        // each phase.
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        net.minecraft.world.entity.LivingEntity target = LockOnEvent.getLockedTarget();
        if (player == null || target == null || !target.m_6084_()) return;

        float scale = EvilEyeClientRender.scale(player);
        // A scale of exactly 1, or up to 0.0001 above it, leaves the aim untouched.
        if (scale <= 1.0001f) return;

        Vec3 eye = player.m_20299_(event.renderTickTime);
        Vec3 targetPoint = target.m_20191_().m_82399_();
        Vec3 delta = targetPoint.m_82546_(eye);
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        // When the target point lies within 1e-6 of the eye on the horizontal plane and
        // vertically, there is no direction to face, so nothing turns.
        if (horizontal < 1.0E-6 && Math.abs(delta.f_82480_) < 1.0E-6) return;

        // 57.2957763671875 is 180/π, which turns the radian angle into degrees. The -90 shifts
        // that angle onto the player's yaw convention.
        float desiredYaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.2957763671875) - 90.0f;
        float desiredPitch = (float) (-Mth.m_14136_(delta.f_82480_, horizontal) * 57.2957763671875);
        float turn = SizeAwareLockOnPolicy.turnFactor(scale);
        // Each frame closes the fraction turn of the wrapped gap. With turn 0.25, a 40-degree yaw
        // gap shrinks by 10 this frame and by 7.5 on the next.
        player.m_146922_(player.m_146908_() + Mth.m_14177_(desiredYaw - player.m_146908_()) * turn);
        player.m_146926_(Mth.m_14036_(
                player.m_146909_() + Mth.m_14177_(desiredPitch - player.m_146909_()) * turn, -90.0f, 90.0f));
    }
}
