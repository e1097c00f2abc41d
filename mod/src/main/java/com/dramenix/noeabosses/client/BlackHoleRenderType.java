/*
 * Defines four quad-mode RenderType constants for black-hole plasma and debris. All share one
 * vertex format, a 65,536 buffer size and the BlackHoleVisual.WHITE texture, and they differ in
 * shader and transparency shard. The class extends RenderStateShard to reach its protected shard
 * constants, and its private constructor supplies only no-op setup and clear actions.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

final class BlackHoleRenderType extends RenderStateShard {
    /**
     * Uses the f_234323_ shader shard and the same transparency shard that sky() picks for its
     * additive variant.
     */
    static final RenderType PLASMA = RenderType.m_173215_("noea_accretion_plasma", DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS, 65_536, false, true, RenderType.CompositeState.m_110628_()
                    .m_173292_(f_234323_)
                    .m_173290_(new RenderStateShard.TextureStateShard(BlackHoleVisual.WHITE, false, false))
                    .m_110685_(f_110135_).m_110661_(f_110110_).m_110671_(f_110152_)
                    .m_110677_(f_110154_).m_110663_(f_110113_).m_110687_(f_110115_)
                    .m_110691_(false));
    /**
     * Additive sky variant; SKY_DUST below is the non-additive one.
     */
    static final RenderType SKY_PLASMA = sky("noea_sky_ejecta", true);
    /**
     * Same state as PLASMA except for the shader, which comes from CelestialShaders.worldEntity
     * through a supplier.
     */
    static final RenderType WORLD_PLASMA = RenderType.m_173215_("noea_world_accretion", DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS, 65_536, false, true, RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(CelestialShaders::worldEntity))
                    .m_173290_(new RenderStateShard.TextureStateShard(BlackHoleVisual.WHITE, false, false))
                    .m_110685_(f_110135_).m_110661_(f_110110_).m_110671_(f_110152_)
                    .m_110677_(f_110154_).m_110663_(f_110113_).m_110687_(f_110115_)
                    .m_110691_(false));
    static final RenderType SKY_DUST = sky("noea_sky_debris", false);
    /**
     * Builds the sky variants with CelestialShaders.skyEntity; the flag chooses between the
     * f_110135_ and f_110139_ transparency shards.
     */
    private static RenderType sky(String name, boolean additive) {
        return RenderType.m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                65_536, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(CelestialShaders::skyEntity))
                        .m_173290_(new RenderStateShard.TextureStateShard(BlackHoleVisual.WHITE, false, false))
                        .m_110685_(additive ? f_110135_ : f_110139_).m_110661_(f_110110_)
                        .m_110671_(f_110152_).m_110677_(f_110154_).m_110663_(f_110113_)
                        .m_110687_(f_110115_).m_110691_(false));
    }
    private BlackHoleRenderType() {
        // Gives a name and empty setup and clear actions.
        super("noea_accretion", () -> {}, () -> {});
    }
}
