/*
 * Attaches a tinting render layer to the renderer of each type in PlanetWildlife.TYPES, then
 * redraws the entity's model in a color taken from its name prefix. The color from
 * WildlifeAppearanceClient comes first. The name lookup runs only when that color is negative, the
 * entity has a custom name and it stands on the planet surface. A match renders the parent model a
 * second time, using the entity's texture tinted by the color's RGB bytes.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.PlanetWildlife;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tints named planet-surface wildlife with the color of its name prefix when
 * the client knows no appearance color for it.
 */
@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PlanetWildlifeLayer extends RenderLayer<LivingEntity, EntityModel<LivingEntity>> {
    public PlanetWildlifeLayer(RenderLayerParent<LivingEntity, EntityModel<LivingEntity>> parent) {
        super(parent);
    }

    @SubscribeEvent
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void layers(EntityRenderersEvent.AddLayers event) {
        // Types the event has no renderer for get no layer; the raw casts let one layer class
        // attach to renderers of any mob type.
        for (EntityType<? extends Mob> t : PlanetWildlife.TYPES) {
            LivingEntityRenderer r = event.getRenderer(t);
            if (r != null)
                r.m_115326_(new PlanetWildlifeLayer((RenderLayerParent) r));
        }
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buf, int light, LivingEntity entity, float limb,
            float swing, float partial, float bob, float yRot, float xRot) {
        if (entity.m_20145_()) return;
        int color = WildlifeAppearanceClient.color(entity);
        // A non-negative color means the client already knows this entity's appearance, so this
        // layer draws nothing.
        if (color >= 0) return;
        if (color < 0 && entity.m_8077_() && entity.m_9236_().m_46472_()
                .equals(DeepSpaceTravel.PLANET_SURFACE)) {
            String name = entity.m_7770_().getString();
            for (int i = 0; i < PlanetWildlife.NAMES.length; i++)
                if (name.startsWith(PlanetWildlife.NAMES[i] + " Xeno ")) color = PlanetWildlife.COLORS[i];
        }
        // Nothing matched, so the color stays negative and no tint is drawn.
        if (color < 0) return;
        // Unpacks 0xRRGGBB into channels from 0 to 1 at full alpha; for example, 0x3366CC gives
        // red 0.2, green 0.4 and blue 0.8.
        m_117386_().m_7695_(pose,
                buf.m_6299_(RenderType.m_110458_(m_117347_(entity))), light,
                LivingEntityRenderer.m_115338_(entity, 0f),
                ((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f, 1f);
    }
}
