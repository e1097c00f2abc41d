// Stand-in for the game's camel model: keeps its root part and the parts that are named, draws nothing
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class CamelModel<T extends Entity> extends EntityModel<T> {
    private final ModelPart f_243704_;
    private final ModelPart f_243786_;

    public CamelModel(ModelPart root) {
        this.f_243704_ = root;
        this.f_243786_ = root.m_171324_("head");
    }

    /**
     * Sets no pose, unlike the game's camel model, which turns the head and plays its walking and
     * sitting animations.
     */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red,
            float green, float blue, float alpha) {
        this.f_243704_.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
