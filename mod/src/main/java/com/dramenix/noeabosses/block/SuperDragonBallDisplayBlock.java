/*
 * Defines a display block type that draws no block model and holds a star number fixed when it is
 * built. Each placed block gets a SuperDragonBallDisplayBlockEntity, which reads the star back
 * from this block. Both drops and pick-block give DeepSpaceItems.superDragonBall for that star, so
 * each star needs its own block instance.
 */
package com.dramenix.noeabosses.block;

import com.dramenix.noeabosses.DeepSpaceItems;
import com.dramenix.noeabosses.block.entity.SuperDragonBallDisplayBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SuperDragonBallDisplayBlock extends BaseEntityBlock {
    /**
     * Measured in sixteenths of a block: an 8 by 8 by 8 box centred horizontally and resting on
     * the floor.
     */
    private static final VoxelShape SELECTION = m_49796_(4.0D, 0.0D, 4.0D, 12.0D, 8.0D, 12.0D);
    private final int star;

    public SuperDragonBallDisplayBlock(int star) {
        super(BlockBehaviour.Properties.m_284310_().m_60978_(1.0F).m_60918_(SoundType.f_56744_).m_60910_().m_60955_()
                .m_60953_(state -> 12));
        // Clamped into 1 to 7, so for example 0 becomes 1 and 9 becomes 7; getStar and the item
        // lookups never see a value outside that range.
        this.star = Math.max(1, Math.min(7, star));
    }

    public int getStar() { return star; }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new SuperDragonBallDisplayBlockEntity(pos, state); }
    /**
     * No block model is drawn for any state.
     */
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SELECTION; }
    /**
     * Always exactly one ball of this block's star, whatever the loot parameters hold.
     */
    @Override public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        return List.of(new ItemStack(DeepSpaceItems.superDragonBall(star)));
    }
    @Override public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) { return new ItemStack(DeepSpaceItems.superDragonBall(star)); }
}
