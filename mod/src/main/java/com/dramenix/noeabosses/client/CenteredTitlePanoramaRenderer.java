/*
 * Renders the title-screen cube map level and keeps a spin angle across frames. Each frame adds
 * the elapsed time, scaled by a client option value and 0.1, then wraps the angle at 360 and turns
 * the view by its negative.
 */
package com.dramenix.noeabosses.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.PanoramaRenderer;

/** Title panorama renderer that spins the cube map at pitch 0. */
public final class CenteredTitlePanoramaRenderer extends PanoramaRenderer {
    private static final float FULL_ROTATION = 360.0F;

    private final Minecraft minecraft = Minecraft.m_91087_();
    private final CubeMap cubeMap;
    private float spin;

    public CenteredTitlePanoramaRenderer(CubeMap cubeMap) {
        super(cubeMap);
        this.cubeMap = cubeMap;
    }

    @Override
    public void m_110003_(float timeSinceOpened, float fade) {
        float elapsed = timeSinceOpened * minecraft.f_91066_.m_245201_().m_231551_().floatValue();
        spin = m_246245_(spin + elapsed * 0.1F, FULL_ROTATION);

        // Level view (pitch 0), turned by the accumulated spin.
        cubeMap.m_108849_(minecraft, 0.0F, -spin, fade);
    }

    /**
     * Subtracts only once and only above the maximum, so 365 gives 5 and 360 stays 360.
     */
    private static float m_246245_(float value, float maximum) {
        return value > maximum ? value - maximum : value;
    }
}
