/*
 * Supplies the per-position entity for display blocks. It reads the star count from the block type
 * and widens the render box around the block.
 */
package com.dramenix.noeabosses.block.entity;

import com.dramenix.noeabosses.DeepSpaceBlocks;
import com.dramenix.noeabosses.block.SuperDragonBallDisplayBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class SuperDragonBallDisplayBlockEntity extends BlockEntity {
    public SuperDragonBallDisplayBlockEntity(BlockPos pos, BlockState state) {
        super(DeepSpaceBlocks.SUPER_DRAGON_BALL_DISPLAY_ENTITY.get(), pos, state);
    }

    public int getStar() {
        // Falls back to 1 when the current state's block is not a SuperDragonBallDisplayBlock.
        return m_58900_().m_60734_() instanceof SuperDragonBallDisplayBlock display ? display.getStar() : 1;
    }

    @Override public AABB getRenderBoundingBox() {
        BlockPos pos = m_58899_();
        // Reaches 1.5 blocks past each horizontal side and 3.25 blocks up, a 4 by 3.25 by 4 box,
        // so the entity is not culled while anything drawn for it extends beyond its own cell.
        return new AABB(pos.m_123341_() - 1.5D, pos.m_123342_(), pos.m_123343_() - 1.5D,
                pos.m_123341_() + 2.5D, pos.m_123342_() + 3.25D, pos.m_123343_() + 2.5D);
    }
}
