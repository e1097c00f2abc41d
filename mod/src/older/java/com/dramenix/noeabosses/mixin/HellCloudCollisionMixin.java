/*
 * Returns the shape from Shapes.m_83144_ for OTHERWORLD_CLOUD states when three things hold: the
 * HELL setting is on, the colliding entity is a Player, and that player's m_9236_().m_46472_()
 * equals HellService.OTHER_WORLD. Every other case keeps the original collision shape.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.HellService;
import com.dramenix.noeabosses.V1Config;
import com.dragonminez.common.init.MainBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the Otherworld cloud blocks between Y 0 and 9 solid for players in the
 * Other World while HELL is enabled.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class HellCloudCollisionMixin {

	@Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
			at = @At("HEAD"), cancellable = true)
	private void noea$cloudLanding(BlockGetter level, BlockPos pos, CollisionContext context,
									CallbackInfoReturnable<VoxelShape> result) {
		// The m_123342_ value of pos must be from 0 to 9 inclusive, and the state must pass
		// m_60713_ for OTHERWORLD_CLOUD. The config is read only after both checks pass.
		if (pos.m_123342_() < 0 || pos.m_123342_() > 9 || !((BlockState) (Object) this).m_60713_(MainBlocks.OTHERWORLD_CLOUD.get()))
			return;
		if (!V1Config.value(V1Config.HELL))
			return;
		// Only an EntityCollisionContext whose m_193113_ is a Player qualifies. Any other context
		// returns without setting a value.
		if (context instanceof EntityCollisionContext ec && ec.m_193113_() instanceof Player player &&
				player.m_9236_().m_46472_().equals(HellService.OTHER_WORLD))
			result.setReturnValue(Shapes.m_83144_());
	}
}
