/*
 * Sorts out the block states that can be looked past when measuring natural ground: plants,
 * plant-like blocks, and a fixed set of ice and snow blocks. StructureTerrainSafety uses
 * isSurfaceCover while walking down each corner column.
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

public final class StructureVegetation {
    /**
     * Exact match against seven specific blocks; no tags are involved.
     */
    public static boolean isIceOrSnow(BlockState state) {
        return state.m_60713_(Blocks.f_50126_) || state.m_60713_(Blocks.f_50354_) || state.m_60713_(Blocks.f_50568_)
                || state.m_60713_(Blocks.f_50449_) || state.m_60713_(Blocks.f_50125_)
                || state.m_60713_(Blocks.f_50127_) || state.m_60713_(Blocks.f_152499_);
    }

    /**
     * Ice and snow are ignored only at or above sea level; below it they count as ground.
     * Vegetation is ignored at any height.
     */
    public static boolean isSurfaceCover(BlockState state, int y, int seaLevel) {
        return isVegetation(state) || isIceOrSnow(state) && y >= seaLevel;
    }

    /** Natural growth and other plant-like ground cover. */
    public static boolean isVegetation(BlockState state) {
        Block block = state.m_60734_();
        // Combines two block tags, four specific blocks, and instanceof checks that also catch
        // subclasses of the listed plant classes. A final catch-all accepts any state that holds
        // no fluid and passes m_247087_.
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
                || state.m_60819_().m_76178_() && state.m_247087_();
    }

    private StructureVegetation() { }
}
