/*
 * Draws a fusion arm band as a Curios item on humanoid wearers that are not client players. It
 * transforms the pose onto the model's f_102812_ part and moves it above the elbow through
 * FusionArmBandMesh. It then emits the mesh with TEXTURE inside one pushed pose.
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
            ItemStack stack,
            SlotContext slots,
            PoseStack poses,
            RenderLayerParent<T, M> parent,
            MultiBufferSource buffers,
            int light,
            float limbSwing,
            float limbSwingAmount,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {

        // Client players return here, so only other living entities get the band from this
        // renderer.
        if (slots.entity() instanceof AbstractClientPlayer) {
            return;
        }

        // Needs a HumanoidModel to attach to and a visible slot, otherwise nothing is drawn.
        if (!(parent.m_7200_() instanceof HumanoidModel<?> humanoid) || !slots.visible()) {
            return;
        }

        // m_85836_ and m_85849_ bracket every transform below, so any new early return must stay
        // outside them.
        poses.m_85836_();
        // The sneaking offset is applied before the arm part transform, so the band follows the
        // crouched body.
        ICurioRenderer.translateIfSneaking(poses, slots.entity());
        humanoid.f_102812_.m_104299_(poses);

        // Runs after the arm transform, so this offset is in the arm's local space.
        FusionArmBandMesh.translateAboveElbow(poses);

        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
        FusionArmBandMesh.render(poses, consumer, light);
        poses.m_85849_();
    }
}
