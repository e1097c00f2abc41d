// Stand-in for the host mod's cape renderer: the stack it is drawing and the cape texture of its item; it draws nothing
package com.dragonminez.common.init.armor.client.render;

import com.dragonminez.common.init.armor.DbzArmorCapeItem;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class ArmorCapeRenderer {
    private ItemStack currentStack = ItemStack.f_41583_;

    public ItemStack getCurrentStack() {
        return this.currentStack;
    }

    /** Draws the cape of a worn stack with its item's cape texture. */
    public void render(ItemStack stack, PoseStack poseStack, MultiBufferSource buffers, int light) {
        this.currentStack = stack;
        buffers.m_6299_(RenderType.m_110458_(getTextureLocation((DbzArmorCapeItem) stack.m_41720_())));
    }

    public ResourceLocation getTextureLocation(DbzArmorCapeItem item) {
        return new ResourceLocation(item.getArmorTexture(this.currentStack, null, EquipmentSlot.CHEST, null).replace(".png", "_cape.png"));
    }
}
