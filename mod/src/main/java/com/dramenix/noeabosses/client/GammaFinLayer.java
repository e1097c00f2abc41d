/*
 * Adds Gamma helmet geometry to the player model. When the renderer reaches the head bone of a
 * player that passes the Gamma visual check, it draws bones from a separate baked model at that
 * bone's pivot. The two side modules are drawn whenever the layer draws, and the fin setting picks
 * no fin, one centre fin, or a left and right pair. The tint is the created form design's hair
 * colour when a design exists, otherwise the GammaData helmet palette index through
 * GammaLayerRenderer.color. The pose stack is pushed and popped around the work so the translation
 * does not leak into later bones.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dramenix.noeabosses.GammaData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/** Renders the Gamma helmet side modules and fins on the player's head bone. */
public final class GammaFinLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("noeabosses", "geo/gamma_helmet_fins.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/gamma/fin.png");

    public GammaFinLayer(GeoRenderer<T> renderer) { super(renderer); }

    @Override
    public void renderForBone(PoseStack poseStack, T player, GeoBone playerBone, RenderType renderType,
            MultiBufferSource buffers, VertexConsumer ignored, float partialTick, int packedLight, int packedOverlay) {
        // Called for every bone; only the head is handled, so the fins follow the head's movement.
        if (!"head".equals(playerBone.getName())) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (!CustomFormVisualIdentity.gamma(stats) || player.m_20145_()) return;
        GammaData data = GammaData.get(player);
        BakedGeoModel finModel = getGeoModel().getBakedModel(MODEL);
        // A missing model skips the layer; nothing has been pushed yet, so no pop is needed.
        if (finModel == null) return;

        poseStack.m_85836_();
        try {
            // Places the fin model's bones relative to the head bone's pivot.
            RenderUtils.translateToPivotPoint(poseStack, playerBone);
            RenderType type = RenderType.m_110458_(TEXTURE);
            // A buffer is fetched for the fin texture's own render type; the buffer passed in is
            // not used.
            VertexConsumer buffer = buffers.m_6299_(type);
            CustomFormDesign created = CustomFormVisualIdentity.design(stats.getCharacter());
            float[] helmet = created == null ? GammaLayerRenderer.color(data.gammaHelmetColor)
                    : CustomFormService.rgb(created.hairColor());
            renderLocalBone(finModel, "side_module_left", poseStack, player, type, buffers, buffer, partialTick, packedLight, helmet[0], helmet[1], helmet[2]);
            renderLocalBone(finModel, "side_module_right", poseStack, player, type, buffers, buffer, partialTick, packedLight, helmet[0], helmet[1], helmet[2]);
            // Values other than 1 and 2, including 0, draw no fins, matching the None label in the
            // customizer.
            if (data.gammaHelmetFin == 1) renderLocalBone(finModel, "fin_center", poseStack, player, type, buffers, buffer, partialTick, packedLight, helmet[0], helmet[1], helmet[2]);
            else if (data.gammaHelmetFin == 2) {
                renderLocalBone(finModel, "fin_left", poseStack, player, type, buffers, buffer, partialTick, packedLight, helmet[0], helmet[1], helmet[2]);
                renderLocalBone(finModel, "fin_right", poseStack, player, type, buffers, buffer, partialTick, packedLight, helmet[0], helmet[1], helmet[2]);
            }
        } finally {
            // Pops in finally so an exception while drawing cannot leave the pushed pose on the
            // stack.
            poseStack.m_85849_();
        }
    }

    private void renderLocalBone(BakedGeoModel model, String name, PoseStack poseStack, T player,
            RenderType type, MultiBufferSource buffers, VertexConsumer buffer, float partialTick,
            int packedLight, float red, float green, float blue) {
        // A bone absent from the model is skipped silently through the Optional; alpha is fixed at
        // 1.
        model.getBone(name).ifPresent(bone -> getRenderer().renderRecursively(poseStack, player, bone,
                type, buffers, buffer, true, partialTick, packedLight, OverlayTexture.f_118083_, red, green, blue, 1.0F));
    }
}
