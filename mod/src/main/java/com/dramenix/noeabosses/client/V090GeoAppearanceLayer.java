/*
 * Draws the addon's extra appearance layers onto the DragonMineZ GeckoLib player model, reading
 * client-side V090Data, the DragonMineZ stats capability and the destroyer appearance state for
 * each rendered player. render covers whole-model passes: the legacy flat fusion clothing layers
 * and the demon-god markings, each re-rendered through DMZPlayerRenderer.reRender. renderForBone
 * runs per bone and adds meshes and cube passes tied to bone names, such as demigra meshes, fusion
 * outfits, absorbed armor shells, destroyer uniforms, tails, the arm band, potara earrings and
 * form eyes. Several passes draw into other buffers, then request the caller's RenderType buffer
 * again so the renderer's later cube output goes to its own buffer.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.DemigraForms;
import com.dramenix.noeabosses.FormTailSupport;
import com.dramenix.noeabosses.FusionOutfits;
import com.dramenix.noeabosses.MajinAbsorptionService;
import com.dramenix.noeabosses.MajinAndroidEvents;
import com.dramenix.noeabosses.MajinAndroidVisualPolicy;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.WaifuItems;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.util.ModRenderTypes;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Set;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Draws the addon's fusion, form, uniform and accessory overlays on the DragonMineZ
 * GeckoLib player model.
 */
