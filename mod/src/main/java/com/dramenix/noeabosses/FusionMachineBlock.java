/*
 * Defines a block whose use action passes the acting player and the clicked position to
 * FusionExpertService.openFromMachine. Only a ServerPlayer triggers that call, so the client side
 * opens nothing itself.
 */
package com.dramenix.noeabosses;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The Fusion Machine: using it opens the Fusion Expert screen for the machine at that position. */
public class FusionMachineBlock extends Block {
    public FusionMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) FusionExpertService.openFromMachine(serverPlayer, pos);
        // The level's client-side flag is passed in, so each side returns its own success result.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
