// Stand-in for the game's cube list builder: keeps the boxes added
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    private final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    public CubeListBuilder m_171514_(int xTexOffs, int yTexOffs) {
        this.xTexOffs = xTexOffs;
        this.yTexOffs = yTexOffs;
        return this;
    }

    public CubeListBuilder m_171555_(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder m_171481_(float originX, float originY, float originZ, float dimensionX, float dimensionY,
            float dimensionZ) {
        // This stub keeps no texture offset or mirror with the box; Minecraft's builder keeps both
        // for each cube.
        this.cubes.add(new ModelPart.Cube(originX, originY, originZ, originX + dimensionX, originY + dimensionY,
                originZ + dimensionZ));
        return this;
    }

    public List<ModelPart.Cube> m_171557_() {
        return List.copyOf(this.cubes);
    }
}
