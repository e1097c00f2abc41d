// Stand-in for the host mod's player renderer: a GeckoLib renderer of the player model with its skin, race parts, cape and aura layers, drawn at the character's model scaling, laid along a fast flight
package com.dragonminez.client.render;

import com.dragonminez.client.events.FlySkillEvent;
import com.dragonminez.client.render.layer.DMZAuraLayer;
import com.dragonminez.client.render.layer.DMZCapeLayer;
import com.dragonminez.client.render.layer.DMZRacePartsLayer;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class DMZPlayerRenderer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoEntityRenderer<T> {
    private final FlySkillEvent flight = new FlySkillEvent();

    public DMZPlayerRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context, model);
        addRenderLayer(new DMZSkinLayer<>(this));
        addRenderLayer(new DMZRacePartsLayer<>(this));
        addRenderLayer(new DMZCapeLayer<>(this));
        addRenderLayer(new DMZAuraLayer<>(this));
    }

    @Override
    public void render(T player, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        poseStack.m_85836_();
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats != null) {
            Float[] scaling = stats.getCharacter().getResolvedModelScaling();
            poseStack.m_85841_(scaling[0], scaling[1], scaling[2]);
        }
        if (this.flight.isFlyingFast(player)) poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        super.m_7392_(player, yaw, partialTick, poseStack, buffers, light);
        poseStack.m_85849_();
    }

    public void reRender(GeoRenderLayer<T> layer, BakedGeoModel model, PoseStack poseStack, MultiBufferSource buffers, T player,
                         RenderType renderType, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay, float red,
                         float green, float blue, float alpha) {
        reRender(model, poseStack, buffers, player, renderType, buffer, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
