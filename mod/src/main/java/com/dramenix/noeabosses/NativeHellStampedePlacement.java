/*
 * Decides whether a block position can host a mini Janemba stampede spawn by placing an unspawned
 * probe entity there and testing its bounding box against the height limit, the world border,
 * block collisions and fluids.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainBlocks;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.sagas.MiniJanembaStampedeEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

public final class NativeHellStampedePlacement {
    public static boolean safe(ServerLevel level, BlockPos feet) {
        // The feet must sit above the level's minimum height and not stand on an otherworld cloud
        // block.
        if (feet == null || feet.m_123342_() <= level.m_141937_()
                || level.m_8055_(feet.m_7495_()).m_60713_(MainBlocks.OTHERWORLD_CLOUD.get())) return false;

        MiniJanembaStampedeEntity probe = MainEntities.MINI_JANEMBA_STAMPEDE.get().m_20615_(level);
        if (probe == null) return false;
        probe.m_6027_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5);

        AABB box = probe.m_20191_();
        // The whole box must lie below y = -65, inside the border and free of collisions
        if (box.f_82292_ >= OtherworldCompatibility.LOWER_CLOUD_Y || !level.m_6857_().m_61935_(box) || level.m_186434_(probe, box).iterator().hasNext())
            return false;

        // Upper bounds are nudged down before flooring, so a box ending exactly on a block face,
        // such as maxY 10.0, stops at cell 9 instead of including the cell above.
        for (BlockPos cell : BlockPos.m_121976_((int) Math.floor(box.f_82288_), (int) Math.floor(box.f_82289_),
                (int) Math.floor(box.f_82290_), (int) Math.floor(Math.nextDown(box.f_82291_)),
                (int) Math.floor(Math.nextDown(box.f_82292_)), (int) Math.floor(Math.nextDown(box.f_82293_))))
            if (!level.m_6425_(cell).m_76178_()) return false;
        return true;
    }

    private NativeHellStampedePlacement() {
    }
}
