// Stand-in for the host mod's render types: the skin overlay type
package com.dragonminez.client.render.util;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class ModRenderTypes {
    public static RenderType skinOverlayCutout(ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }
}
