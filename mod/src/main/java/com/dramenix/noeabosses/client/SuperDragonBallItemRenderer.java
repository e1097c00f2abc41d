package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceItems;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Single shared item renderer that draws the same ball visual centred in the item's unit space at
 * scale 0.44. Its age is 0 and its eye direction is fixed along +Z, so every display context shows
 * the same still frame.
 */
public final class SuperDragonBallItemRenderer extends BlockEntityWithoutLevelRenderer {
    public static final SuperDragonBallItemRenderer INSTANCE = new SuperDragonBallItemRenderer();

    private SuperDragonBallItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                          MultiBufferSource buffers, int light, int overlay) {
        poseStack.m_85836_();
        // 0.5 on each axis is the centre of the item's 0 to 1 model space.
        poseStack.m_85837_(0.5d, 0.5d, 0.5d);
        SuperDragonBallVisual.render(poseStack, buffers,
                DeepSpaceItems.getSuperDragonBallStar(stack), 0.44f, 0.0f,
                new Vec3(0.0d, 0.0d, 1.0d), 32);
        poseStack.m_85849_();
    }
}
