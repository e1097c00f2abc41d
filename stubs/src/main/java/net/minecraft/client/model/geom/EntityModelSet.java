// Stand-in for Minecraft's EntityModelSet: the model layers: each layer bakes as a blank humanoid (the game's model art is not here)
package net.minecraft.client.model.geom;

import java.util.List;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public class EntityModelSet {
    private static final List<String> HUMANOID_PARTS = List.of("head", "hat", "body", "right_arm", "left_arm",
            "right_leg", "left_leg", "left_sleeve", "right_sleeve", "left_pants", "right_pants", "jacket", "ear",
            "cloak");

    public ModelPart m_171103_(ModelLayerLocation location) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        for (String part : HUMANOID_PARTS) {
            root.m_171599_(part, CubeListBuilder.m_171558_(), PartPose.f_171404_);
        }
        return LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
    }
}
