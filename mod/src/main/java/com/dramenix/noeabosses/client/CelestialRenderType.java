/*
 * Supplies render types for celestial bodies. One fixed star type draws through the star shader
 * from CelestialShaders over a white texture. Surface and fading types are built per texture
 * location on first request and cached. forget drops both cached types for a texture, so the next
 * request builds new ones. Subclassing RenderStateShard lets the builders name inherited shard
 * fields such as f_234323_ without a class prefix.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

final class CelestialRenderType extends RenderStateShard {
    /**
     * The shader shard holds a method reference, so each draw reads whatever program
     * CelestialShaders last stored, which may be null before registration. The vertex format
     * f_85812_ matches the one celestial_star is registered with.
     */
    static final RenderType STAR = RenderType.m_173215_(
            "noea_stellar_photosphere",
            DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS,
            65536,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(CelestialShaders::star))
                    .m_173290_(new RenderStateShard.TextureStateShard(BlackHoleVisual.WHITE, false, false))

                    .m_110685_(RenderStateShard.f_110139_)
                    .m_110661_(RenderStateShard.f_110158_)

                    .m_110663_(RenderStateShard.f_110113_)

                    .m_110687_(RenderStateShard.f_110114_)
                    .m_110691_(false));

    /**
     * Keyed by texture location, so each texture gets exactly one surface type.
     */
    private static final Map<ResourceLocation, RenderType> SURFACES = new ConcurrentHashMap<>();

    static RenderType surface(ResourceLocation texture) {
        // All surface types share one name and differ only in the texture shard.
        return SURFACES.computeIfAbsent(texture, location -> RenderType.m_173215_(
                "noea_celestial_surface",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                65536,
                false,
                false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_234323_)
                        .m_173290_(new RenderStateShard.TextureStateShard(location, false, false))

                        .m_110685_(RenderStateShard.f_110134_)
                        .m_110661_(RenderStateShard.f_110110_)
                        .m_110671_(RenderStateShard.f_110152_)
                        .m_110677_(RenderStateShard.f_110154_)
                        .m_110663_(RenderStateShard.f_110113_)
                        .m_110687_(RenderStateShard.f_110114_)
                        .m_110691_(false)));
    }

    private static final Map<ResourceLocation, RenderType> FADING = new ConcurrentHashMap<>();

    /**
     * Differs from surface only in its first two state shards, f_110139_ and f_110158_, which are
     * the same pair the star type uses.
     */
    static RenderType fadingSurface(ResourceLocation texture) {
        return FADING.computeIfAbsent(texture, location -> RenderType.m_173215_(
                "noea_celestial_fading",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                65536,
                false,
                false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_234323_)
                        .m_173290_(new RenderStateShard.TextureStateShard(location, false, false))
                        .m_110685_(RenderStateShard.f_110139_)
                        .m_110661_(RenderStateShard.f_110158_)
                        .m_110671_(RenderStateShard.f_110152_)
                        .m_110677_(RenderStateShard.f_110154_)
                        .m_110663_(RenderStateShard.f_110113_)
                        .m_110687_(RenderStateShard.f_110114_)
                        .m_110691_(false)));
    }

    /**
     * Clears both caches together, so surface and fading types for one texture never come from
     * different builds.
     */
    static void forget(ResourceLocation texture) {
        SURFACES.remove(texture);
        FADING.remove(texture);
    }

    /**
     * Private and never called here; it passes empty setup and clear actions because the
     * superclass constructor requires them.
     */
    private CelestialRenderType() {
        super("noea_celestial", () -> {
        }, () -> {
        });
    }
}
