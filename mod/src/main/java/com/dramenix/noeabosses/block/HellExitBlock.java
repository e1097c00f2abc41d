/*
 * Defines a glowing block with no destroy time (-1) and a very high blast resistance.
 * Right-clicking it never moves anyone. It only sends the server-side player a message saying the
 * gate has faded, and only under the conditions checked below.
 */
package com.dramenix.noeabosses.block;

import com.dramenix.noeabosses.HellService;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class HellExitBlock extends Block {
    public HellExitBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3_600_000.0F).m_60953_(state -> 15).m_222994_());
    }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // All three checks must pass: the player is server-side, the level's dimension key equals
        // HellService.OTHER_WORLD, and the player's Y is below 0.0; the same block anywhere else
        // stays silent.
        if (player instanceof ServerPlayer serverPlayer && level.m_46472_().equals(HellService.OTHER_WORLD) && player.m_20186_() < 0.0D) {
            serverPlayer.m_213846_(Component.m_237113_("This gate has faded. Return through the clouds above Hell."));
        }
        // Built from the level's client flag whether or not the message was sent, so the click
        // counts as handled on both sides even when the checks fail.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
