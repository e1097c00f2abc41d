/*
 * Draws a translucent camera-facing quad around a fused mob's surrogate while the player's aura is
 * on. The quad is tinted from FastFlightAuraEvents.auraColor and cycles through three textures.
 * Its size follows the surrogate's height and width, with a floor so that small mobs still get a
 * visible aura.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Full-body billboard aura for fused mobs, tinted with the player's
 * FastFlight aura colour and centred on the surrogate's model-local origin.
 */
final class FusionMobAuraRenderer {
   private static final ResourceLocation[] FRAMES = {
      texture("dash_aura_1.png"), texture("dash_aura_2.png"), texture("dash_aura_3.png")
   };

   static void render(
      PoseStack poses, MultiBufferSource buffers, AbstractClientPlayer player,
      LivingEntity surrogate
   ) {
      StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
      // Nothing is drawn when there are no stats data, when player.m_20145_() holds, or when
      // neither the temporary nor the permanent aura is on.
      if (stats == null || player.m_20145_()
         || (!stats.getStatus().isAuraActive() && !stats.getStatus().isPermanentAura())) return;

      float[] source = FastFlightAuraEvents.auraColor(player);
      // Lift dark colour components so the aura stays visible.
      float red = brighten(source[0]), green = brighten(source[1]), blue = brighten(source[2]);
      // Height relative to 1.8, clamped to 0.65..4.5, sets a minimum aura size. A surrogate 0.9
      // tall and 0.6 wide gets bodyScale 0.65, so width is max(1.44, 1.7225) = 1.7225 and height
      // is max(1.188, 1.755) = 1.755.
      float bodyScale = Mth.m_14036_(surrogate.m_20206_() / 1.8F, 0.65F, 4.5F);
      float width = Math.max(surrogate.m_20205_() * 2.4F, 2.65F * bodyScale);
      float height = Math.max(surrogate.m_20206_() * 1.32F, 2.70F * bodyScale);
      poses.m_85836_();
      // Moves up by half the surrogate's height, so the quad is centred on the body rather than at
      // the feet.
      poses.m_85837_(0.0D, surrogate.m_20206_() * 0.5D, 0.0D);
      poses.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
      PoseStack.Pose pose = poses.m_85850_();
      // The frame changes every second step of f_19797_, and floorMod keeps the index within 0..2.
      VertexConsumer vertices = buffers.m_6299_(
         RenderType.m_234338_(FRAMES[Math.floorMod(player.f_19797_ / 2, FRAMES.length)])
      );
      float left = -width * 0.5F, right = width * 0.5F;
      float bottom = -height * 0.5F, top = height * 0.5F;
      // Corners run counter-clockwise from bottom-left, with v set to 1 at the bottom so the
      // texture stands upright. Each corner sits 0.18 along z after the rotation.
      vertex(vertices, pose, left, bottom, 0.18F, 0, 1, red, green, blue);
      vertex(vertices, pose, right, bottom, 0.18F, 1, 1, red, green, blue);
      vertex(vertices, pose, right, top, 0.18F, 1, 0, red, green, blue);
      vertex(vertices, pose, left, top, 0.18F, 0, 0, red, green, blue);
      // Pops the earlier push, so the offset and rotation do not carry over to later draws.
      poses.m_85849_();
   }

   /**
    * The square root lifts mid-range values, for example 0.25 becomes 0.5, before the result is
    * passed to Mth.m_14179_ with 0.32 and 1.
    */
   private static float brighten(float component) {
      return Mth.m_14179_(0.32F, (float) Math.sqrt(Mth.m_14036_(component, 0F, 1F)), 1F);
   }

   private static void vertex(
      VertexConsumer vertices, PoseStack.Pose pose, float x, float y, float z,
      float u, float v, float r, float g, float b
   ) {
      // Every vertex gets alpha 0.72, the same fixed light value and a normal pointing along +z.
      vertices.m_252986_(pose.m_252922_(), x, y, z).m_85950_(r, g, b, 0.72F)
         .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
         .m_85969_(15728880).m_252939_(pose.m_252943_(), 0F, 0F, 1F)
         .m_5752_();
   }

   private static ResourceLocation texture(String file) {
      return ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/entity/flight/" + file);
   }

   private FusionMobAuraRenderer() {}
}
