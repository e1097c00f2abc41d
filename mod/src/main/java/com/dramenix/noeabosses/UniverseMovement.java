/*
 * Decides whether an entity may be moved by an offset. exclusive reports when another system
 * already holds the entity, clearFrom tests a swept box against the level, and limited keeps
 * halving a movement until it passes that test.
 */
package com.dramenix.noeabosses;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class UniverseMovement {
    /**
     * Returns true as soon as any check holds; the two ServerPlayer patterns apply only to
     * players, so other entities skip those services.
     */
    public static boolean exclusive(LivingEntity entity) {
        return entity.m_20159_()
                || entity instanceof ServerPlayer p && AtmosphereTravelService.active(p)
                || CloseRangeCombatService.isCommitted(entity) || FlyClashService.isCommitted(entity)
                || GrabService.isBusy(entity) || HakaiGrabService.busy(entity)
                || entity instanceof ServerPlayer fusion && FusionLifecycleService.forming(fusion);
    }

    public static boolean clear(Level level, LivingEntity entity, Vec3 delta) {
        return clearFrom(level, entity, entity.m_20191_(), delta);
    }

    public static boolean clearFrom(Level level, LivingEntity entity, AABB from, Vec3 delta) {
        // Rejects NaN or infinite offsets and any offset longer than 24 blocks, comparing the
        // squared length with 576 so no square root is needed.
        if (!Double.isFinite(delta.m_82556_()) || delta.m_82556_() > 24.0D * 24.0D) return false;
        AABB swept = from.m_82369_(delta).m_82377_(0.03D, -0.001D, 0.03D);
        if (!level.m_6857_().m_61935_(swept) || swept.f_82289_ < level.m_141937_()
                || swept.f_82292_ >= level.m_151558_()) return false;

        // Shifting block coordinates right by 4 gives chunk coordinates; a swept box spanning more
        // than 8 chunks on either axis is refused before any chunk is checked.
        int minChunkX = BlockPos.m_274561_(swept.f_82288_, swept.f_82289_, swept.f_82290_).m_123341_() >> 4;
        int maxChunkX = BlockPos.m_274561_(swept.f_82291_, swept.f_82292_, swept.f_82293_).m_123341_() >> 4;
        int minChunkZ = BlockPos.m_274561_(swept.f_82288_, swept.f_82289_, swept.f_82290_).m_123343_() >> 4;
        int maxChunkZ = BlockPos.m_274561_(swept.f_82291_, swept.f_82292_, swept.f_82293_).m_123343_() >> 4;
        if (maxChunkX - minChunkX > 8 || maxChunkZ - minChunkZ > 8) return false;
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                if (!level.m_7726_().m_5563_(x, z)) return false;
            }
        }

        // Samples one box every 0.2 blocks, including both ends: a 1.0-block offset gives 5 steps
        // and tests fractions 0, 0.2, 0.4, 0.6, 0.8 and 1.0.
        int steps = Math.max(1, (int) Math.ceil(delta.m_82553_() / 0.2D));
        for (int step = 0; step <= steps; step++) {
            if (!level.m_45756_(entity, from.m_82383_(delta.m_82490_((double) step / steps)).m_82406_(0.001D))) return false;
        }
        return true;
    }

    public static Vec3 limited(Level level, LivingEntity entity, Vec3 movement) {
        Vec3 candidate = movement;
        // Tries the full movement, then half, a quarter, an eighth and a sixteenth; if none is
        // clear, the fallback vector is returned rather than a partial move.
        for (int i = 0; i < 5; i++) {
            if (clear(level, entity, candidate)) return candidate;
            candidate = candidate.m_82490_(0.5D);
        }
        return Vec3.f_82478_;
    }

    private UniverseMovement() {}
}