public final class V090GeoAppearanceLayer<T extends AbstractClientPlayer & GeoAnimatable>
        extends GeoRenderLayer<T> {
    /**
     * Fallback texture for the primary fusion layer, used when the stored layer string does not
     * parse into a resource location.
     */
    private static final ResourceLocation FUSION = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "textures/entity/fusion_marks.png");
    /**
     * Fallback for both the fusion mask and the fusion accent layers when their strings do not
     * parse.
     */
    private static final ResourceLocation FUSION_MASK = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "textures/entity/fusion_marks_mask.png");
    /**
     * Demon-god markings sheet, drawn in render at packed light 0xF000F0 rather than the world
     * light.
     */
    private static final ResourceLocation ABSORPTION = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "textures/entity/demon_form_marks.png");
    private static final ResourceLocation DESTROYER_UNIFORM_COLOR =
            ResourceLocation.fromNamespaceAndPath("noeabosses",
                    "textures/entity/destroyer_uniform_color.png");
    private static final ResourceLocation DESTROYER_UNIFORM_FIXED =
            ResourceLocation.fromNamespaceAndPath("noeabosses",
                    "textures/entity/destroyer_uniform_fixed.png");
    /**
     * Plain white block texture for the gamma bio-android tail mesh, so the mesh's 0x58A744 colour
     * shows without texture detail.
     */
    private static final ResourceLocation FORM_TAIL_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft",
                    "textures/block/white_concrete.png");
    /**
     * Bone names that get the destroyer uniform; bones outside this set, such as "boobas", get no
     * uniform pass.
     */
    private static final Set<String> UNIFORM_BONES = Set.of(
            "head", "body", "right_arm", "left_arm", "right_leg", "left_leg");
    /**
     * Pivot scale for uniform cuboids, so the uniform shell sits outside the skin: a 4-pixel-wide
     * arm becomes about 4.56 pixels across.
     */
    private static final float UNIFORM_SCALE = 1.140625F;
    /**
     * Arm Y scale of 1.0 keeps uniform sleeves at the arm's own length while width and depth still
     * use UNIFORM_SCALE.
     */
    private static final float UNIFORM_ARM_LENGTH_SCALE = 1.0F;

    public V090GeoAppearanceLayer(GeoRenderer<T> renderer) { super(renderer); }

    @Override
    public void render(PoseStack poses, T player, BakedGeoModel model, RenderType type,
                       MultiBufferSource buffers, VertexConsumer ignored, float partialTick,
                       int light, int overlay) {
        // Invisible-check: when m_20145_ is true, none of the whole-model overlays are drawn.
        if (player.m_20145_()) return;
        V090Data state = V090ClientState.renderView(player.m_20148_());
        // Flat fusion clothing is drawn only while fusing and only when no full fusion outfit
        // texture is active, so the two clothing styles are never stacked.
        if (state.fusionRecovery && !FusionOutfitTextures.active(state)) {
            String method = FusionCompositionVisuals.method(player, state.activeFusionType);
            if (FusionAppearancePolicy.renderLegacyFlatClothing(method)
                    && !state.activeFusionLayer.isEmpty()) {
                // A stored tint of 0 becomes white 0xFFFFFF, so an unset tint shows the texture's
                // own colours instead of multiplying it to black.
                draw(model, poses, buffers, player, partialTick, light,
                        resource(state.activeFusionLayer, FUSION),
                        state.fusionPrimaryTint == 0 ? 0xFFFFFF : state.fusionPrimaryTint);
            }
            if (FusionAppearancePolicy.renderLegacyFlatClothing(method)
                    && !state.activeFusionMask.isEmpty()) {
                draw(model, poses, buffers, player, partialTick, light,
                        resource(state.activeFusionMask, FUSION_MASK),
                        state.fusionSecondaryTint == 0 ? 0xFFFFFF : state.fusionSecondaryTint);
            }
            if (FusionAppearancePolicy.renderLegacyFlatClothing(method)
                    && !state.activeFusionAccentLayer.isEmpty()) {
                draw(model, poses, buffers, player, partialTick, light,
                        resource(state.activeFusionAccentLayer, FUSION_MASK),
                        state.fusionAccentTint == 0 ? 0xFFFFFF : state.fusionAccentTint);
            }
        }
        // Null when the player has no stats capability; DemonGodVisuals.tier is handed that null
        // directly.
        StatsData character = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (DemonGodVisuals.tier(character) > 0) {
            draw(model, poses, buffers, player, partialTick, 0xF000F0, ABSORPTION,
                    DemonGodVisuals.markingsTint(character));
        }
    }

    @Override
    public void renderForBone(PoseStack poses, T player, GeoBone bone, RenderType type,
                              MultiBufferSource buffers, VertexConsumer ignored,
                              float partialTick, int light, int overlay) {
        // Same visibility gate as render, so per-bone passes also stop for an invisible player.
        if (player.m_20145_()) return;
        V090Data state = V090ClientState.renderView(player.m_20148_());
        String method = FusionCompositionVisuals.method(player, state.activeFusionType);
        String boneName = bone.getName();

        // May be null; each later use either checks for null or passes it to a helper that
        // receives it as is.
        StatsData demonGod = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);

        // Demigra mesh drawn at the bone pivot while a demigra form is active.
        int demigraVariant = DemigraForms.tier(
                demonGod == null ? null : demonGod.getCharacter());
        // A tier of 0 or less means no demigra form, so no mesh is drawn.
        if (demigraVariant > 0) {
            poses.m_85836_();
            RenderUtils.translateToPivotPoint(poses, bone);
            // Tick count plus partial tick gives a smooth time value for the mesh between ticks.
            DemigraMesh.render(poses, buffers, light, boneName, demigraVariant,
                    player.f_19797_ + partialTick);
            poses.m_85849_();
            buffers.m_6299_(type); // restore DMZ's model vertex buffer after direct draws
        }
        // Fusion outfits cover only bones that FusionOutfits.bodyBone accepts; a null texture
        // skips the pass without changing the pose.
        if (FusionOutfitTextures.active(state) && FusionOutfits.bodyBone(boneName)) {
            ResourceLocation texture = FusionOutfitTextures.texture(state);
            if (texture != null) {
                poses.m_85836_();
                RenderUtils.translateToPivotPoint(poses, bone);
                // A slight scale about the pivot (1.2% on X and Z, 0.6% on Y) makes the outfit
                // faces sit just outside the base cubes instead of matching them exactly.
                poses.m_85841_(1.012F, 1.006F, 1.012F);
                RenderUtils.translateAwayFromPivotPoint(poses, bone);
                getRenderer().renderCubesOfBone(poses, bone,
                        buffers.m_6299_(RenderType.m_110458_(texture)), light,
                        getRenderer().getPackedOverlay(player, 0f), 1f, 1f, 1f, 1f);
                poses.m_85849_();
                if (type != null) buffers.m_6299_(type);
            }
        }

        // While a Majin has an absorbed outfit, the first absorption's armor sheet is
        // redrawn over the body bones using fitted shell cubes (AbsorptionClothingShell).
        if (!state.fusionRecovery && MajinAbsorptionService.isMajin(demonGod)
                && !state.absorptions().isEmpty()
                && !state.absorptions().get(0).outfit().isEmpty()
                && ("body".equals(boneName) || "boobas".equals(boneName)
                || "right_arm".equals(boneName) || "left_arm".equals(boneName))) {
            // The outfit name from the first absorption builds a DragonMineZ armor path, e.g. "gi"
            // gives textures/armor/gi_layer1.png.
            ResourceLocation outfitTexture = ResourceLocation.fromNamespaceAndPath("dragonminez",
                    "textures/armor/" + state.absorptions().get(0).outfit() + "_layer1.png");
            VertexConsumer outfitBuffer = buffers.m_6299_(
                    DestroyerUniformRenderType.cutout(outfitTexture));
            // The original cubes are copied first because the bone's own cube list is cleared and
            // refilled in place below.
            ArrayList<GeoCube> originalCubes = new ArrayList<>(bone.getCubes());
            try {
                bone.getCubes().clear();
                for (GeoCube cube : originalCubes) {
                    // Each cube is swapped for the fitted shell version so the armor sheet wraps
                    // the body instead of lying flush on it.
                    bone.getCubes().add(AbsorptionClothingShell.fitted(cube));
                }
                getRenderer().renderCubesOfBone(poses, bone, outfitBuffer, light,
                        getRenderer().getPackedOverlay(player, 0f), 1f, 1f, 1f, 1f);
            } finally {
                // The bone belongs to the shared baked model; restoring its cubes in finally keeps
                // the shell cubes out of later draws even if rendering throws.
                bone.getCubes().clear();
                bone.getCubes().addAll(originalCubes);
                if (type != null) buffers.m_6299_(type);
            }
        }

        DestroyerAppearanceClientState.View destroyer =
                DestroyerAppearanceClientState.get(player.m_20148_());
        // The uniform needs both an appointment and an unlock; only the six bones in UNIFORM_BONES
        // are dressed.
        if (destroyer.appointed() && destroyer.uniformUnlocked()
                && UNIFORM_BONES.contains(boneName)) {
            // Arms keep Y scale 1.0 so sleeves do not extend past the hands; other bones use
            // UNIFORM_SCALE on all three axes.
            float longArm = "right_arm".equals(boneName) || "left_arm".equals(boneName)
                    ? UNIFORM_ARM_LENGTH_SCALE : UNIFORM_SCALE;
            // Two passes on the same inflated pose: the colour sheet tinted with the destroyer's
            // chosen RGB, then the fixed sheet in white so its detail keeps its own colours.
            drawInflatedBone(poses, buffers, player, bone, light, DESTROYER_UNIFORM_COLOR,
                    destroyer.uniformRgb(), UNIFORM_SCALE, longArm, UNIFORM_SCALE, 1f);
            drawInflatedBone(poses, buffers, player, bone, light, DESTROYER_UNIFORM_FIXED,
                    0xFFFFFF, UNIFORM_SCALE, longArm, UNIFORM_SCALE, 1f);
        }
        // Dance fusion lower clothing: leg bones take the mask layer, and the body takes the
        // accent layer; the else-if means a leg bone never gets the accent.
        if (state.fusionRecovery
                && FusionAppearancePolicy.renderDanceLowerClothing(method)) {
            if (FusionAppearancePolicy.isDanceLegBone(bone.getName())
                    && !state.activeFusionMask.isEmpty()) {
                drawBone(poses, buffers, player, bone, light,
                        resource(state.activeFusionMask, FUSION_MASK),
                        state.fusionSecondaryTint == 0 ? 0xFFFFFF : state.fusionSecondaryTint);
            } else if ("body".equals(bone.getName())
                    && !state.activeFusionAccentLayer.isEmpty()) {
                drawBone(poses, buffers, player, bone, light,
                        resource(state.activeFusionAccentLayer, FUSION_MASK),
                        state.fusionAccentTint == 0 ? 0xFFFFFF : state.fusionAccentTint);
            }
        }

        // The tail is attached only to the body bone and only when the stats status reports a
        // visible tail.
        if ("body".equals(boneName) && demonGod != null && demonGod.getStatus().isTailVisible()) {
            boolean gammaBioAndroidTail = FormTailSupport.isGammaBioAndroid(
                    demonGod.getCharacter());
            if (gammaBioAndroidTail) {
                VertexConsumer tailBuffer = buffers.m_6299_(
                        net.minecraft.client.renderer.RenderType.m_110458_(FORM_TAIL_TEXTURE));
                poses.m_85836_();
                RenderUtils.translateToPivotPoint(poses, bone);
                FormTailMesh.render(poses, tailBuffer, light, 0x58A744, false);
                poses.m_85849_();
            }
        }

        // The arm band shows on the left arm when the curio is worn, while not fusing, or while
        // fusing by the "arm_band" method.
        if ("left_arm".equals(bone.getName()) && hasArmBand(player)
                && (!state.fusionRecovery || "arm_band".equals(method))) {
            VertexConsumer armBandBuffer = buffers.m_6299_(
                    net.minecraft.client.renderer.RenderType.m_110458_(
                            FusionArmBandRenderer.TEXTURE));
            poses.m_85836_();
            RenderUtils.translateToPivotPoint(poses, bone);
            FusionArmBandMesh.orientForGeckoArm(poses);
            FusionArmBandMesh.render(poses, armBandBuffer, light);
            poses.m_85849_();
            if (type != null) buffers.m_6299_(type);
        }

        // Everything below applies to the head bone only.
        if (!"head".equals(bone.getName())) return;
        if (state.fusionRecovery && "potara".equals(method)) {
            poses.m_85836_();
            RenderUtils.translateToPivotPoint(poses, bone);
            // Earring pair offsets are in model units from the head pivot: 0.28125 to the side,
            // 0.125 up and -0.03125 in depth.
            FusionPotaraMesh.renderBedrockHeadPair(poses, buffers, light,
                    0.28125D, 0.125D, -0.03125D, 1.0F);
            poses.m_85849_();
            if (type != null) buffers.m_6299_(type);
        }
        // Eyes are turned on by an active custom form, an active Majin android state, the
        // takeover-eye policy, or the stored eye overlay flag; any one of these is enough.
        boolean renderEyes = CustomFormService.isActive(
                demonGod == null ? null : demonGod.getCharacter(), state)
                || demonGod != null && MajinAndroidEvents.isActive(demonGod.getCharacter());
        if (demonGod != null) {
            boolean servitorForm = MajinAndroidEvents.isActive(demonGod.getCharacter());
            if (MajinAndroidVisualPolicy.takeoverEyesEnabled(servitorForm,
                    state.majinAndroidBerserk)) {
                renderEyes = true;
            }
        }
        if (state.eyeOverlayEnabled) renderEyes = true;
        // With none of these set, EnhanceMixVisuals can still force the eyes, and both branches
        // draw the same overlay.
        if (renderEyes) {
            drawFormEyes(poses, buffers, player, bone, state, light);
        } else if (EnhanceMixVisuals.overridesEyes(demonGod)) {
            drawFormEyes(poses, buffers, player, bone, state, light);
        }
    }

    /**
     * Three HumanSaiyan eye cutouts on the head bone, in the resolved eye colors.
     */
    private void drawFormEyes(PoseStack poses, MultiBufferSource buffers, T player,
                              GeoBone bone, V090Data state, int light) {
        // A null result means no eye data resolves for this player, so all three layers are
        // skipped.
        FormEyeOverlay.Eyes eyes = FormEyeOverlay.resolve(player);
        if (eyes == null) return;
        // Three layers, _0 to _2, share the eye type and the pixel offset but each takes its own
        // colour: base, first, second.
        String path = "textures/entity/races/humansaiyan/faces/humansaiyan_eye_" + eyes.type();
        drawHeadEye(poses, buffers, player, bone,
                shiftedEye(path + "_0.png", state.eyeOverlayPixelOffset), light, eyes.baseColor());
        drawHeadEye(poses, buffers, player, bone,
                shiftedEye(path + "_1.png", state.eyeOverlayPixelOffset), light, eyes.firstColor());
        drawHeadEye(poses, buffers, player, bone,
                shiftedEye(path + "_2.png", state.eyeOverlayPixelOffset), light, eyes.secondColor());
    }

    private void drawHeadEye(PoseStack poses, MultiBufferSource buffers, T player,
                             GeoBone head, net.minecraft.resources.ResourceLocation texture,
                             int light, int argb) {
        // Only the RGB bytes are read; the top byte is ignored and alpha is fixed at 1, so
        // 0x80FF0000 gives r=255, g=0, b=0 and full opacity.
        int r = (argb >>> 16) & 0xFF, g = (argb >>> 8) & 0xFF, b = argb & 0xFF;
        VertexConsumer consumer =
                buffers.m_6299_(ModRenderTypes.skinOverlayCutout(texture));
        // The head cubes are redrawn with the eye texture, so eyes fit the head's own UV layout.
        getRenderer().renderCubesOfBone(poses, head, consumer, light,
                getRenderer().getPackedOverlay(player, 0f),
                r / 255f, g / 255f, b / 255f, 1f);
    }

    private void drawBone(PoseStack poses, MultiBufferSource buffers, T player,
                          GeoBone bone, int light, ResourceLocation texture, int argb) {
        // Same RGB unpacking as drawHeadEye: 0xFFFFFF gives 1,1,1, drawing the texture unchanged.
        int r = (argb >>> 16) & 0xFF, g = (argb >>> 8) & 0xFF, bl = argb & 0xFF;
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(texture));
        getRenderer().renderCubesOfBone(poses, bone, consumer, light,
                getRenderer().getPackedOverlay(player, 0f),
                r / 255f, g / 255f, bl / 255f, 1f);
    }

    /** Draws a bone's cuboids from a pivot-scaled pose for layering a matching uniform. */
    private void drawInflatedBone(PoseStack poses, MultiBufferSource buffers, T player,
                                   GeoBone bone, int light, ResourceLocation texture, int argb,
                                   float scaleX, float scaleY, float scaleZ, float alpha) {
        int r = (argb >>> 16) & 0xFF, g = (argb >>> 8) & 0xFF, bl = argb & 0xFF;
        ResourceLocation layer = texture;
        // An alpha below 0.999 chooses the m_110473_ render type; otherwise the destroyer cutout
        // type is used, which is what callers here get with alpha 1.
        VertexConsumer consumer = buffers.m_6299_(
                alpha < 0.999F
                        ? RenderType.m_110473_(layer)
                        : DestroyerUniformRenderType.cutout(layer));
        poses.m_85836_();
        // Moving to the pivot, scaling, then moving back makes the bone grow around its pivot
        // rather than the model origin, so the shell stays centred on the limb.
        RenderUtils.translateToPivotPoint(poses, bone);
        poses.m_85841_(scaleX, scaleY, scaleZ);
        RenderUtils.translateAwayFromPivotPoint(poses, bone);
        getRenderer().renderCubesOfBone(poses, bone, consumer, light,
                getRenderer().getPackedOverlay(player, 0f),
                r / 255f, g / 255f, bl / 255f, alpha);
        poses.m_85849_();
    }

    /** Face texture under the dragonminez namespace. */
    private static ResourceLocation dmzEye(String path) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", path);
    }

    /** dragonminez/ eye face, shifted by the given pixel offset. */
    private static ResourceLocation shiftedEye(String path, int pixelOffset) {
        // The base path is resolved under dragonminez, then passed to ShiftedEyeTextureCache with
        // the pixel offset to get the shifted texture.
        return ShiftedEyeTextureCache.shifted(dmzEye(path), pixelOffset);
    }

    private void draw(BakedGeoModel model, PoseStack poses, MultiBufferSource buffers,
                      T player, float partialTick, int light, ResourceLocation texture, int argb) {
        // Wraps the texture in the m_110458_ render type, then hands off to the RenderType
        // overload.
        draw(model, poses, buffers, player, partialTick, light,
                RenderType.m_110458_(texture), argb);
    }

    private void draw(BakedGeoModel model, PoseStack poses, MultiBufferSource buffers,
                      T player, float partialTick, int light, RenderType renderType, int argb) {
        int r = (argb >>> 16) & 0xFF, g = (argb >>> 8) & 0xFF, b = argb & 0xFF;
        VertexConsumer consumer = buffers.m_6299_(renderType);
        ((DMZPlayerRenderer) getRenderer()).reRender(this, model, poses, buffers, player,
                renderType, consumer, partialTick, light,
                getRenderer().getPackedOverlay(player, 0f),
                r / 255f, g / 255f, b / 255f, 1f);
    }

    private static ResourceLocation resource(String value, ResourceLocation fallback) {
        // When parsing gives null, the fixed fallback texture is used, so a bad stored string
        // still draws the default sheet.
        ResourceLocation parsed = ResourceLocation.m_135820_(value);
        return parsed == null ? fallback : parsed;
    }

    private static boolean hasArmBand(AbstractClientPlayer player) {
        // Searches the Curios "weights" slots for the fusion arm band; a missing Curios inventory
        // gives false.
        return CuriosApi.getCuriosInventory(player).resolve().map(handler ->
                handler.findCurios("weights").stream().anyMatch(result ->
                        result.stack().m_150930_(
                                WaifuItems.FUSION_ARM_BAND.get()))).orElse(false);
    }
}
