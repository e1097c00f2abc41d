/*
 * Classifies a block state as vegetation using two tag checks, four specific blocks, a set of
 * plant block classes, and a final case for states that pass both m_60819_().m_76178_() and
 * m_247087_(). StructureTerrainSafety.safeElevation calls it while scanning down each footprint
 * corner, so any state matched here is passed over when it finds the ground height.
 */
package com.dramenix.noeabosses;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.GrowingPlantBodyBlock;
import net.minecraft.world.level.block.GrowingPlantHeadBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Vegetation is biome decoration rather than a site blocker or ground that a
 * structure must be placed on.
 */
public final class StructureVegetation {

    public static boolean isVegetation(BlockState state) {
        Block block = state.m_60734_();
        // A single match is enough. The last clause needs both of its tests, so a state that fails
        // m_60819_().m_76178_() is not caught by it even when m_247087_() holds.
        return state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(BlockTags.f_13106_)
                || state.m_60713_(Blocks.f_50717_)
                || state.m_60713_(Blocks.f_50182_)
                || state.m_60713_(Blocks.f_50180_)
                || state.m_60713_(Blocks.f_50181_)
                || block instanceof BambooStalkBlock
                || block instanceof BambooSaplingBlock
                || block instanceof SugarCaneBlock
                || block instanceof CactusBlock
                || block instanceof VineBlock
                || block instanceof GrowingPlantHeadBlock
                || block instanceof GrowingPlantBodyBlock
                || block instanceof BushBlock
                || (state.m_60819_().m_76178_() && state.m_247087_());
    }

    private StructureVegetation() {
    }
}
