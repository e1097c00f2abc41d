/*
 * Tilts a living entity's render to follow the climb or dive of its super-dash direction, rotating
 * about a pivot at 52% of m_20206_. It returns true only when it has called m_85836_ and applied
 * the tilt.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class SuperDashRenderTransform {
    private SuperDashRenderTransform() {
    }

    public static boolean push(LivingEntity entity, PoseStack poseStack) {
        Vec3 direction = FastFlightAuraEvents.superDashRenderDirection(entity.m_19879_());
        // A near-zero direction means no dash to follow, so nothing is pushed.
        if (direction.m_82556_() < 1e-06) {
            return false;
        }
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_
                + direction.f_82481_ * direction.f_82481_);
        // A direction of (1, 1, 0) gives 45 degrees, which the clamp then limits to 38.
        float routePitch = (float) Math.toDegrees(
                Math.atan2(direction.f_82480_, horizontal));
        routePitch = Mth.m_14036_(
                routePitch, -38.0f,
                38.0f);
        // Tilts under one degree are skipped, again without pushing.
        if (Math.abs(routePitch) < 1.0f) {
            return false;
        }

        poseStack.m_85836_();
        double pivot = entity.m_20206_() * 0.52d;
        // Moving up to the pivot, rotating, then moving back makes the rotation turn about the
        // pivot and not about the entity's feet.
        poseStack.m_85837_(0.0d, pivot, 0.0d);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-routePitch));
        poseStack.m_85837_(0.0d, -pivot, 0.0d);
        return true;
    }
}
