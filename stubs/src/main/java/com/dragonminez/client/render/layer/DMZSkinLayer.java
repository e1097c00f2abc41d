// Stand-in for the host mod's skin layer: each frame sets the bones' visibility, draws the gathered body layers, the race's face in their tints and the resolved hair over the model; the form whose tint colours the skin, the SSJ4 fur overlay, and the preview flag; drawing draws nothing
package com.dragonminez.client.render.layer;

import com.dragonminez.client.render.hair.HairStyleResolver;
import com.dragonminez.client.systems.FormVisualTransition;
import com.dragonminez.client.util.BoneVisibilityHandler;
import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Locale;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class DMZSkinLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    public static boolean PREVIEW_MODE;
    private static final ResourceLocation HAIR_TEXTURE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/hair.png");
    private final SkinGathererProvider gatherer = new SkinGathererProvider();
    private final HairStyleResolver hairResolver = new HairStyleResolver();
    private final HairStyleResolver.Resolved hair = new HairStyleResolver.Resolved();

    public record Ssj4Overlay(String key, float[] color, float target) {
    }

    /** What one face pass draws with. */
    private record Face(BakedGeoModel model, PoseStack pose, AbstractClientPlayer player, MultiBufferSource buffers, float partialTick,
                        int light, int overlay, float alpha) {
    }

    public DMZSkinLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    public static FormConfig.FormData resolveTintForm(StatsData stats) {
        FormConfig.FormData stack = stats.getCharacter().getActiveStackFormData();
        if (stack != null && stack.getTintColor() != null && !stack.getTintColor().isEmpty()) return stack;
        FormConfig.FormData form = stats.getCharacter().getActiveFormData();
        return form != null && form.getTintColor() != null && !form.getTintColor().isEmpty() ? form : null;
    }

    public static Ssj4Overlay resolveSsj4Overlay(StatsData stats) {
        FormConfig.FormData form = stats.getCharacter().getActiveFormData();
        if (form == null || !"ssj4".equalsIgnoreCase(form.getHairType())) return null;
        // In this stub the overlay's target is always 1.0 and its key always "ssj4", whatever the
        // form's state.
        return new Ssj4Overlay("ssj4", form.getRgbBodyColor2(), 1.0F);
    }

    @Override
    public void render(PoseStack poseStack, T player, BakedGeoModel model, RenderType renderType, MultiBufferSource buffers,
                       VertexConsumer buffer, float partialTick, int light, int overlay) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return;
        BoneVisibilityHandler.updateVisibility(model, player, this);
        this.gatherer.gatherBodyLayers(player, stats, partialTick, (texture, color) -> drawLayer(model, poseStack, player, buffers,
                RenderType.m_110473_(texture), color, partialTick, light, overlay, 1.0F));
        Character character = stats.getCharacter();
        FormConfig.FormData form = character.getActiveFormData();
        boolean custom = form != null && form.hasCustomModel();
        dispatchFaceRender(model, poseStack, player, buffers, stats, character, character.getRaceName(), custom,
                custom ? form.getCustomModel() : "", partialTick, light, overlay, 1.0F);
        this.hairResolver.resolve(player, stats, this.hair);
        if (!this.hair.to.isEmpty()) {
            drawLayer(model, poseStack, player, buffers, RenderType.m_110458_(HAIR_TEXTURE), this.hair.rgbTo, partialTick, light, overlay, 1.0F);
        }
    }

    /** The eyes and skin tints of the face, blended through the form's colours, drawn by the race's face. */
    protected void dispatchFaceRender(BakedGeoModel model, PoseStack pose, AbstractClientPlayer player, MultiBufferSource buffers,
                                      StatsData stats, Character character, String race, boolean custom, String customModel,
                                      float partialTick, int light, int overlay, float alpha) {
        float[] eye1 = FormVisualTransition.color(stats, character.getRgbEye1Color(), FormConfig.FormData::getRgbEye1Color);
        float[] eye2 = FormVisualTransition.color(stats, character.getRgbEye2Color(), FormConfig.FormData::getRgbEye2Color);
        float[] skin = FormVisualTransition.color(stats, character.getRgbBodyColor(), FormConfig.FormData::getRgbBodyColor1);
        float[] skin2 = FormVisualTransition.color(stats, character.getRgbBodyColor2(), FormConfig.FormData::getRgbBodyColor2);
        Face face = new Face(model, pose, player, buffers, partialTick, light, overlay, alpha);
        String family = custom ? SkinGathererProvider.modelFamily(customModel) : race == null ? "" : race.toLowerCase(Locale.ROOT);
        switch (family) {
            case "namekian" -> renderNamekianFace(face, character, skin, eye1, eye2);
            case "frostdemon" -> renderFrostFace(face, character, skin, skin2, eye1, eye2);
            case "bioandroid" -> renderBioFace(face, character, skin, eye1, eye2);
            case "majin" -> renderMajinFace(face, character, skin, eye1, eye2);
            default -> renderFace(face, character, skin, eye1, eye2);
        }
    }

    private void renderFace(Face face, Character character, float[] skin, float[] eye1, float[] eye2) {
        String look = faceLook("human", character.getActiveForm(), character.getBodyType());
        renderEyes(face, look, skin, eye1, eye2);
    }

    private void renderNamekianFace(Face face, Character character, float[] skin, float[] eye1, float[] eye2) {
        String look = faceLook("namekian", "", character.getBodyType());
        renderColoredLayer(face.model(), face.pose(), face.player(), face.buffers(), look + "_detail.png", character.getRgbHairColor(),
                face.partialTick(), face.light(), face.overlay(), face.alpha(), true);
        renderEyes(face, look, skin, eye1, eye2);
    }

    private void renderFrostFace(Face face, Character character, float[] skin, float[] skin2, float[] eye1, float[] eye2) {
        String look = faceLook("frostdemon", character.getActiveForm(), character.getBodyType());
        renderColoredLayer(face.model(), face.pose(), face.player(), face.buffers(), look + "_mouth.png", skin2,
                face.partialTick(), face.light(), face.overlay(), face.alpha(), true);
        renderEyes(face, look, skin, eye1, eye2);
    }

    private void renderBioFace(Face face, Character character, float[] skin, float[] eye1, float[] eye2) {
        renderEyes(face, faceLook("bioandroid", character.getActiveForm(), 0), skin, eye1, eye2);
    }

    private void renderMajinFace(Face face, Character character, float[] skin, float[] eye1, float[] eye2) {
        renderEyes(face, faceLook("majin", "", character.getBodyType()), skin, eye1, eye2);
    }

    private void renderEyes(Face face, String look, float[] skin, float[] eye1, float[] eye2) {
        renderColoredLayer(face.model(), face.pose(), face.player(), face.buffers(), look + "_eyebrows.png", skin,
                face.partialTick(), face.light(), face.overlay(), face.alpha(), true);
        renderColoredLayer(face.model(), face.pose(), face.player(), face.buffers(), look + "_eye_1.png", eye1,
                face.partialTick(), face.light(), face.overlay(), face.alpha(), false);
        renderColoredLayer(face.model(), face.pose(), face.player(), face.buffers(), look + "_eye_2.png", eye2,
                face.partialTick(), face.light(), face.overlay(), face.alpha(), false);
    }

    private static String faceLook(String race, String form, int bodyType) {
        return "textures/entity/races/" + race + "/faces/" + (form == null || form.isEmpty() ? "base" : form) + "_" + bodyType;
    }

    /** One face texture of the mod's textures drawn over the model in the given tint. */
    protected void renderColoredLayer(BakedGeoModel model, PoseStack poseStack, AbstractClientPlayer player, MultiBufferSource buffers,
                                      String texturePath, float[] colors, float partialTick, int light, int overlay, float globalAlpha,
                                      boolean skipEyeBones) {
        // In this stub skipEyeBones is ignored: the whole model is drawn again with the texture,
        // eye bones included.
        drawLayer(model, poseStack, player, buffers, RenderType.m_110473_(ResourceLocation.fromNamespaceAndPath("dragonminez",
                texturePath)), colors, partialTick, light, overlay, globalAlpha);
    }

    @SuppressWarnings("unchecked")
    private void drawLayer(BakedGeoModel model, PoseStack poseStack, AbstractClientPlayer player, MultiBufferSource buffers,
                           RenderType type, float[] color, float partialTick, int light, int overlay, float alpha) {
        getRenderer().reRender(model, poseStack, buffers, (T) player, type, buffers.m_6299_(type), partialTick, light, overlay,
                color[0], color[1], color[2], alpha);
    }
}
