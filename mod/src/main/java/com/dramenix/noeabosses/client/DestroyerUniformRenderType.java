/*
 * Package-private, stateless helper that turns a texture location into a RenderType through
 * RenderType.m_110464_.
 */
package com.dramenix.noeabosses.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

final class DestroyerUniformRenderType {
    private DestroyerUniformRenderType() {
    }

    static RenderType cutout(ResourceLocation texture) {
        return RenderType.m_110464_(texture);
    }
}
