/*
 * Builds and memoizes one RenderType per texture for a dodge afterimage. Every result shares the
 * name "noea_dodge_afterimage", the QUADS mode, a 256 buffer size and one fixed set of composite
 * states, and only the texture shard varies.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Subclassing RenderStateShard lets whiteSilhouette use the inherited shard constants, such as
 * f_234323_ and f_110139_, without qualification; the private constructor passes a name and two
 * empty actions to the superclass.
 */
final class DodgeAfterimageRenderType extends RenderStateShard {
    /**
     * Keyed by texture, so repeated calls for one texture return the identical RenderType; the
     * concurrent map lets several threads call computeIfAbsent on it.
     */
    private static final Map<ResourceLocation, RenderType> CACHE = new ConcurrentHashMap<>();

    private DodgeAfterimageRenderType() {
        super("noea_dodge_afterimage_access", () -> {}, () -> {});
    }

    static RenderType whiteSilhouette(ResourceLocation texture) {
        // The texture shard is built from the key with both boolean flags false; every other shard
        // is a fixed constant, so two results differ only in their bound image.
        return CACHE.computeIfAbsent(texture, key -> RenderType.m_173215_(
                "noea_dodge_afterimage",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                256,
                true,
                true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_234323_)
                        .m_173290_(new RenderStateShard.TextureStateShard(key, false, false))
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_)
                        .m_110671_(f_110152_)
                        .m_110677_(f_110154_)
                        .m_110663_(f_110111_)
                        .m_110687_(f_110115_)
                        .m_110691_(false)));
    }
}
