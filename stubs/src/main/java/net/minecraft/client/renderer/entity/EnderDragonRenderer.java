// Stand-in for Minecraft's EnderDragonRenderer: ender dragon renderer
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class EnderDragonRenderer extends EntityRenderer<EnderDragon> {
    private static final ResourceLocation DRAGON_LOCATION = new ResourceLocation("textures/entity/enderdragon/dragon.png");

    public EnderDragonRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.5F;
    }

    @Override
    public ResourceLocation m_5478_(EnderDragon entity) {
        return DRAGON_LOCATION;
    }

    public static class DragonModel extends EntityModel<EnderDragon> {
        private final ModelPart root;
        private final ModelPart f_114155_;
        private final ModelPart f_114160_;

        public DragonModel(ModelPart root) {
            this.root = root;
            this.f_114155_ = root.m_171324_("head");
            this.f_114160_ = root.m_171324_("right_front_leg");
        }

        @Override
        public void m_6973_(EnderDragon entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                float netHeadYaw, float headPitch) {
        }

        @Override
        public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red,
                float green, float blue, float alpha) {
            // Draws the parts in their stored poses, unlike the game's model, which first places
            // the head, neck, body, wings, legs and tail from the dragon's flight history.
            this.root.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
    }
}
