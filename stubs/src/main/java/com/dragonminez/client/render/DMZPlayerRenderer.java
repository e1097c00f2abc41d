// Stand-in for the host mod's player renderer: a GeckoLib renderer of the player model with its render layers
package com.dragonminez.client.render;

import com.dragonminez.client.model.DMZPlayerModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class DMZPlayerRenderer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoEntityRenderer<T> {
    public DMZPlayerRenderer(EntityRendererProvider.Context context) {
        super(context, new DMZPlayerModel<>("", ""));
    }

    public void reRender(GeoRenderLayer<T> layer, BakedGeoModel model, PoseStack poseStack, MultiBufferSource buffers, T player,
                         RenderType renderType, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay, float red,
                         float green, float blue, float alpha) {
    }
}
