// Stand-in for the game's part definition: keeps its cubes, pose and children
package net.minecraft.client.model.geom.builders;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<ModelPart.Cube> cubes;
    private final PartPose partPose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<ModelPart.Cube> cubes, PartPose partPose) {
        this.cubes = cubes;
        this.partPose = partPose;
    }

    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose partPose) {
        PartDefinition child = new PartDefinition(cubes.m_171557_(), partPose);
        this.children.put(name, child);
        return child;
    }

    public ModelPart m_171583_(int textureWidth, int textureHeight) {
        // Texture size goes unused in this stub; Minecraft bakes each cube's faces with it.
        Map<String, ModelPart> baked = new HashMap<>();
        this.children.forEach((name, child) -> baked.put(name, child.m_171583_(textureWidth, textureHeight)));
        ModelPart part = new ModelPart(this.cubes, baked);
        part.m_233560_(this.partPose);
        part.m_171322_(this.partPose);
        return part;
    }
}
