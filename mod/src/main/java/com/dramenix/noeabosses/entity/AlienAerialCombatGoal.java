/*
 * Flies an alien inhabitant at a target that is above it. The goal starts only when the target is
 * more than 2.0 higher and passes m_142582_, and when no close-range, clash or grab service holds
 * the alien. It then lifts the alien by switching its gravity flag and steers its velocity toward
 * the target each tick, swinging when close. The gravity value from before the lift is kept in a
 * field and in the alien's persistent data, so stopping the goal or reloading the alien restores
 * it. While a service is committed the goal keeps running, but its tick does nothing.
 */
package com.dramenix.noeabosses.entity;

import com.dramenix.noeabosses.CloseRangeCombatService;
import com.dramenix.noeabosses.FlyClashService;
import com.dramenix.noeabosses.GrabService;
import com.dramenix.noeabosses.HakaiGrabService;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public final class AlienAerialCombatGoal extends Goal {
    /** The gravity the alien had before the goal lifted it, kept with the alien so a save mid-air gives it back on load. */
    static final String PREVIOUS_GRAVITY_TAG = "NoeaAerialPreviousGravity";
    private final AlienInhabitantEntity alien;
    private boolean previousGravity;
    private int attackCooldown;

    public AlienAerialCombatGoal(AlienInhabitantEntity alien) { this.alien = alien; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

    /**
     * A target counts only if it passes m_6084_, fails m_5833_, is in the alien's level and has a
     * squared distance under 10816, which is 104 squared, the same 104 that createAttributes gives
     * the alien.
     */
    private boolean valid(LivingEntity target) { return target != null && target.m_6084_() && !target.m_5833_() && target.m_9236_() == alien.m_9236_() && alien.m_20280_(target) < 10816.0D; }
    /**
     * True while any of the four combat services holds the alien; the goal then yields, and its
     * tick returns early.
     */
    private boolean committed() { return CloseRangeCombatService.isCommitted(alien) || FlyClashService.isCommitted(alien) || GrabService.isBusy(alien) || HakaiGrabService.busy(alien); }

    @Override public boolean m_8036_() {
        LivingEntity target = alien.m_5448_();
        return valid(target) && !committed() && target.m_20186_() > alien.m_20186_() + 2.0D && alien.m_142582_(target);
    }

    @Override public boolean m_8045_() {
        LivingEntity target = alien.m_5448_();
        // Once running, the goal continues while a service is committed, while m_20096_ is false
        // for the target, or while the target is still more than 2.0 above. It therefore ends only
        // after the target reports m_20096_ at or below that height.
        return valid(target) && (committed() || !target.m_20096_() || target.m_20186_() > alien.m_20186_() + 2.0D);
    }

    @Override public boolean m_183429_() { return true; }

    @Override public void m_8056_() {
        // Captured before lifting so m_8041_ can put back whatever value the alien had, and
        // mirrored into persistent data for a reload mid-flight.
        previousGravity = alien.m_20068_();
        alien.getPersistentData().m_128379_(PREVIOUS_GRAVITY_TAG, previousGravity);
        alien.m_21573_().m_26573_();
        alien.m_20242_(true);
        // Zeroing velocity makes the lift start from rest; resetting the cooldown lets the first
        // close pass attack at once.
        alien.m_20256_(Vec3.f_82478_);
        attackCooldown = 0;
    }

    @Override public void m_8041_() {
        alien.m_20242_(previousGravity);
        alien.getPersistentData().m_128473_(PREVIOUS_GRAVITY_TAG);
        // f_19789_ is zeroed here as well as on every tick, so nothing built up in it while the
        // goal ran is left behind.
        alien.f_19789_ = 0.0F;
    }

    @Override public void m_8037_() {
        if (committed()) return;
        LivingEntity target = alien.m_5448_();
        if (!valid(target)) return;
        alien.m_21573_().m_26573_();
        alien.f_19789_ = 0.0F;
        alien.m_21563_().m_24960_(target, 30.0F, 30.0F);
        alien.m_146922_(alien.m_6080_());
        alien.m_5618_(alien.m_146908_());

        Vec3 delta = target.m_20182_().m_82546_(alien.m_20182_());
        double distance = delta.m_82553_();
        if (alien.m_142582_(target)) {
            // Desired speed grows by 0.15 per unit of distance beyond 2.0 and caps at 0.65. At
            // distance 4 it is 0.3; at 8 it would be 0.9, so it is 0.65; at 2 or less the alien
            // holds still.
            Vec3 desired = distance > 2.0D
                ? delta.m_82541_().m_82490_(Math.min(0.65D, (distance - 2.0D) * 0.15D))
                : Vec3.f_82478_;
            // Averaging half the old velocity with half the desired one smooths changes of
            // direction instead of snapping to the new heading.
            alien.m_20256_(alien.m_20184_().m_82490_(0.5D).m_82549_(desired.m_82490_(0.5D)));
            alien.f_19864_ = true;
            // The cooldown only counts down on ticks where the target is in sight and no service
            // is committed, so 20 means at least 20 such ticks between hits.
            if (attackCooldown > 0) attackCooldown--;
            if (distance < 2.8D && attackCooldown == 0) {
                alien.m_6674_(InteractionHand.MAIN_HAND);
                alien.m_7327_(target);
                attackCooldown = 20;
            }
        } else {
            // Without sight the alien just halves its velocity each tick, drifting to a stop.
            alien.m_20256_(alien.m_20184_().m_82490_(0.5D));
        }
    }
}
