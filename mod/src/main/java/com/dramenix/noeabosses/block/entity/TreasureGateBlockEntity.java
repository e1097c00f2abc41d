/*
 * Supplies the per-position entity for treasure gates and enlarges its render box.
 */
package com.dramenix.noeabosses.block.entity;

import com.dramenix.noeabosses.DeepSpaceBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class TreasureGateBlockEntity extends BlockEntity {
    public TreasureGateBlockEntity(BlockPos pos, BlockState state) {
        super(DeepSpaceBlocks.TREASURE_GATE_ENTITY.get(), pos, state);
    }

    /**
     * Grows the one-block box by 5 on X, 9 on Y and 2 on Z on each side, giving 11 by 19 by 5
     * blocks, so the gate stays drawn while anything drawn for it is outside its own cell.
     */
    @Override public AABB getRenderBoundingBox() { return new AABB(f_58858_).m_82377_(5.0D, 9.0D, 2.0D); }
}
