// Stand-in for the game's panorama cube map: keeps its texture ids and binds each face's, drawing nothing
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class CubeMap {
    private final ResourceLocation[] images = new ResourceLocation[6];

    public CubeMap(ResourceLocation base) {
        for (int face = 0; face < 6; face++) {
            this.images[face] = new ResourceLocation(base.m_135827_(), base.m_135815_() + "_" + face + ".png");
        }
    }

    /** render: each face is drawn with its texture, which the texture manager loads the first time. */
    public void m_108849_(Minecraft minecraft, float pitch, float yaw, float alpha) {
        for (ResourceLocation image : this.images) {
            RenderSystem.setShaderTexture(0, image);
            minecraft.m_91097_().m_118506_(image);
        }
    }
}
