// Stand-in for the game's panorama renderer: keeps its cube map and spin
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;

public class PanoramaRenderer {
    private final Minecraft minecraft;
    private final CubeMap cubeMap;
    private float spin;
    private float bob;

    public PanoramaRenderer(CubeMap cubeMap) {
        this.cubeMap = cubeMap;
        this.minecraft = Minecraft.m_91087_();
    }

    public void m_110003_(float deltaT, float alpha) {
        float speed = this.minecraft.f_91066_.m_245201_().m_231551_().floatValue();
        this.spin = (this.spin + deltaT * 0.1F * speed) % 360.0F;
        this.bob = (this.bob + deltaT * 0.001F * speed) % ((float) Math.PI * 2F);
        this.cubeMap.m_108849_(this.minecraft, 10.0F + (float) Math.sin(this.bob) * 10.0F, -this.spin, alpha);
    }
}
