// Stand-in for the host mod's space pod item: used on a block, it places a space pod there, facing as the player faces.
package com.dragonminez.common.init.items;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class SpacePodItem extends Item {
    public SpacePodItem(Properties properties) {
        super(properties);
    }

    /** The pod stands against the clicked face, where there is room for it; it keeps the stack's custom name. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        if (level.f_46443_) return InteractionResult.SUCCESS;
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        BlockPos pos = context.m_8083_().m_121945_(context.m_43719_());
        SpacePodEntity pod = MainEntities.SPACE_POD.get().m_20615_(level);
        pod.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, player == null ? 0.0F : player.m_146908_(), 0.0F);
        if (!level.m_45756_(pod, pod.m_20191_())) return InteractionResult.FAIL;
        if (stack.m_41788_()) pod.m_6593_(stack.m_41786_());
        level.m_7967_(pod);
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
