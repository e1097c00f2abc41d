// Stand-in for the game's panorama cube map: keeps its texture ids, draws nothing
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class CubeMap {
    private final ResourceLocation[] images = new ResourceLocation[6];

    public CubeMap(ResourceLocation base) {
        for (int face = 0; face < 6; face++) {
            this.images[face] = new ResourceLocation(base.m_135827_(), base.m_135815_() + "_" + face + ".png");
        }
    }

    public void m_108849_(Minecraft minecraft, float pitch, float yaw, float alpha) {
    }
}
