// Stand-in for the host mod's first-person hand renderer: the arm, then the DragonMineZ armour worn over it; drawing draws nothing
package com.dragonminez.client.render;

import com.dragonminez.common.init.armor.DbzArmorCapeItem;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class DMZRenderHand {
    public void renderHand(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player, ModelPart arm) {
        buffers.m_6299_(RenderType.m_110458_(player.m_108560_()));
        renderDbzArmor(poseStack, buffers, light, player, arm);
    }

    /** The chest armour's sleeve over the arm. */
    protected void renderDbzArmor(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player, ModelPart arm) {
        ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
        if (chest.m_41720_() instanceof DbzArmorCapeItem armor) {
            buffers.m_6299_(RenderType.m_110458_(new ResourceLocation(armor.getArmorTexture(chest, player, EquipmentSlot.CHEST, null))));
        }
    }
}
