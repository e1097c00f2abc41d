// Stand-in for the game's four-legged animal model: keeps its root part and the parts that are named, draws nothing
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class QuadrupedModel<T extends Entity> extends EntityModel<T> {
    private final ModelPart root;
    protected final ModelPart f_103492_;
    protected final ModelPart f_103493_;
    protected final ModelPart f_170852_;
    protected final ModelPart f_170853_;
    protected final ModelPart f_170854_;
    protected final ModelPart f_170855_;

    public QuadrupedModel(ModelPart root) {
        this.root = root;
        this.f_103492_ = root.m_171324_("head");
        this.f_103493_ = root.m_171324_("body");
        this.f_170852_ = root.m_171324_("right_hind_leg");
        this.f_170853_ = root.m_171324_("left_hind_leg");
        this.f_170854_ = root.m_171324_("right_front_leg");
        this.f_170855_ = root.m_171324_("left_front_leg");
    }

    /**
     * Empty in this stub, so no part moves; Minecraft's QuadrupedModel turns the head and swings
     * the four legs.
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
