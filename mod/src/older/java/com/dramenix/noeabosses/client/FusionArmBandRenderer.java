/*
 * Curios renderer that draws the fusion arm band on humanoid-model entities other than client
 * players. It pushes the pose stack, adjusts for sneaking, moves to a part of the humanoid model
 * and offsets above the elbow. It then draws FusionArmBandMesh with TEXTURE and pops the stack.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public final class FusionArmBandRenderer implements ICurioRenderer {
    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "noeabosses", "textures/entity/fusion_arm_band.png");

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(
        ItemStack stack, SlotContext slotContext, PoseStack poseStack,
        RenderLayerParent<T, M> layerParent, MultiBufferSource renderTypeBuffer,
        int light, float limbSwing, float limbSwingAmount, float partialTicks,
        float ageInTicks, float netHeadYaw, float headPitch
    ) {
        // Client players are skipped, so this path only draws on other living entities.
        if (slotContext.entity() instanceof AbstractClientPlayer) return;
        M model = layerParent.m_7200_();
        // Non-humanoid models and hidden slots return before the push, so no push is ever left
        // without its pop.
        if (!(model instanceof HumanoidModel<?> humanoid) || !slotContext.visible()) return;

        // This push and the pop at the end keep these transforms from leaking into later renders
        // that share the pose stack.
        poseStack.m_85836_();
        ICurioRenderer.translateIfSneaking(poseStack, slotContext.entity());
        humanoid.f_102812_.m_104299_(poseStack);
        FusionArmBandMesh.translateAboveElbow(poseStack);
        VertexConsumer buffer = renderTypeBuffer.m_6299_(RenderType.m_110458_(TEXTURE));
        FusionArmBandMesh.render(poseStack, buffer, light);
        poseStack.m_85849_();
    }

}
