/*
 * Declares two translucent quad render types for raid effects that share the vertex format, shader
 * and three further state shards, but differ in buffer size, sort flag and blending. WARNING uses
 * the stock f_110139_ transparency, while ENERGY installs its own additive blend. The class
 * extends RenderType so it can use the protected factory and shard fields; its private constructor
 * is not called here.
 */
package com.dramenix.noeabosses.client.raid;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

final class RaidRenderTypes extends RenderType {
   private RaidRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
      super(name, format, mode, size, crumbling, sort, setup, clear);
   }

   static final RenderType WARNING = m_173215_("noea_raid_warning", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 131072, false, true, RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_)).m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
   // Additive blending for glowing energy effects
   static final RenderType ENERGY = m_173215_("noea_raid_energy", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 262144, false, false, RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_)).m_110685_(new RenderStateShard.TransparencyStateShard("noea_raid_additive", () -> {
      RenderSystem.enableBlend();
      RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
   }, () -> {
      RenderSystem.disableBlend();
      RenderSystem.defaultBlendFunc();
   })).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
}
