// Stand-in for the game's chicken model: keeps its root part and the parts that are named, draws nothing
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class ChickenModel<T extends Entity> extends EntityModel<T> {
    private final ModelPart root;
    private final ModelPart f_102000_;
    private final ModelPart f_102001_;
    private final ModelPart f_102002_;
    private final ModelPart f_102003_;
    private final ModelPart f_102004_;
    private final ModelPart f_102005_;
    private final ModelPart f_102006_;
    private final ModelPart f_102007_;

    public ChickenModel(ModelPart root) {
        this.root = root;
        this.f_102000_ = root.m_171324_("head");
        this.f_102001_ = root.m_171324_("body");
        this.f_102002_ = root.m_171324_("right_leg");
        this.f_102003_ = root.m_171324_("left_leg");
        this.f_102004_ = root.m_171324_("right_wing");
        this.f_102005_ = root.m_171324_("left_wing");
        this.f_102006_ = root.m_171324_("beak");
        this.f_102007_ = root.m_171324_("red_thing");
    }

    /**
     * Leaves every part as built, unlike the game's chicken model, which turns the head with the
     * look, swings the legs and flaps the wings.
     */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red,
            float green, float blue, float alpha) {
        // Draws the whole root at one size, where the game's chicken model scales its parts down
        // for a chick.
        this.root.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
