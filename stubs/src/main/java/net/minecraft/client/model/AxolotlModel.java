// Stand-in for the game's axolotl model: keeps its root part and the parts that are named, draws nothing
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class AxolotlModel<T extends LivingEntity> extends EntityModel<T> {
    private final ModelPart root;
    private final ModelPart f_170340_;
    private final ModelPart f_170344_;
    private final ModelPart f_170345_;
    private final ModelPart f_170346_;

    public AxolotlModel(ModelPart root) {
        this.root = root;
        this.f_170340_ = root.m_171324_("tail");
        this.f_170344_ = root.m_171324_("right_front_leg");
        this.f_170345_ = root.m_171324_("body");
        this.f_170346_ = root.m_171324_("head");
    }

    /**
     * Sets no pose, unlike the game's axolotl model, which turns its parts for swimming, resting
     * or playing dead.
     */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red,
            float green, float blue, float alpha) {
        this.root.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
