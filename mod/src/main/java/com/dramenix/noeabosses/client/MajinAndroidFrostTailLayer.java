/*
 * Draws a tail on a player's body bone by copying the tail bone tree out of another race model,
 * re-basing it onto the player's body pivot, swinging each segment over time and filling it with
 * one tinted texture. renderForBone decides whether a tail applies. tailRig builds or reuses the
 * copied tree, using cloneTree and shiftCube to re-base it. animate sets the per-segment
 * rotations, and the parent renderer then draws the result. The built rig and the anchor it was
 * built for sit in instance fields, so one layer instance keeps a single cached rig shared by
 * every player it draws.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dramenix.noeabosses.DemigraForms;
import com.dramenix.noeabosses.FormTailSupport;
import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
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

/** Renders a Frost Demon (or native Majin) tail cloned from its race model onto the player's body bone. */
public final class MajinAndroidFrostTailLayer<T extends AbstractClientPlayer & GeoAnimatable>
        extends GeoRenderLayer<T> {

    /**
     * Body pivot Y that marks the slim body layout; tailRig matches it within 0.001 and then
     * pushes the anchor Z out by SLIM_BODY_INSET_Z.
     */
    private static final float SLIM_BODY_PIVOT_Y = 18.5F;
    private static final float SLIM_BODY_INSET_Z = 0.5F;
    private static final ResourceLocation FROST_MODEL =
            dmz("geo/entity/races/frostdemon.geo.json");
    private static final ResourceLocation MAJIN_MODEL =
            dmz("geo/entity/races/majin_slim.geo.json");
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "textures/entity/dodge_white_silhouette.png");

    /**
     * sourceModel, tailRig and the three cached anchors form a one-slot cache. A null sourceModel
     * means the first call never matches and always builds. Alternating between the two source
     * models, or between two body pivots, rebuilds the rig on every switch.
     */
    private BakedGeoModel sourceModel;
    private GeoBone tailRig;
    private float cachedAnchorX = Float.NaN;
    private float cachedAnchorY = Float.NaN;
    private float cachedAnchorZ = Float.NaN;

    public MajinAndroidFrostTailLayer(final GeoRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    public void renderForBone(final PoseStack poses,
                              final T player,
                              final GeoBone playerBone,
                              final RenderType renderType,
                              final MultiBufferSource buffers,
                              final VertexConsumer ignored,
                              final float partialTick,
                              final int light,
                              final int overlay) {
        // Only the body bone carries the tail, so every other bone returns at once; nothing is
        // drawn either while player.m_20145_() is true.
        if (!"body".equals(playerBone.getName()) || player.m_20145_()) return;

        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return;
        // Any positive Demigra tier forces the tail on below, skipping both the tail-visible flag
        // and the Majin/Android check.
        final int demigraTier = DemigraForms.tier(stats.getCharacter());
        final boolean demigra = demigraTier > 0;
        final var character = stats.getCharacter();
        // A native Majin counts only when neither the form nor the group name contains janemba;
        // such a player draws from MAJIN_MODEL and its m-suffixed bones.
        final boolean nativeMajin = FormTailSupport.isNativeMajin(character)
                && !CustomFormVisualIdentity.form(character).contains("janemba")
                && !CustomFormVisualIdentity.group(character).contains("janemba");
        // Native Majin tails wait until the character is created and stay hidden while a
        // RaceSelectionScreen is open, even at a Demigra tier.
        if (nativeMajin && (!stats.getStatus().isHasCreatedCharacter()
                || Minecraft.m_91087_().f_91080_ instanceof RaceSelectionScreen)) return;

        if (!demigra) {
            if (!stats.getStatus().isTailVisible()) return;
            final boolean majinAndroid = nativeMajin || CustomFormVisualIdentity.majinAndroid(character);
            if (!majinAndroid) return;
        }

        final GeoBone tail = tailRig(playerBone, nativeMajin);
        if (tail == null) return;
        // The rig is shared, so its rotations are rewritten for this player right before each
        // draw; (player.f_19797_ + partialTick) / 20 is passed in as seconds.
        animate(tail, (player.f_19797_ + partialTick) / 20.0F, nativeMajin);

        // When a form is active, its first body colour goes to FormTailTint.resolve together with
        // the base body colour; otherwise that method gets null for the form colour.
        var formData = character.hasActiveForm() ? character.getActiveFormData() : null;
        int color = FormTailTint.resolve(
                formData != null ? formData.getRgbBodyColor1() : null, character.getRgbBodyColor());
        // Tier-3 Demigra uses a fixed dark tail tint.
        if (demigraTier == 3) color = 0x29252E;
        // Unpacks 0xRRGGBB; for example 0xFF8000 gives r 255, g 128, b 0, passed on as 1.0, about
        // 0.502 and 0.0.
        int r = (color >>> 16) & 0xFF;
        int g = (color >>> 8) & 0xFF;
        int b = color & 0xFF;
        RenderType fillType = RenderType.m_110458_(WHITE_TEXTURE);

        // The finally block pairs m_85849_ with m_85836_ even if drawing throws. It then asks
        // buffers for the caller's render type again, after drawing with fillType.
        poses.m_85836_();
        try {
            // The rig's pivots are relative to the body pivot, so moving to that pivot first puts
            // the tail at the body's anchor.
            RenderUtils.translateToPivotPoint(poses, playerBone);
            getRenderer().renderRecursively(poses, player, tail, fillType,
                    buffers, buffers.m_6299_(fillType), true, partialTick,
                    light, OverlayTexture.f_118083_, r / 255.0F, g / 255.0F, b / 255.0F, 1.0F);
        } finally {
            poses.m_85849_();
            if (renderType != null) buffers.m_6299_(renderType);
        }
    }

    private GeoBone tailRig(final GeoBone targetBody, final boolean nativeMajin) {
        BakedGeoModel source = getGeoModel().getBakedModel(nativeMajin ? MAJIN_MODEL : FROST_MODEL);
        // Without a baked source model no tail is drawn this frame, and the cache fields are left
        // untouched.
        if (source == null) return null;
        final float anchorX = targetBody.getPivotX();
        final float anchorY = targetBody.getPivotY();
        final float anchorZ = targetBody.getPivotZ();
        // Slim body pivot: inset the tail anchor on Z.
        float sourceAnchorZ = Math.abs(anchorY - SLIM_BODY_PIVOT_Y) < 0.001F
                ? anchorZ + SLIM_BODY_INSET_Z
                : anchorZ;
        // Float.compare needs bit-exact anchors (it tells -0.0 from 0.0), and the model must be
        // the same object, for the cached rig to be reused.
        if (source == sourceModel && Float.compare(anchorX, cachedAnchorX) == 0
                && Float.compare(anchorY, cachedAnchorY) == 0
                && Float.compare(sourceAnchorZ, cachedAnchorZ) == 0) return tailRig;

        sourceModel = source;
        GeoBone body = source.getBone("body").orElse(null);
        GeoBone frostTail = source.getBone(nativeMajin ? "tail1m" : "tail1").orElse(null);
        // The tail root must be a direct child of the source body; otherwise tailRig is cleared
        // and nothing is drawn.
        if (body == null || frostTail == null || frostTail.getParent() != body) {
            tailRig = null;
            return null;
        }
        // A parentless root with zero pivot holds the copy, so the tail root's own transform stays
        // on its cloned child.
        var root = new GeoBone(null, "noea_frost_tail_anchor", false, 0.0, false, false);
        // Example: with body pivot (0, 24, 0), a source tail pivot of (0, 12, 2) becomes (0, -12,
        // 2) on the clone.
        root.getChildBones().add(cloneTree(frostTail, root, anchorX, anchorY, sourceAnchorZ));
        root.saveInitialSnapshot();
        cachedAnchorX = anchorX;
        cachedAnchorY = anchorY;
        cachedAnchorZ = sourceAnchorZ;
        tailRig = root;
        return tailRig;
    }

    private static GeoBone cloneTree(final GeoBone source, final GeoBone parent,
                                     final float anchorX, final float anchorY, final float anchorZ) {
        // Boolean.TRUE.equals turns null flags into false. Rotation, offset and scale come from
        // the source's initial snapshot, so the copy starts in the rest pose whatever pose the
        // source model currently holds.
        var clone = new GeoBone(parent, source.getName(), Boolean.TRUE.equals(source.getMirror()),
                source.getInflate(), Boolean.TRUE.equals(source.shouldNeverRender()),
                Boolean.TRUE.equals(source.getReset()));
        BoneSnapshot snapshot = source.getInitialSnapshot();
        clone.setPivotX(source.getPivotX() - anchorX);
        clone.setPivotY(source.getPivotY() - anchorY);
        clone.setPivotZ(source.getPivotZ() - anchorZ);
        clone.setRotX(snapshot.getRotX()); clone.setRotY(snapshot.getRotY()); clone.setRotZ(snapshot.getRotZ());
        clone.setPosX(snapshot.getOffsetX()); clone.setPosY(snapshot.getOffsetY()); clone.setPosZ(snapshot.getOffsetZ());
        clone.setScaleX(snapshot.getScaleX()); clone.setScaleY(snapshot.getScaleY()); clone.setScaleZ(snapshot.getScaleZ());
        // Cubes and child bones are copied recursively with the same anchor, so the whole subtree
        // moves by one offset.
        for (var cube : source.getCubes()) clone.getCubes().add(shiftCube(cube, anchorX, anchorY, anchorZ));
        for (var child : source.getChildBones()) clone.getChildBones().add(cloneTree(child, clone, anchorX, anchorY, anchorZ));
        // Records the copied values as this clone's own rest pose.
        clone.saveInitialSnapshot();
        return clone;
    }

    private static GeoCube shiftCube(final GeoCube source, final float x, final float y,
                                     final float z) {
        // Quads are rebuilt one by one; a null slot stays null in the copy.
        var quads = new GeoQuad[source.quads().length];
        for (int q = 0; q < source.quads().length; q++) {
            var sourceQuad = source.quads()[q];
            if (sourceQuad == null) continue;
            var vertices = new GeoVertex[sourceQuad.vertices().length];
            for (int v = 0; v < vertices.length; v++) {
                var sourceVertex = sourceQuad.vertices()[v];
                // Vertex positions are in sixteenths of the pivot unit, so the anchor is divided
                // by 16: with anchorY 24, a vertex at y 1.5 moves to 0.
                var position = new Vector3f(sourceVertex.position()).sub(x / 16, y / 16, z / 16);
                vertices[v] = new GeoVertex(position, sourceVertex.texU(), sourceVertex.texV());
            }
            // The normal is copied into a new vector; UVs, direction, rotation, size, inflate and
            // mirror carry over unchanged.
            quads[q] = new GeoQuad(vertices, new Vector3f(sourceQuad.normal()), sourceQuad.direction());
        }
        var pivot = source.pivot();
        // The cube pivot uses pivot units, so it is shifted by the undivided anchor.
        return new GeoCube(quads, new Vec3(pivot.f_82479_ - x, pivot.f_82480_ - y,
                pivot.f_82481_ - z), source.rotation(), source.size(),
                source.inflate(), source.mirror());
    }

    private static void animate(final GeoBone root, final float seconds,
                                final boolean nativeMajin) {
        // Segments 1 to 6 are looked up by name and missing ones are skipped, so shorter tails
        // still animate. FrostTailMotion gives degrees, which are turned into radians, and Z
        // rotation is zeroed every call.
        for (int segment = 1; segment <= 6; segment++) {
            GeoBone bone = find(root, "tail" + segment + (nativeMajin ? "m" : ""));
            if (bone == null) continue;
            var rotation = FrostTailMotion.rotation(segment, seconds);
            bone.setRotX((float) Math.toRadians(rotation.xDegrees()));
            bone.setRotY((float) Math.toRadians(rotation.yDegrees()));
            bone.setRotZ(0);
        }
    }

    /**
     * Depth-first search from the root; the first bone whose name matches wins, and null comes
     * back when none does.
     */
    private static GeoBone find(final GeoBone root, final String name) {
        if (name.equals(root.getName())) return root;
        for (var child : root.getChildBones()) {
            var found = find(child, name);
            if (found != null) return found;
        }
        return null;
    }

    private static ResourceLocation dmz(final String path) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", path);
    }
}
