/*
 * Draws an outfit model from GeckoLib over an animated player. For each player bone it looks up a
 * matching subtree cloned from the outfit model and resets it. It then applies lifts and sash and
 * tail sway, and draws the subtree once per texture material with that material's tint. Hair,
 * tail, headband and translucent bloom passes follow. The clones are cached per baked model
 * instance and rebased so each root pivot sits at the origin, which lets them be drawn at the
 * player bone's pivot. Each pass edits the shared clone's hidden flags, cube lists and child
 * lists, and undoes these edits in finally blocks, so the next bone starts from the same state.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.V090Data;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Render layer whose cached clone trees are mutable state shared across all calls, so every
 * temporary edit made while drawing one bone must be reverted before the call returns.
 */
public final class UltraFusionLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    /**
     * Uniform scale for Ultra outfit pieces around the player bone pivot. Lifts given in rendered
     * pixels are divided by it, so that after scaling they still move the expected distance.
     */
    private static final float OUTFIT_SCALE = 0.55F;
    /**
     * Scale for the fitted Dance and Arm Band pieces on every bone except the body.
     */
    private static final float DANCE_OUTFIT_SCALE = 0.575F;
    // Dance torso scale; the other Dance bones use DANCE_OUTFIT_SCALE.
    private static final float DANCE_TORSO_SCALE = 0.59F;
    /**
     * Extra torso lift in rendered pixels. It is divided by DANCE_TORSO_SCALE before being added
     * to the model position.
     */
    private static final float DANCE_TORSO_RAISE_RENDERED_PIXELS = 0.25F;
    // Horizontal scale-ups applied to the upper and lower leg passes.
    private static final float PANTS_CLEARANCE_SCALE = 1.025F;
    /**
     * Both scale only x and z; y stays 1.0, so leg height is unchanged. Each scale-up is undone
     * when its pose is popped.
     */
    private static final float LOWER_LEG_CLEARANCE_SCALE = 1.035F;
    // Vertical lift of the test headband, in rendered pixels.
    private static final float HEADBAND_RAISE_RENDERED_PIXELS = 1.5F;
    /**
     * Lift for the body and arms when the base form needs it, in rendered pixels. For example, 1.5
     * / 0.55 gives about 2.73 model pixels, which shows as 1.5 after OUTFIT_SCALE.
     */
    private static final float BASE_UPPER_OUTFIT_RAISE_RENDERED_PIXELS = 1.5F;
    /**
     * Player bones that receive the base lift.
     */
    private static final Set<String> UPPER_OUTFIT_BONES = Set.of("body", "right_arm", "left_arm");

    /**
     * Outfit model whose bones are cloned into per-bone attachments.
     */
    private static final ResourceLocation MODEL = rl("geo/ultra_fusion_outfit.geo.json");
    /**
     * Separate model that supplies the headband, which is only drawn on the head pass.
     */
    private static final ResourceLocation TEST_HEADBAND_MODEL = rl("geo/ultra_test_headband.geo.json");
    /**
     * Player bones the outfit follows. The cloner also uses these names to cut nested attachment
     * bones out of another attachment's clone.
     */
    private static final List<String> ATTACHMENT_BONES =
            List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg");
    /**
     * Set view of ATTACHMENT_BONES for the membership checks made in cloneAttachment.
     */
    private static final Set<String> ATTACHMENT_BONE_SET = Set.copyOf(ATTACHMENT_BONES);
    /**
     * Ultra passes in draw order. Each tint is read from the player's V090Data at draw time, and a
     * tint of 0 is drawn as white.
     */
    private static final List<Material> MATERIALS = List.of(
            torsoArms("jacket.png", data -> data.ultraJacketTint),
            torsoArms("fusion_jacket_colorlining.png", data -> data.ultraLiningTint),
            torso("lower_jacket.png", data -> data.ultraLowerJacketTint),
            torso("cloth.png", data -> data.ultraSashTint),
            upperLegs("pants.png", data -> data.ultraPantsTint),
            lowerLegs("boots.png", data -> data.ultraBootsTint),
            arms("gauntlets.png", data -> data.ultraGauntletsTint),
            arms("white_arm_bands.png", data -> data.ultraBandsTint),
            lowerLegs("leg_wrap.png", data -> data.ultraLegWrapTint),
            torso("belt_white.png", data -> data.ultraBeltTint));

    // Fixed jacket colors for the fitted Dance outfit.
    private static final int DANCE_VEST_DARK = 0x202028;
    private static final int DANCE_VEST_ORANGE = 0xFFB000;

    // Materials drawn for fitted Dance and Arm Band fusions.
    private static final List<Material> DANCE_JACKET_MATERIALS = List.of(
            torsoArms("jacket.png", data -> DANCE_VEST_DARK),
            torsoArms("fusion_jacket_colorlining.png", data -> DANCE_VEST_ORANGE),
            upperLegs("pants.png", data -> data.fusionPrimaryTint),
            lowerLegs("boots.png", data -> DANCE_VEST_DARK),
            lowerLegs("leg_wrap.png", data -> data.fusionAccentTint),
            torso("belt_white.png", data -> data.fusionAccentTint));

    /**
     * Baked model the current liveBoneRig was built from. It is compared by identity, so a new
     * instance triggers a rebuild.
     */
    private BakedGeoModel rigSource;
    /**
     * Cloned attachment per player bone name. It starts empty, so nothing is drawn until a baked
     * model is available.
     */
    private Map<String, GeoBone> liveBoneRig = Map.of();
    /**
     * Headband model the headbandRig was built from, compared by identity.
     */
    private BakedGeoModel headbandSource;
    /**
     * Cloned head subtree of the headband model. It is null when that model has no "head" bone.
     */
    private GeoBone headbandRig;

    public UltraFusionLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /**
     * Runs for each player bone being rendered. It returns early unless an Ultra form or a fitted
     * Dance or Arm Band fusion is active and the bone has an attachment. Each m_85836_ here is
     * paired with an m_85849_ in a finally block, or in the same branch, so the pose stack depth
     * is unchanged on exit.
     */
    @Override
    public void renderForBone(
            PoseStack poses,
            T animatable,
            GeoBone bone,
            RenderType normal,
            MultiBufferSource buffers,
            VertexConsumer vertices,
            float partialTick,
            int light,
            int overlay) {
        // Nothing is drawn for this bone when the player's m_20145_ check is true.
        if (animatable.m_20145_()) {
            return;
        }
        V090Data data = UltraFusionVisuals.state(animatable);
        boolean ultra = UltraFusionVisuals.active(data);
        // Recovered Dance and Arm Band fusions without their own outfit textures reuse the
        // fitted jacket pieces of this model.
        boolean fittedFusion = data != null
                && data.fusionRecovery
                && !FusionOutfitTextures.active(data)
                && ("dance".equals(data.activeFusionType) || "arm_band".equals(data.activeFusionType));
        // When both flags are false there is nothing to draw. If both are true, the Ultra path
        // wins in every later choice.
        if (!ultra && !fittedFusion) {
            return;
        }
        // The authored form colors are only fetched and used on Ultra passes, so they stay null
        // for fitted fusions.
        UltraFusionFormColorPolicy.Colors colors = ultra
                ? UltraFusionVisuals.authoredFormColors(animatable, data)
                : null;
        // Only the six ATTACHMENT_BONES get a clone, so any other player bone returns here.
        GeoBone source = attachmentFor(bone.getName());
        if (source == null) {
            return;
        }
        // The headband clone is only fetched on the head pass of an Ultra form with the headband
        // enabled. Later headband calls accept null.
        GeoBone headband = ultra && data.ultraHeadband && "head".equals(bone.getName())
                ? testHeadbandAttachment()
                : null;

        // The resets must come before the lifts, sway and raise below. Those add to current
        // values, and without a reset they would pile up every frame.
        restore(source);
        if (headband != null) {
            restore(headband);
        }
        // Lift the upper outfit when the base form needs it; the body also follows its bend lift.
        if (ultra && UPPER_OUTFIT_BONES.contains(bone.getName())
                && UltraFusionVisuals.needsBaseOutfitLift(animatable)) {
            // The body pass adds the bend lift that the alignment policy derives from the player
            // bone's pivot Y. The arms pass adds nothing extra.
            float bodyBendLift =
                    "body".equals(bone.getName())
                            ? FusionOutfitAlignmentPolicy.bodyLiftRenderedPixels(bone.getPivotY())
                            : 0.0F;
            source.setPosY(source.getPosY()
                    + (BASE_UPPER_OUTFIT_RAISE_RENDERED_PIXELS + bodyBendLift) / OUTFIT_SCALE);
        }
        // Raise the fitted Dance torso, converted from rendered pixels by its scale.
        if (fittedFusion && "body".equals(bone.getName())) {
            // For a bend lift of 0 this adds 0.25 / 0.59, about 0.42 model pixels.
            source.setPosY(source.getPosY()
                    + (DANCE_TORSO_RAISE_RENDERED_PIXELS
                            + FusionOutfitAlignmentPolicy.bodyLiftRenderedPixels(bone.getPivotY()))
                    / DANCE_TORSO_SCALE);
        }
        // The sway is driven by tick age plus partial tick, so the motion is smooth between ticks.
        if (ultra) {
            animateSash(source, animatable.f_19797_ + partialTick, animatable);
        }
        // Hair, tail and headband are hidden for the material passes, so they never take outfit
        // textures. Their own draw methods unhide and re-hide them.
        setTreeHidden(source, "gokussjhair", true);
        setTreeHidden(source, "tail", true);
        setTreeHidden(source, "ultra_test_headband", true);
        if (headband != null) {
            raiseHeadband(headband);
        }
        // The pose is moved to the player bone's pivot and scaled there. This works because the
        // clone's root pivot was rebased to the origin.
        poses.m_85836_();
        try {
            RenderUtils.translateToPivotPoint(poses, bone);
            // Ultra uses one scale everywhere. Fitted fusions use a slightly larger scale on the
            // body than on the other bones.
            float scale = ultra
                    ? OUTFIT_SCALE
                    : "body".equals(bone.getName()) ? DANCE_TORSO_SCALE : DANCE_OUTFIT_SCALE;
            poses.m_85841_(scale, scale, scale);
            // A material is skipped unless its bone set contains the current player bone.
            for (Material material : ultra ? MATERIALS : DANCE_JACKET_MATERIALS) {
                if (!material.bones().contains(bone.getName())) {
                    continue;
                }
                // The tint comes from the material's function. Fitted passes mostly return fixed
                // colors or fusion tints.
                int tint = material.tint().applyAsInt(data);
                List<GeoCube> cubes = null;
                List<GeoBone> children = null;
                // The upper-leg pass draws only the leg's own cubes. The children (the lower part)
                // are detached, and the first cube gets a copy with its top face moved 0.0125
                // along its normal. The originals stay saved in cubes and children for the finally
                // block.
                if (material.region() == LegRegion.UPPER) {
                    poses.m_85836_();
                    // Draw the upper leg without its child bones, pushing the first cube's top
                    // face slightly outward.
                    children = new ArrayList<>(source.getChildBones());
                    source.getChildBones().clear();
                    cubes = new ArrayList<>(source.getCubes());
                    source.getCubes().clear();
                    for (int cubeIndex = 0; cubeIndex < cubes.size(); cubeIndex++) {
                        GeoCube cube = cubes.get(cubeIndex);
                        source.getCubes().add(cubeIndex == 0 ? offsetFace(cube, Direction.UP, 0.0125F) : cube);
                    }
                } else if (material.region() == LegRegion.LOWER) {
                    // The lower-leg pass removes the leg's own cubes, so only the child bones are
                    // drawn.
                    cubes = new ArrayList<>(source.getCubes());
                    source.getCubes().clear();
                }
                // The flags below decide, for body passes, which cubes or branch one texture
                // covers.
                boolean bodyPass = "body".equals(bone.getName());
                boolean fittedTorsoOnly =
                        bodyPass && material.texture().equals(texture("cloth.png"));
                boolean lowerJacketOnly =
                        bodyPass && ultra && material.texture().equals(texture("lower_jacket.png"));
                boolean danceBelt =
                        bodyPass && !ultra && material.texture().equals(texture("belt_white.png"));
                // Dance body passes other than the belt draw only the first torso cube.
                boolean fittedDanceBodyShell = bodyPass && !ultra && !danceBelt;
                // The sash is hidden on every body pass except the cloth pass, which draws the
                // sash itself. The wraps are hidden on all body passes because drawSashWraps draws
                // them.
                boolean hideAuthoredSash = bodyPass && !fittedTorsoOnly;
                boolean hideSashWraps = bodyPass;
                GeoBone materialRoot = source;
                if (fittedTorsoOnly) {
                    GeoBone sash = find(source, "sash");
                    if (sash == null) {
                        continue;
                    }
                    // The cloth texture is drawn on the sash branch only.
                    materialRoot = sash;
                } else if (lowerJacketOnly) {
                    // Draw only the second torso cube with the lower-jacket texture.
                    cubes = new ArrayList<>(source.getCubes());
                    children = new ArrayList<>(source.getChildBones());
                    source.getChildBones().clear();
                    // If the torso has fewer than two cubes, this pass draws nothing of its own,
                    // because the cube list is left empty.
                    GeoCube front = source.getCubes().size() > 1 ? source.getCubes().get(1) : null;
                    source.getCubes().clear();
                    if (front != null) {
                        source.getCubes().add(front);
                    }
                } else if (fittedDanceBodyShell) {
                    cubes = new ArrayList<>(source.getCubes());
                    children = new ArrayList<>(source.getChildBones());
                    source.getChildBones().clear();
                    if (source.getCubes().size() > 1) {
                        // With a single torso cube the list is left as is, so that cube is still
                        // drawn.
                        GeoCube lowerShell = source.getCubes().get(0);
                        source.getCubes().clear();
                        source.getCubes().add(lowerShell);
                    }
                }
                // The hidden flags set here are cleared in the finally block even if drawing
                // throws.
                try {
                    if (hideAuthoredSash) {
                        setTreeHidden(source, "sash", true);
                    }
                    if (hideSashWraps) {
                        setTreeHidden(source, "sashextra1", true);
                        setTreeHidden(source, "sashextra2", true);
                    }
                    if (material.region() == LegRegion.UPPER) {
                        // This scale sits on the pose pushed before the try and is popped in the
                        // finally block.
                        poses.m_85841_(PANTS_CLEARANCE_SCALE, 1.0F, PANTS_CLEARANCE_SCALE);
                    } else if (material.region() == LegRegion.LOWER) {
                        poses.m_85836_();
                        poses.m_85841_(
                                LOWER_LEG_CLEARANCE_SCALE, 1.0F, LOWER_LEG_CLEARANCE_SCALE);
                    }
                    // A tint of 0 is passed as white, and draw also maps 0 to white. Alpha is 1
                    // and bloom is off, so these are the opaque passes.
                    draw(
                            materialRoot,
                            poses,
                            buffers,
                            animatable,
                            partialTick,
                            light,
                            material.texture(),
                            tint == 0 ? 0xFFFFFF : tint,
                            1.0F,
                            false);
                } finally {
                    // The restore order matches the capture. UPPER restores the saved cubes and
                    // children and pops its pose. The body-shell and lower-jacket passes restore
                    // cubes and children. LOWER re-adds its cubes and pops the pose pushed in the
                    // try.
                    if (hideAuthoredSash) {
                        setTreeHidden(source, "sash", false);
                    }
                    if (material.region() == LegRegion.UPPER) {
                        source.getCubes().clear();
                        source.getCubes().addAll(cubes);
                        source.getChildBones().addAll(children);
                        poses.m_85849_();
                    } else if (fittedDanceBodyShell || lowerJacketOnly) {
                        source.getCubes().clear();
                        source.getCubes().addAll(cubes);
                        source.getChildBones().addAll(children);
                    } else if (cubes != null) {
                        source.getCubes().addAll(cubes);
                        poses.m_85849_();
                    }
                    if (hideSashWraps) {
                        setTreeHidden(source, "sashextra1", false);
                        setTreeHidden(source, "sashextra2", false);
                    }
                }
            }

            // The sash wraps are drawn once per body pass with the sash tint and the armband wrap
            // texture.
            if (ultra && "body".equals(bone.getName())) {
                drawSashWraps(source, poses, buffers, animatable, partialTick, light, data.ultraSashTint, false);
            }
            // The colors were only fetched on Ultra passes, so these calls are guarded by ultra.
            // drawHeadband returns at once when headband is null, which is the case on bones other
            // than the head.
            if (ultra && data.ultraUseAuthoredHair) {
                drawAlternatingHair(source, poses, buffers, animatable, partialTick, light, colors.hair(), colors.hairSecondary(), false);
                drawTail(source, poses, buffers, animatable, partialTick, light, colors.tail(), false);
                if (data.ultraHeadband) {
                    drawHeadband(headband, poses, buffers, animatable, partialTick, light, false);
                }
            }
            // Full-bright translucent bloom passes over the lining, sash, hair, tail and headband.
            if (ultra && Set.of("body", "right_arm", "left_arm").contains(bone.getName())) {
                // The body lining bloom covers only the first torso cube and no child bones. The
                // arms take the bloom on their full subtree.
                boolean bodyLining = "body".equals(bone.getName());
                List<GeoCube> savedCubes = null;
                List<GeoBone> savedChildren = null;
                if (bodyLining) {
                    savedCubes = new ArrayList<>(source.getCubes());
                    savedChildren = new ArrayList<>(source.getChildBones());
                    source.getChildBones().clear();
                    if (source.getCubes().size() > 1) {
                        GeoCube front = source.getCubes().get(0);
                        source.getCubes().clear();
                        source.getCubes().add(front);
                    }
                }
                try {
                    // The bloom pass uses the fixed light value 15728880, alpha 0.22 and bloom set
                    // to true.
                    draw(source, poses, buffers, animatable, partialTick, 15728880, texture("fusion_jacket_colorlining.png"), data.ultraLiningTint, 0.22F, true);
                } finally {
                    if (bodyLining) {
                        source.getCubes().clear();
                        source.getCubes().addAll(savedCubes);
                        source.getChildBones().addAll(savedChildren);
                    }
                }
            }
            // The sash and wraps get their own bloom at alpha 0.18, drawn over the opaque passes
            // above.
            if (ultra && "body".equals(bone.getName())) {
                GeoBone sash = find(source, "sash");
                if (sash != null) {
                    draw(sash, poses, buffers, animatable, partialTick, 15728880, texture("cloth.png"), data.ultraSashTint, 0.18F, true);
                }
                drawSashWraps(source, poses, buffers, animatable, partialTick, 15728880, data.ultraSashTint, true);
            }
            if (ultra && data.ultraUseAuthoredHair) {
                drawAlternatingHair(source, poses, buffers, animatable, partialTick, 15728880, colors.hair(), colors.hairSecondary(), true);
                drawTail(source, poses, buffers, animatable, partialTick, 15728880, colors.tail(), true);
                if (data.ultraHeadband) {
                    drawHeadband(headband, poses, buffers, animatable, partialTick, 15728880, true);
                }
            }
        } finally {
            // This pops the pose pushed before the pivot translation, on every exit path including
            // exceptions.
            poses.m_85849_();
        }
    }

    /**
     * Returns the cached clone for a player bone, or null when the model is not yet baked, has no
     * top-level bones, or lacks that bone.
     */
    private GeoBone attachmentFor(String playerBone) {
        BakedGeoModel model = getGeoModel().getBakedModel(MODEL);
        if (model == null || model.topLevelBones().isEmpty()) {
            return null;
        }
        // The rig is rebuilt only when getBakedModel returns a different instance. Otherwise the
        // clones, and the edits made this frame, are reused.
        if (model != rigSource) {
            rigSource = model;
            liveBoneRig = buildLiveBoneRig(model);
        }
        return liveBoneRig.get(playerBone);
    }

    /**
     * Builds and caches the clone for the headband model the same way. It returns the cached
     * value, which may be null, while the baked instance stays the same.
     */
    private GeoBone testHeadbandAttachment() {
        BakedGeoModel model = getGeoModel().getBakedModel(TEST_HEADBAND_MODEL);
        if (model == null || model.topLevelBones().isEmpty()) {
            return null;
        }
        if (model != headbandSource) {
            headbandSource = model;
            GeoBone headTransform =
                    model.getBone("head").orElse(null);
            // The "head" root is passed as the attachment bone, so its own cubes are dropped and
            // only its children, such as the headband, keep geometry.
            headbandRig = headTransform == null
                    ? null
                    : cloneAttachment(
                            headTransform,
                            null,
                            headTransform,
                            headTransform.getPivotX(),
                            headTransform.getPivotY(),
                            headTransform.getPivotZ());
        }
        return headbandRig;
    }

    /**
     * Clones each attachment bone that exists in the model. Missing names are simply absent from
     * the map.
     */
    private static Map<String, GeoBone> buildLiveBoneRig(BakedGeoModel model) {
        Map<String, GeoBone> rig = new LinkedHashMap<>();
        for (String boneName : ATTACHMENT_BONES) {
            GeoBone root =
                    model.getBone(boneName).orElse(null);
            if (root == null) {
                continue;
            }
            // Shift the attachment so that its root pivot becomes the origin.
            float originX = root.getPivotX();
            float originY = root.getPivotY();
            float originZ = root.getPivotZ();
            rig.put(boneName, cloneAttachment(root, null, root, originX, originY, originZ));
        }
        // Map.copyOf gives an unmodifiable map and does not keep insertion order. Callers only
        // look up by name.
        return Map.copyOf(rig);
    }

    /**
     * Deep-copies one bone and its subtree. Each pivot and cube is shifted by the attachment
     * root's pivot, so the root ends at the origin. For example, a root pivot Y of 24 makes a
     * child at 26 sit at 2.
     */
    private static GeoBone cloneAttachment(
            GeoBone source,
            GeoBone parent,
            GeoBone attachmentBone,
            float originX,
            float originY,
            float originZ) {
        // Mirror, never-render and reset are read through Boolean.TRUE.equals, so a null value
        // counts as false.
        GeoBone copy = new GeoBone(
                parent,
                source.getName(),
                Boolean.TRUE.equals(source.getMirror()),
                source.getInflate(),
                Boolean.TRUE.equals(source.shouldNeverRender()),
                Boolean.TRUE.equals(source.getReset()));
        // Rotation, offset and scale come from the initial snapshot, not the live values, so any
        // animation on the source model is not copied.
        BoneSnapshot initialSnapshot =
                source.getInitialSnapshot();
        copy.setPivotX(source.getPivotX() - originX);
        copy.setPivotY(source.getPivotY() - originY);
        copy.setPivotZ(source.getPivotZ() - originZ);
        copy.setRotX(initialSnapshot.getRotX());
        copy.setRotY(initialSnapshot.getRotY());
        copy.setRotZ(initialSnapshot.getRotZ());
        copy.setPosX(initialSnapshot.getOffsetX());
        copy.setPosY(initialSnapshot.getOffsetY());
        copy.setPosZ(initialSnapshot.getOffsetZ());
        copy.setScaleX(initialSnapshot.getScaleX());
        copy.setScaleY(initialSnapshot.getScaleY());
        copy.setScaleZ(initialSnapshot.getScaleZ());
        // The head attachment root loses its own cubes, so the player's head shape is not covered
        // by an outfit head. All other bones keep their cubes.
        if (source != attachmentBone || !"head".equals(source.getName())) {
            for (GeoCube cube : source.getCubes()) {
                copy.getCubes().add(shiftCube(cube, originX, originY, originZ));
            }
        }
        // Children that are themselves attachment bones are skipped. They get their own clones and
        // would otherwise be drawn twice.
        for (GeoBone child : source.getChildBones()) {
            if (!ATTACHMENT_BONE_SET.contains(child.getName())) {
                copy.getChildBones().add(cloneAttachment(child, copy, attachmentBone, originX, originY, originZ));
            }
        }
        // Records the rebased state as the new snapshot, which restore returns to on each call.
        copy.saveInitialSnapshot();
        return copy;
    }

    /**
     * Returns a copy of the cube with every vertex and its pivot moved by the origin. Null quad
     * slots stay null.
     */
    private static GeoCube shiftCube(GeoCube cube, float originX, float originY, float originZ) {
        GeoQuad[] sourceQuads = cube.quads();
        GeoQuad[] quads = new GeoQuad[sourceQuads.length];
        for (int i = 0; i < sourceQuads.length; i++) {
            GeoQuad quad = sourceQuads[i];
            if (quad == null) {
                continue;
            }
            GeoVertex[] sourceVertices = quad.vertices();
            GeoVertex[] vertices = new GeoVertex[sourceVertices.length];
            for (int v = 0; v < sourceVertices.length; v++) {
                GeoVertex vertex = sourceVertices[v];
                Vector3f position = new Vector3f(vertex.position());
                // Vertex positions are in units of 16 pixels while pivots are in pixels. An origin
                // Y of 24 therefore moves vertices by 1.5.
                position.sub(originX / 16.0F, originY / 16.0F, originZ / 16.0F);
                vertices[v] = new GeoVertex(position, vertex.texU(), vertex.texV());
            }
            quads[i] = new GeoQuad(vertices, new Vector3f(quad.normal()), quad.direction());
        }
        // The cube pivot stays in pixels and is shifted without dividing, while rotation, size,
        // inflate and mirror are kept.
        Vec3 pivot = cube.pivot();
        return new GeoCube(
                quads,
                new Vec3(pivot.f_82479_ - originX, pivot.f_82480_ - originY, pivot.f_82481_ - originZ),
                cube.rotation(),
                cube.size(),
                cube.inflate(),
                cube.mirror());
    }

    /**
     * Copies the cube and moves every quad facing the given direction along its normal by amount.
     * The other quads are shared, not copied.
     */
    private static GeoCube offsetFace(GeoCube cube, Direction direction, float amount) {
        GeoQuad[] sourceQuads = cube.quads();
        GeoQuad[] quads = new GeoQuad[sourceQuads.length];
        for (int i = 0; i < quads.length; i++) {
            GeoQuad quad = sourceQuads[i];
            if (quad == null || quad.direction() != direction) {
                quads[i] = quad;
                continue;
            }
            GeoVertex[] vertices = new GeoVertex[quad.vertices().length];
            Vector3f normal = new Vector3f(quad.normal());
            for (int v = 0; v < vertices.length; v++) {
                GeoVertex vertex = quad.vertices()[v];
                // fma adds amount × normal. For a unit normal and 0.0125, that is 0.2 pixels.
                Vector3f position = new Vector3f(vertex.position()).fma(amount, normal);
                vertices[v] = new GeoVertex(position, vertex.texU(), vertex.texV());
            }
            quads[i] = new GeoQuad(vertices, normal, quad.direction());
        }
        return new GeoCube(
                quads,
                cube.pivot(),
                cube.rotation(),
                cube.size(),
                cube.inflate(),
                cube.mirror());
    }

    /**
     * Draws the hair twice with the same texture. The first layer shows even-indexed strands in
     * the primary color, and the second shows odd-indexed strands in the secondary color.
     */
    private void drawAlternatingHair(GeoBone source, PoseStack poses, MultiBufferSource buffers, T player, float partialTick, int light, int primary, int secondary, boolean bloom) {
        GeoBone hair = find(source, "gokussjhair");
        if (hair == null) {
            return;
        }
        setTreeHidden(hair, false);
        List<GeoBone> strands = hair.getChildBones();
        // (i & 1) != layer hides strand i when its parity differs from the layer. On layer 0,
        // strands 1, 3 and so on are hidden.
        for (int layer = 0; layer < 2; layer++) {
            for (int i = 0; i < strands.size(); i++) {
                setTreeHidden(strands.get(i), (i & 1) != layer);
            }
            draw(hair, poses, buffers, player, partialTick, light, texture("hair_texture.png"), layer == 0 ? primary : secondary, bloom ? 0.24F : 1.0F, bloom);
        }
        // The whole hair tree is hidden again, as the material passes expect.
        setTreeHidden(hair, true);
    }

    /**
     * Unhides the tail subtree, draws it in one color and hides it again. The bloom alpha is 0.18.
     */
    private void drawTail(GeoBone source, PoseStack poses, MultiBufferSource buffers, T player, float partialTick, int light, int tailColor, boolean bloom) {
        GeoBone tail = find(source, "tail");
        if (tail == null) {
            return;
        }
        setTreeHidden(tail, false);
        draw(tail, poses, buffers, player, partialTick, light, texture("hair_texture.png"), tailColor, bloom ? 0.18F : 1.0F, bloom);
        setTreeHidden(tail, true);
    }

    /**
     * Each wrap that exists is drawn on its own and then re-hidden. A missing wrap is skipped.
     */
    private void drawSashWraps(GeoBone source, PoseStack poses, MultiBufferSource buffers, T player, float partialTick, int light, int color, boolean bloom) {
        for (String name : List.of("sashextra1", "sashextra2")) {
            GeoBone wrap = find(source, name);
            if (wrap == null) {
                continue;
            }
            setTreeHidden(wrap, false);
            draw(wrap, poses, buffers, player, partialTick, light, texture("armband_wrap.png"),
                    color, bloom ? 0.18F : 1.0F, bloom);
            setTreeHidden(wrap, true);
        }
    }

    /**
     * Draws the headband subtree in white, then hides it again. It does nothing if the clone or
     * the bone is missing.
     */
    private void drawHeadband(GeoBone source, PoseStack poses, MultiBufferSource buffers, T player, float partialTick, int light, boolean bloom) {
        if (source == null) {
            return;
        }
        GeoBone headband = find(source, "ultra_test_headband");
        if (headband == null) {
            return;
        }
        setTreeHidden(headband, false);
        draw(headband, poses, buffers, player, partialTick, light, texture("hair_texture.png"), 0xFFFFFF, bloom ? 0.16F : 1.0F, bloom);
        setTreeHidden(headband, true);
    }

    /**
     * Adds a lift to the headband bone. It runs after restore, so the lift does not pile up.
     */
    private static void raiseHeadband(GeoBone source) {
        if (source == null) {
            return;
        }
        GeoBone headband = find(source, "ultra_test_headband");
        if (headband == null) {
            return;
        }
        // 1.5 / 0.55 is about 2.73 model pixels, which shows as 1.5 after OUTFIT_SCALE.
        headband.setPosY(headband.getPosY() + HEADBAND_RAISE_RENDERED_PIXELS / OUTFIT_SCALE);
    }

    /**
     * Sets the visibility of the first bone with this name under the source. A missing name is
     * ignored.
     */
    private static void setTreeHidden(GeoBone source, String boneName, boolean hidden) {
        GeoBone bone = find(source, boneName);
        if (bone != null) {
            setTreeHidden(bone, hidden);
        }
    }

    /**
     * Sets both the hidden flag and the children-hidden flag on the whole subtree.
     */
    private static void setTreeHidden(GeoBone bone, boolean hidden) {
        bone.setHidden(hidden);
        bone.setChildrenHidden(hidden);
        for (GeoBone child : bone.getChildBones()) {
            setTreeHidden(child, hidden);
        }
    }

    /**
     * Depth-first search by name that includes the source itself. It returns the first match, or
     * null.
     */
    private static GeoBone find(GeoBone source, String name) {
        if (name.equals(source.getName())) {
            return source;
        }
        for (GeoBone child : source.getChildBones()) {
            GeoBone found = find(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Resets the whole bone tree to its initial snapshot before the procedural motion is added.
    private static void restore(GeoBone source) {
        var snapshot = source.getInitialSnapshot();
        source.setRotX(snapshot.getRotX());
        source.setRotY(snapshot.getRotY());
        source.setRotZ(snapshot.getRotZ());
        source.setPosX(snapshot.getOffsetX());
        source.setPosY(snapshot.getOffsetY());
        source.setPosZ(snapshot.getOffsetZ());
        source.setScaleX(snapshot.getScaleX());
        source.setScaleY(snapshot.getScaleY());
        source.setScaleZ(snapshot.getScaleZ());
        // Restore the asset's own visibility before any masks are applied for this bone pass.
        source.setHidden(Boolean.TRUE.equals(source.shouldNeverRender()));
        source.setChildrenHidden(false);
        for (GeoBone child : source.getChildBones()) {
            restore(child);
        }
    }

    /**
     * Adds sway angles on top of the restored rotations. Faster movement speeds up the primary
     * wave, and amplitudes grow along the tail chain from tail to tail4.
     */
    private static void animateSash(GeoBone source, float age, AbstractClientPlayer player) {
        // The m_165924_ value of the motion vector is multiplied by 4 and clamped to 1. A value of
        // 0.1 gives 0.4, so the primary frequency is 0.105 + 0.022 = 0.127 radians per tick.
        float movement = (float) Math.min(1.0, player.m_20184_().m_165924_() * 4.0);
        float primary = (float) Math.sin(age * (0.105F + movement * 0.055F));
        // The secondary wave has a fixed rate and a phase offset, so the two waves drift apart and
        // the motion does not repeat in step.
        float secondary = (float) Math.sin(age * 0.083F + 1.7F);
        addRotation(source, "sash", primary * 0.045F, secondary * 0.035F, primary * 0.028F);
        addRotation(source, "belt_cross", secondary * 0.028F, primary * 0.022F, -primary * 0.032F);
        addRotation(source, "tail", primary * 0.06F, secondary * 0.052F, primary * 0.045F);
        addRotation(source, "tail2", secondary * 0.075F, primary * 0.06F, -primary * 0.052F);
        addRotation(source, "tail3", primary * 0.09F, -secondary * 0.07F, primary * 0.064F);
        addRotation(source, "tail4", secondary * 0.105F, primary * 0.085F, -primary * 0.078F);
    }

    /**
     * Adds to the current rotation of the named bone. It does nothing when the bone is absent.
     */
    private static void addRotation(GeoBone source, String name, float x, float y, float z) {
        GeoBone bone = find(source, name);
        if (bone == null) {
            return;
        }
        bone.setRotX(bone.getRotX() + x);
        bone.setRotY(bone.getRotY() + y);
        bone.setRotZ(bone.getRotZ() + z);
    }

    /**
     * Converts a packed RGB color to float channels and renders the subtree through the renderer's
     * recursive draw with the given light and alpha. Bloom passes use a different RenderType than
     * the opaque passes.
     */
    private void draw(GeoBone source, PoseStack poses, MultiBufferSource buffers, T player, float partialTick, int light, ResourceLocation texture, int color, float alpha, boolean bloom) {
        // The high byte is dropped and 0 means white. For example, 0xFFB000 gives red 1.0, green
        // 176/255 (about 0.69) and blue 0.
        color = color == 0 ? 0xFFFFFF : color & 0xFFFFFF;
        float red = ((color >>> 16) & 0xFF) / 255.0F;
        float green = ((color >>> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        RenderType type = bloom ? RenderType.m_110473_(texture) : RenderType.m_110458_(texture);
        VertexConsumer draw = buffers.m_6299_(type);
        getRenderer().renderRecursively(poses, player, source, type, buffers, draw, true, partialTick, light,
                OverlayTexture.f_118083_, red, green, blue, alpha);
    }

    /**
     * Every resource is looked up in the "noeabosses" namespace.
     */
    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("noeabosses", path);
    }

    /**
     * Textures live under textures/ultra_fusion/.
     */
    private static ResourceLocation texture(String name) {
        return rl("textures/ultra_fusion/" + name);
    }

    /**
     * The factory methods below set the bones a material is drawn on and its leg region.
     */
    private static Material torso(String name, ToIntFunction<V090Data> color) {
        return new Material(texture(name), color, Set.of("body"), LegRegion.NONE);
    }

    private static Material torsoArms(String name, ToIntFunction<V090Data> color) {
        return new Material(texture(name), color, Set.of("body", "right_arm", "left_arm"), LegRegion.NONE);
    }

    private static Material arms(String name, ToIntFunction<V090Data> color) {
        return new Material(texture(name), color, Set.of("right_arm", "left_arm"), LegRegion.NONE);
    }

    private static Material upperLegs(String name, ToIntFunction<V090Data> color) {
        return new Material(texture(name), color, Set.of("right_leg", "left_leg"), LegRegion.UPPER);
    }

    private static Material lowerLegs(String name, ToIntFunction<V090Data> color) {
        return new Material(texture(name), color, Set.of("right_leg", "left_leg"), LegRegion.LOWER);
    }

    /**
     * How a leg pass splits the leg. NONE draws everything, UPPER draws the bone's own cubes
     * without its children, and LOWER draws the children without the bone's own cubes.
     */
    private enum LegRegion {
        NONE,
        UPPER,
        LOWER
    }

    /**
     * One texture pass: the texture, a tint read from player data, the player bones it is drawn
     * on, and the leg split it uses.
     */
    private record Material(ResourceLocation texture, ToIntFunction<V090Data> tint, Set<String> bones,
                            LegRegion region) {}
}
