// Stand-in for the host mod's race parts layer of the player renderer: each frame draws the race's head parts (the character's head bones; a Namekian's antennae), tinted with the body colours, its tail and its accessories; drawing draws nothing
package com.dragonminez.client.render.layer;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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

public class DMZRacePartsLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    private static final String HEAD = "head";

    public DMZRacePartsLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public GeoRenderer getRenderer() {
        return super.getRenderer();
    }

    /** The parts anchored at one bone of the model, each drawn with the race's parts texture. */
    protected void renderRacePartsForAnchor(PoseStack poseStack, AbstractClientPlayer player, BakedGeoModel model,
                                            MultiBufferSource buffers, StatsData stats, String anchor, float partialTick, int light,
                                            int overlay, float alpha, float tintProgress) {
        // In this stub the overlay and tintProgress arguments are ignored: parts are drawn with
        // OverlayTexture.f_118083_ and the full tint.
        Character character = stats.getCharacter();
        RenderType type = RenderType.m_110458_(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/races/"
                + character.getRaceName().toLowerCase(Locale.ROOT) + "/parts" + formSuffix(character.getActiveForm()) + ".png"));
        boolean bodyTinted = "namekian".equalsIgnoreCase(character.getRaceName())
                || "frostdemon".equalsIgnoreCase(character.getRaceName());
        float[] tint = bodyTinted ? resolveBodyColor1(stats) : character.getRgbBodyColor2();
        List<String> parts = new ArrayList<>();
        if (character.areExtraHeadBonesEnabled()) {
            for (String part : character.getRenderableHeadBone().split("\\+")) if (!part.isEmpty()) parts.add(part);
        }
        if ("namekian".equalsIgnoreCase(character.getRaceName()) && !parts.contains("antennas1")) parts.add("antennas1");
        if (!HEAD.equals(anchor)) {
            parts.clear();
            if (character.isHasSaiyanTail()) model.getBone("tailenrolled").ifPresent(tail -> renderTargetedBone(tail, poseStack,
                    buffers, player, type, tint[0], tint[1], tint[2], alpha, partialTick, light));
        }
        for (String part : parts) {
            GeoBone bone = model.getBone(part).orElse(null);
            if (bone != null) renderTargetedBone(bone, poseStack, buffers, player, type, tint[0], tint[1], tint[2], alpha, partialTick, light);
        }
    }

    /** The earlier entry point without an overlay. */
    protected void renderRacePartsForAnchor(PoseStack poseStack, AbstractClientPlayer player, BakedGeoModel model,
                                            MultiBufferSource buffers, StatsData stats, String anchor, float partialTick, int light,
                                            float alpha, float tintProgress) {
        renderRacePartsForAnchor(poseStack, player, model, buffers, stats, anchor, partialTick, light, OverlayTexture.f_118083_, alpha,
                tintProgress);
    }

    @Override
    public void render(PoseStack poseStack, T player, BakedGeoModel model, RenderType renderType, MultiBufferSource buffers,
                       VertexConsumer buffer, float partialTick, int light, int overlay) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return;
        renderRacePartsForAnchor(poseStack, player, model, buffers, stats, HEAD, partialTick, light, 1.0F, 1.0F);
        renderRacePartsForAnchor(poseStack, player, model, buffers, stats, "body", partialTick, light, 1.0F, 1.0F);
        renderAccessories(poseStack, player, model, buffers, partialTick, light);
    }

    /** The body's first colour, the one the parts of body-tinted races take. */
    protected float[] resolveBodyColor1(StatsData stats) {
        return stats.getCharacter().getRgbBodyColor();
    }

    /** Worn accessories (the Potara earrings) drawn on the head. */
    protected void renderAccessories(PoseStack poseStack, AbstractClientPlayer player, BakedGeoModel model, MultiBufferSource buffers,
                                     float partialTick, int light) {
        model.getBone("accessories").ifPresent(bone -> renderTargetedBone(bone, poseStack, buffers, player,
                RenderType.m_110458_(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/accessories.png")),
                1.0F, 1.0F, 1.0F, 1.0F, partialTick, light));
    }

    /** One bone and its children drawn again in the given tint. */
    @SuppressWarnings("unchecked")
    private void renderTargetedBone(GeoBone bone, PoseStack poseStack, MultiBufferSource buffers, AbstractClientPlayer player,
                                    RenderType type, float red, float green, float blue, float alpha, float partialTick, int light) {
        getRenderer().renderRecursively(poseStack, (GeoAnimatable) player, bone, type, buffers, buffers.m_6299_(type), true, partialTick,
                light, OverlayTexture.f_118083_, red, green, blue, alpha);
    }

    private static String formSuffix(String form) {
        return form == null || form.isEmpty() ? "" : "_" + form.toLowerCase(Locale.ROOT);
    }
}
