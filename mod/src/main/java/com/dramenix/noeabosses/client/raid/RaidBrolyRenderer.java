/*
 * Draws the raid boss entity with GeckoLib. Model and texture paths come from the entity's boss()
 * data in the dragonminez namespace, and the animation path comes from the boss name in this mod's
 * namespace. Entities whose echo() is true are drawn smaller, with a smaller f_114477_ value, a
 * different render type and a translucent cyan tint. The renderer is registered during the mod-bus
 * renderer registration event.
 */
package com.dramenix.noeabosses.client.raid;

import com.dramenix.noeabosses.raid.RaidBrolyEntity;
import com.dramenix.noeabosses.raid.RaidContent;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RaidBrolyRenderer extends GeoEntityRenderer<RaidBrolyEntity>
{
  /**
   * Resolves all three resources per call from e.boss(), so one model instance serves every boss
   * variant.
   */
  private static final class Model extends GeoModel<RaidBrolyEntity>
  {
    @Override
    public ResourceLocation getModelResource(RaidBrolyEntity e)
    {
      return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/sagas/" + e.boss().model + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(RaidBrolyEntity e)
    {
      return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/sagas/" + e.boss().texture + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(RaidBrolyEntity e)
    {
      // Locale.ROOT keeps the lowercased name the same on every system locale, for example
      // avoiding Turkish dotless i.
      return ResourceLocation.fromNamespaceAndPath("noeabosses",
          "animations/raid_" + e.boss().name().toLowerCase(Locale.ROOT) + ".animation.json");
    }
  }

  public RaidBrolyRenderer(EntityRendererProvider.Context context)
  {
    // Sets the non-echo defaults, 1.9 and 1.5, which m_7392_ sets again on every render anyway.
    super(context, new Model());
    withScale(1.9F);
    this.f_114477_ = 1.5F;
  }

  @Override
  public void m_7392_(RaidBrolyEntity entity, float yaw, float partialTick, PoseStack poses,
      MultiBufferSource buffers, int light)
  {
    // One renderer instance draws every entity of this type, so scale and f_114477_ are set on
    // each call before super; otherwise an echo's 0.76 would carry over to the next normal boss.
    withScale(entity.echo() ? 0.76F : 1.9F);
    this.f_114477_ = entity.echo() ? 0.35F : 1.5F;
    super.m_7392_(entity, yaw, partialTick, poses, buffers, light);
  }

  @Override
  public RenderType getRenderType(RaidBrolyEntity entity, ResourceLocation texture, MultiBufferSource buffers,
      float partialTick)
  {
    // Echo entities use m_110473_ with the texture; all others keep GeckoLib's default render
    // type.
    return entity.echo() ? RenderType.m_110473_(texture)
        : super.getRenderType(entity, texture, buffers, partialTick);
  }

  @Override
  public Color getRenderColor(RaidBrolyEntity entity, float partialTick, int light)
  {
    // Echo entities are tinted cyan with alpha 0.60; white leaves normal textures unchanged.
    return entity.echo() ? Color.ofRGBA(0.30F, 0.85F, 1.0F, 0.60F) : Color.WHITE;
  }

  @SubscribeEvent
  public static void register(EntityRenderersEvent.RegisterRenderers e)
  {
    e.registerEntityRenderer(RaidContent.BROLY.get(), RaidBrolyRenderer::new);
  }
}
