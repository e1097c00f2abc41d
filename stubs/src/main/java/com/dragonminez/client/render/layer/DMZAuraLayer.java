// Stand-in for the host mod's aura layer of the player renderer: queues the player's aura while it is on, and its lightning while a form throws it, for the aura renderer to draw after the world
package com.dragonminez.client.render.layer;

import com.dragonminez.client.render.effects.AuraFxState;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class DMZAuraLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    public DMZAuraLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, T player, BakedGeoModel model, RenderType renderType, MultiBufferSource buffers,
                       VertexConsumer buffer, float partialTick, int light, int overlay) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || player.m_5833_()) return;
        if (stats.getStatus().isAuraActive() || stats.getStatus().isPermanentAura()) {
            PlayerEffectQueue.addAura(player, model, poseStack, partialTick, light);
        }
        if (AuraFxState.formLightning(stats) && AuraFxState.lightningColor(stats) != null) {
            PlayerEffectQueue.addSpark(player, model, poseStack, partialTick, light);
        }
    }
}
