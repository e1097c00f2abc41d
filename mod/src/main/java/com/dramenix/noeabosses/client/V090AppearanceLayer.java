/*
 * Draws extra clothing and marks over a player's model from the per-player V090Data that
 * V090ClientState.renderView returns. When fusionRecovery is set, it draws the fusion look: a
 * native outfit texture on slightly enlarged shells, or else tinted flat overlays, plus
 * lower-clothing pieces and potara earrings that depend on the fusion method. Otherwise a Majin
 * player with a recorded absorption gets a jacket texture on enlarged top parts. All drawing goes
 * through the helpers at the bottom, which turn a packed RGB tint into colour factors.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.MajinAbsorptionService;
import com.dramenix.noeabosses.V090Data;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Renders fusion outfits, marks, potara earrings, and absorbed Majin outfits. */
public final class V090AppearanceLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * FUSION and FUSION_MASK are used only as fallbacks by resource() when a stored layer name
     * fails to parse.
     */
    private static final ResourceLocation FUSION = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "textures/entity/fusion_marks.png");
    private static final ResourceLocation FUSION_MASK = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "textures/entity/fusion_marks_mask.png");
    private static final ResourceLocation ABSORPTION = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "textures/entity/demon_form_marks.png");

    public V090AppearanceLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Fusion and absorption drawing are exclusive: the absorption branch is reached only when
     * fusionRecovery is false.
     */
    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffer,
                        int light, AbstractClientPlayer player,
                        float limbSwing, float swing, float partialTick,
                        float age, float yaw, float pitch) {
        // When this player check is true, the method returns before reading any state, so nothing
        // is drawn.
        if (player.m_20145_()) {
            return;
        }
        V090Data data = V090ClientState.renderView(player.m_20148_());
        if (data.fusionRecovery) {
            String method = FusionCompositionVisuals.method(player, data.activeFusionType);
            // A native outfit turns off all three legacy flat overlays below, but it does not
            // affect the dance lower clothing or the earrings.
            boolean nativeOutfit = FusionOutfitTextures.active(data);
            if (nativeOutfit) {
                ResourceLocation nativeTexture = FusionOutfitTextures.texture(data);
                if (nativeTexture != null) {
                    // Ten model parts are drawn with the native texture. If texture() returns
                    // null, none are drawn, yet the flat overlays stay off because nativeOutfit is
                    // still true.
                    ModelPart[] outerWearShells = new ModelPart[] {
                            model().f_102810_, model().f_102811_, model().f_102812_, model().f_102813_,
                            model().f_102814_, model().f_103378_, model().f_103375_, model().f_103374_,
                            model().f_103377_, model().f_103376_
                    };
                    for (ModelPart shell : outerWearShells) {
                        pose.m_85836_();
                        // The 1.012/1.006/1.012 factors sit between an offset by the shell's pivot
                        // fields divided by 16 and the negated offset, so the shell grows about
                        // its own pivot instead of the model origin. The paired calls around them
                        // keep each shell's change from carrying over to the next.
                        pose.m_252880_(shell.f_104200_ / 16.0F, shell.f_104201_ / 16.0F,
                                shell.f_104202_ / 16.0F);
                        pose.m_85841_(1.012F, 1.006F, 1.012F);
                        pose.m_252880_(-shell.f_104200_ / 16.0F, -shell.f_104201_ / 16.0F,
                                -shell.f_104202_ / 16.0F);
                        part(pose, buffer, shell, nativeTexture, light, 0xFFFFFF);
                        pose.m_85849_();
                    }
                }
            }
            ResourceLocation composition = resource(
                    data.activeFusionLayer, FUSION);
            ResourceLocation outline = resource(
                    data.activeFusionMask, FUSION_MASK);
            // Each flat layer needs the policy to allow it and its own name to be non-empty. A
            // stored tint of 0 means untinted and becomes white 0xFFFFFF.
            if (!nativeOutfit
                    && FusionAppearancePolicy.renderLegacyFlatClothing(method)
                    && !data.activeFusionLayer.isEmpty()) {
                overlay(pose, buffer, composition, light,
                        data.fusionPrimaryTint == 0 ? 0xFFFFFF : data.fusionPrimaryTint);
            }
            if (!nativeOutfit
                    && FusionAppearancePolicy.renderLegacyFlatClothing(method)
                    && !data.activeFusionMask.isEmpty()) {
                overlay(pose, buffer, outline, light,
                        data.fusionSecondaryTint == 0 ? 0xFFFFFF : data.fusionSecondaryTint);
            }
            if (!nativeOutfit
                    && FusionAppearancePolicy.renderLegacyFlatClothing(method)
                    && !data.activeFusionAccentLayer.isEmpty()) {
                overlay(pose, buffer,
                        resource(data.activeFusionAccentLayer, FUSION_MASK), light,
                        data.fusionAccentTint == 0 ? 0xFFFFFF : data.fusionAccentTint);
            }
            // These two and one model parts are drawn directly, so they show even with a native
            // outfit. The mask texture uses the secondary tint and the accent texture uses the
            // accent tint.
            if (FusionAppearancePolicy.renderDanceLowerClothing(method)) {
                if (!data.activeFusionMask.isEmpty()) {
                    part(pose, buffer, model().f_102813_, outline, light,
                            data.fusionSecondaryTint == 0 ? 0xFFFFFF : data.fusionSecondaryTint);
                    part(pose, buffer, model().f_102814_, outline, light,
                            data.fusionSecondaryTint == 0 ? 0xFFFFFF : data.fusionSecondaryTint);
                }
                if (!data.activeFusionAccentLayer.isEmpty()) {
                    part(pose, buffer, model().f_102810_,
                            resource(data.activeFusionAccentLayer, FUSION_MASK), light,
                            data.fusionAccentTint == 0 ? 0xFFFFFF : data.fusionAccentTint);
                }
            }
            // The earring pair is placed in the space set by f_102808_'s transform, and the pair
            // of pose calls keeps that transform from leaking out of this step.
            if ("potara".equals(method)) {
                pose.m_85836_();
                model().f_102808_.m_104299_(pose);
                FusionPotaraMesh.renderPair(pose, buffer, light,
                        0.285, -0.02, 0.01, 1.0F);
                pose.m_85849_();
            }
        } else if (!data.absorptions().isEmpty()
                && !data.absorptions().get(0).outfit().isEmpty()
                && StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(MajinAbsorptionService::isMajin).orElse(false)) {
            // Only the first absorption entry is used. For example, an outfit value "x" resolves
            // to dragonminez:textures/armor/x_layer1.png.
            ResourceLocation jacket = ResourceLocation.fromNamespaceAndPath(
                    "dragonminez", "textures/armor/"
                            + data.absorptions().get(0).outfit() + "_layer1.png");
            VertexConsumer outfit = buffer.m_6299_(
                    DestroyerUniformRenderType.cutout(jacket));
            // The width values match each part's box width, so narrower arms grow proportionally
            // more. A model name of "slim" selects width 3, any other value selects 4.
            top(pose, outfit, model().f_102810_, light, 8);
            top(pose, outfit, model().f_102811_, light,
                    player.m_108564_().equals("slim") ? 3 : 4);
            top(pose, outfit, model().f_102812_, light,
                    player.m_108564_().equals("slim") ? 3 : 4);
        }
    }

    /**
     * Enlarges the part by scaling its three scale fields, draws it untinted with the jacket
     * consumer, then restores them.
     */
    private void top(PoseStack pose, VertexConsumer jacket,
                     ModelPart shell, int light, int width) {
        float originalX = shell.f_233553_;
        float originalY = shell.f_233554_;
        float originalZ = shell.f_233555_;
        try {
            // With grow 0.625, width 8 gives an X factor of 1.078, width 4 gives 1.156 and width 3
            // gives 1.208. Y always uses 1 + 0.625/12 ≈ 1.052 and Z uses 1 + 0.625/4 = 1.156.
            float grow = 0.625F;
            shell.f_233553_ = originalX * (1.0F + grow / width);
            shell.f_233554_ = originalY * (1.0F + grow / 12.0F);
            shell.f_233555_ = originalZ * (1.0F + grow / 4.0F);
            shell.m_104306_(pose, jacket, light, OverlayTexture.f_118083_,
                    1.0F, 1.0F, 1.0F, 1.0F);
        } finally {
            // The restore runs in finally because the model parts are shared with the rest of the
            // player render. A throw while drawing would otherwise leave them permanently
            // enlarged.
            shell.f_233553_ = originalX;
            shell.f_233554_ = originalY;
            shell.f_233555_ = originalZ;
        }
    }

    private PlayerModel<AbstractClientPlayer> model() {
        return m_117386_();
    }

    private void overlay(PoseStack pose, MultiBufferSource buffer,
                         ResourceLocation texture, int light, int tint) {
        overlay(pose, buffer, RenderType.m_110458_(texture), light, tint);
    }

    /**
     * Splits the packed RGB tint into factors from 0 to 1. For example, 0xFF8040 gives 1.0, 0.502
     * and 0.251 with alpha fixed at 1, and the whole model is drawn with that colour.
     */
    private void overlay(PoseStack pose, MultiBufferSource buffer,
                         RenderType type, int light, int tint) {
        int red = tint >>> 16 & 0xFF;
        int green = tint >>> 8 & 0xFF;
        int blue = tint & 0xFF;
        VertexConsumer consumer = buffer.m_6299_(type);
        model().m_7695_(pose, consumer, light,
                OverlayTexture.f_118083_, red / 255.0F, green / 255.0F,
                blue / 255.0F, 1.0F);
    }

    /**
     * Same tint unpacking as overlay(), but it draws a single part with its texture's render type
     * instead of the whole model.
     */
    private void part(PoseStack pose, MultiBufferSource buffer,
                      ModelPart target, ResourceLocation texture, int light, int tint) {
        int red = tint >>> 16 & 0xFF;
        int green = tint >>> 8 & 0xFF;
        int blue = tint & 0xFF;
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110458_(texture));
        target.m_104306_(pose, consumer, light, OverlayTexture.f_118083_,
                red / 255.0F, green / 255.0F, blue / 255.0F, 1.0F);
    }

    /**
     * A stored layer string that does not parse, giving null, falls back to the given default
     * texture, so a bad name still draws something.
     */
    private static ResourceLocation resource(String value, ResourceLocation fallback) {
        ResourceLocation parsed = ResourceLocation.m_135820_(value);
        return parsed == null ? fallback : parsed;
    }
}
