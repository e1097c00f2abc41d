// Stand-in for Minecraft's ArmedModel: a model that holds items in its arms
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.HumanoidArm;

public interface ArmedModel {
    void m_6002_(HumanoidArm side, PoseStack poseStack);
}
