// Stand-in for the game's ocelot model: keeps its root part and the parts that are named, draws nothing
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class OcelotModel<T extends Entity> extends EntityModel<T> {
    private final ModelPart root;
    private final ModelPart f_170762_;
    private final ModelPart f_103130_;
    private final ModelPart f_103132_;
    private final ModelPart f_103133_;

    public OcelotModel(ModelPart root) {
        this.root = root;
        this.f_170762_ = root.m_171324_("right_front_leg");
        this.f_103130_ = root.m_171324_("tail1");
        this.f_103132_ = root.m_171324_("head");
        this.f_103133_ = root.m_171324_("body");
    }

    /**
     * Empty in this stub, so nothing moves; Minecraft's OcelotModel turns the head and swings the
     * legs.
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
