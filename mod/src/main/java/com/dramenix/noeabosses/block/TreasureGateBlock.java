/*
 * Defines an invisible, non-colliding gate block whose state holds two flags, OPEN and EXIT. Each
 * placed gate gets a TreasureGateBlockEntity. A right-click on the server is handed to
 * TreasurePlanetService: exit gates call leaveVault, and all others pass the stack in the clicking
 * hand to useLocator. No method here reads OPEN.
 */
package com.dramenix.noeabosses.block;

import com.dramenix.noeabosses.TreasurePlanetService;
import com.dramenix.noeabosses.block.entity.TreasureGateBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

public final class TreasureGateBlock extends BaseEntityBlock {
    public static final BooleanProperty OPEN = BooleanProperty.m_61465_("open");
    public static final BooleanProperty EXIT = BooleanProperty.m_61465_("exit");

    public TreasureGateBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3_600_000.0F).m_60955_().m_60910_().m_60953_(state -> 15)
                .m_222994_());
        // Both flags start false, so a newly placed gate acts as an entry gate until its state is
        // changed.
        m_49959_(f_49792_.m_61090_().m_61124_(OPEN, false).m_61124_(EXIT, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(OPEN, EXIT); }
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new TreasureGateBlockEntity(pos, state); }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the server-side player reaches the service, so each click triggers it once rather
        // than again on the client.
        if (player instanceof ServerPlayer serverPlayer) {
            // EXIT alone picks the branch; the held item is used only for the locator path and may
            // be any stack, including an empty one.
            if (state.m_61143_(EXIT)) TreasurePlanetService.leaveVault(serverPlayer);
            else TreasurePlanetService.useLocator(serverPlayer, player.m_21120_(hand));
        }
        // Returned whether or not a service call ran, so the click is treated as handled on both
        // sides.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
