/*
 * Changes collision for Other World cloud blocks when the HELL option is on and the querying
 * entity is a player in the OTHER_WORLD dimension. A player in Hell collides with the cloud at the
 * ceiling height of its column. Elsewhere, OtherworldCloudLanding decides from flight, movement
 * and position whether the cloud is solid for that player. Every other case keeps the block's
 * normal shape.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.HellService;
import com.dramenix.noeabosses.OtherworldCloudLanding;
import com.dramenix.noeabosses.OtherworldCompatibility;
import com.dramenix.noeabosses.V1Config;
import com.dragonminez.common.init.MainBlocks;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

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
 * Gives Other World clouds a solid collision shape at the Hell ceiling and while a player lands on them.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class HellCloudCollisionMixin {
    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("HEAD"),
            cancellable = true)
    private void noea$cloudLanding(BlockGetter level, BlockPos pos, CollisionContext collisionContext,
            CallbackInfoReturnable<VoxelShape> result) {
        // The cheap block and config checks come first, because this runs for every block state's
        // collision query.
        if (!((BlockState) (Object) this).m_60713_(MainBlocks.OTHERWORLD_CLOUD.get())
                || !V1Config.value(V1Config.HELL))
            return;
        // Queries without an entity, and entities that are not players, keep the default shape.
        if (!(collisionContext instanceof EntityCollisionContext entityContext)
                || !(entityContext.m_193113_() instanceof Player player)
                || !player.m_9236_().m_46472_().equals(HellService.OTHER_WORLD)) {
            return;
        }

        // Only the block whose y equals the ceiling computed for its x and z becomes a full cube
        // for players in Hell.
        if (OtherworldCompatibility.inHell(player) && pos.m_123342_()
                == OtherworldCompatibility.ceiling(player.m_9236_(), pos.m_123341_(), pos.m_123343_())) {
            result.setReturnValue(Shapes.m_83144_());
            return;
        }

        // Ability flight (f_35935_) and an active fly skill both count as flying. A player without
        // the stats capability counts as not flying.
        boolean flying = player.m_150110_().f_35935_ || StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getSkills().isSkillActive("fly"))
                .orElse(false);
        // The arguments passed are the block's y, the flying flag, m_6144_, the vertical component
        // of m_20184_, and the context's m_6513_ test against a full cube at this position.
        boolean supported = OtherworldCloudLanding.supports(pos.m_123342_(), flying,
                player.m_6144_(), player.m_20184_().f_82480_,
                collisionContext.m_6513_(Shapes.m_83144_(), pos, false));
        // When unsupported, the original method runs and the cloud keeps its usual shape.
        if (supported) result.setReturnValue(Shapes.m_83144_());
    }
}
