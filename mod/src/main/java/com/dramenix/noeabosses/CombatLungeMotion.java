/*
 * Geometry and movement helpers for a lunge: the gap between two hitboxes, a grounded test, and
 * per-tick step planning and execution. step picks a capped, collision-limited delta and tries
 * small rises when a ground path is blocked; clearTravel checks a delta from a given box while
 * allowing the same rise-then-horizontal split; moveStep performs that split as separate moves, so
 * the entity follows the path that was checked. Per-tick speed comes from CombatLungePolicy.
 */
package com.dramenix.noeabosses;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CombatLungeMotion {
    public static double surfaceGap(LivingEntity attacker, LivingEntity target) {
        AABB attackerBox = attacker.m_20191_(), targetBox = target.m_20191_();
        // Each axis gap is zero where the boxes overlap and otherwise the distance between facing
        // faces; boxes 1 apart on x and overlapping on y and z give 1.0.
        double x = Math.max(0, Math.max(attackerBox.f_82288_ - targetBox.f_82291_, targetBox.f_82288_ - attackerBox.f_82291_));
        double y = Math.max(0, Math.max(attackerBox.f_82289_ - targetBox.f_82292_, targetBox.f_82289_ - attackerBox.f_82292_));
        double z = Math.max(0, Math.max(attackerBox.f_82290_ - targetBox.f_82293_, targetBox.f_82290_ - attackerBox.f_82293_));
        return Math.sqrt(x * x + y * y + z * z);
    }

    public static boolean grounded(LivingEntity entity) {
        // Also requires the box lowered by 0.12 to fail the m_45756_ test, the same lowered-box
        // probe step uses.
        return entity.m_20096_() && !entity.m_20072_() && !entity.m_20077_()
                && !entity.m_9236_().m_45756_(entity, entity.m_20191_().m_82386_(0.0, -0.12, 0.0));
    }

    /** One tick of lunge movement; on the ground, tries stepping up 0.5 or 0.6 blocks when blocked and never walks off a ledge. */
    public static Vec3 step(LivingEntity entity, Vec3 direction, double remaining, boolean ground) {
        // Length is the smaller of per-tick speed and what is left, never below zero; e.g. ground
        // speed 2.5/7, about 0.357, with 0.2 remaining gives 0.2.
        Vec3 wanted = direction.m_82490_(Math.min(CombatLungePolicy.speed(ground), Math.max(0, remaining)));
        Vec3 safe = UniverseMovement.limited(entity.m_9236_(), entity, wanted);
        // Only a ground move cut below 70% of the wanted squared length, about 84% of its length,
        // tries a step.
        if (ground && safe.m_82556_() < wanted.m_82556_() * 0.7) {
            for (double rise : new double[]{0.5, 0.6}) {
                Vec3 up = new Vec3(0.0, rise, 0.0), stepped = wanted.m_82549_(up);
                // A rise is taken only if the upward move is clear, the wanted move is clear from
                // the raised box, and the lowered-box probe at the raised end gives the same
                // result grounded requires.
                if (!UniverseMovement.clear(entity.m_9236_(), entity, up)
                        || !UniverseMovement.clearFrom(entity.m_9236_(), entity, entity.m_20191_().m_82383_(up), wanted)
                        || entity.m_9236_().m_45756_(entity, entity.m_20191_().m_82383_(stepped).m_82386_(0.0, -0.12, 0.0)))
                    continue;
                safe = stepped;
                break;
            }
        }
        // A ground move whose end fails that lowered-box probe is replaced by zero motion.
        if (ground && entity.m_9236_().m_45756_(entity, entity.m_20191_().m_82383_(safe).m_82386_(0.0, -0.12, 0.0))) return Vec3.f_82478_;
        return safe;
    }

    public static boolean clearTravel(LivingEntity entity, AABB from, Vec3 delta, boolean ground) {
        if (UniverseMovement.clearFrom(entity.m_9236_(), entity, from, delta)) return true;
        // The fallback accepts only a ground rise of at most 0.61, covering step's 0.5 and 0.6,
        // checked as a vertical move followed by a horizontal move from the raised box.
        return ground && delta.f_82480_ > 0.0 && delta.f_82480_ <= 0.61
                && UniverseMovement.clearFrom(entity.m_9236_(), entity, from, new Vec3(0.0, delta.f_82480_, 0.0))
                && UniverseMovement.clearFrom(entity.m_9236_(), entity, from.m_82386_(0.0, delta.f_82480_, 0.0), delta.m_82542_(1.0, 0.0, 1.0));
    }

    public static void moveStep(LivingEntity entity, Vec3 step, boolean ground) {
        // A raised step moves up, then across, then down 0.08 to settle; a plain ground move
        // carries the same 0.08 drop, and an air move has none.
        if (ground && step.f_82480_ > 0.0) {
            entity.m_6478_(MoverType.SELF, new Vec3(0.0, step.f_82480_, 0.0));
            entity.m_6478_(MoverType.SELF, step.m_82542_(1.0, 0.0, 1.0));
            entity.m_6478_(MoverType.SELF, new Vec3(0.0, -0.08, 0.0));
        } else entity.m_6478_(MoverType.SELF, ground ? step.m_82520_(0.0, -0.08, 0.0) : step);
    }

    private CombatLungeMotion() {
    }
}
