/*
 * A move goal that steers a herd member toward the entity whose UUID is stored under
 * NoeaWildlifeHerd. m_8036_ finds that entity and caches it in leader, m_8045_ keeps the chase
 * going, m_8037_ paths toward it, and m_8041_ clears the cache and stops navigation.
 */
package com.dramenix.noeabosses;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.ai.goal.Goal;

/** Keeps a planet animal near the leader of its herd (the herd id is the leader's UUID). */
public class WildlifeHerdGoal extends Goal {
    private static final double FOLLOW_FROM = 10.0D, CLOSE_ENOUGH = 4.0D, LOST = 48.0D;
    private final Animal animal;
    private Entity leader;

    public WildlifeHerdGoal(Animal animal) {
        this.animal = animal;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!animal.getPersistentData().m_128403_("NoeaWildlifeHerd")
                || !(animal.m_9236_() instanceof ServerLevel level)) return false;
        UUID herd = animal.getPersistentData().m_128342_("NoeaWildlifeHerd");
        // The leader stores its own UUID as the herd id, so it never follows itself.
        if (herd.equals(animal.m_20148_())) return false;
        Entity found = level.m_8791_(herd);
        if (found == null || !found.m_6084_()) return false;
        double distance = animal.m_20280_(found);
        // The limits are squared before comparing, so a chase starts only when the leader is
        // between 10 and 48 blocks away.
        if (distance < FOLLOW_FROM * FOLLOW_FROM || distance > LOST * LOST) return false;
        leader = found;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // The chase continues until the animal is within 4 blocks. A member that started at 10
        // blocks walks in to 4 before it stops, and it gives up beyond 48.
        return leader != null && leader.m_6084_() && animal.m_20280_(leader) > CLOSE_ENOUGH * CLOSE_ENOUGH
                && animal.m_20280_(leader) < LOST * LOST;
    }

    @Override
    public void m_8037_() {
        if (leader != null) animal.m_21573_().m_5624_(leader, 1.0D);
    }

    @Override
    public void m_8041_() {
        leader = null;
        animal.m_21573_().m_26573_();
    }
}
