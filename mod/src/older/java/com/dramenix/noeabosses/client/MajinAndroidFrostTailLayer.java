/*
 * Grafts a tail taken from another race's geo model onto a player's body bone. For the body bone,
 * renderForBone decides whether a tail applies: Demigra forms always get one, otherwise the tail
 * must be shown and the character must be a non-Janemba native Majin or have the majin-android
 * look. It then gets a rig, animates it, tints it and renders it. tailRig copies the source tail
 * bone tree, re-based onto the player's body pivot, and caches the copy until the source model or
 * anchor changes. animate rewrites the copy's segment rotations each frame.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dramenix.noeabosses.DemigraForms;
import com.dramenix.noeabosses.FormTailSupport;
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

public final class MajinAndroidFrostTailLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    /**
     * A body pivot Y of 18.5 marks the slim body, whose anchor is pushed 0.5 along Z.
     */
    private static final float SLIM_BODY_PIVOT_Y = 18.5F;
    private static final float SLIM_BODY_INSET_Z = 0.5F;

    private static final ResourceLocation FROST_MODEL = dmz("geo/entity/races/frostdemon.geo.json");
    private static final ResourceLocation MAJIN_MODEL = dmz("geo/entity/races/majin_slim.geo.json");
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("noeabosses",
            "textures/entity/dodge_white_silhouette.png");

    /**
     * Cache key and value for tailRig. sourceModel starts null, so the first non-null model always
     * builds a rig.
     */
    private BakedGeoModel sourceModel;
    private GeoBone tailRig;
    private float cachedAnchorX = Float.NaN;
    private float cachedAnchorY = Float.NaN;
    private float cachedAnchorZ = Float.NaN;

    public MajinAndroidFrostTailLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    public void renderForBone(PoseStack poses, T player, GeoBone playerBone, RenderType renderType,
                              MultiBufferSource buffers, VertexConsumer ignored, float partialTick,
                              int light, int overlay) {
        // Only the body bone carries the tail; players for whom m_20145_ is true are skipped.
        if (!"body".equals(playerBone.getName()) || player.m_20145_()) return;

        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return;

        int demigraTier = DemigraForms.tier(stats.getCharacter());
        boolean demigra = demigraTier > 0;
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        // The Majin tail is not used when the form or group name contains "janemba".
        boolean nativeMajin = FormTailSupport.isNativeMajin(character)
                && !CustomFormVisualIdentity.form(character).contains("janemba")
                && !CustomFormVisualIdentity.group(character).contains("janemba");
        if (!demigra && (!stats.getStatus().isTailVisible()
                || (!nativeMajin && !CustomFormVisualIdentity.majinAndroid(character)))) return;

        GeoBone tail = tailRig(playerBone, nativeMajin);
        if (tail == null) return;
        // Ticks become seconds: tick 40 with partial 0.5 gives 2.025.
        animate(tail, (player.f_19797_ + partialTick) / 20.0F, nativeMajin);

        // The active form's body color, when present, goes to FormTailTint.resolve together with
        // the base body color.
        float[] formBodyColor = character.hasActiveForm() && character.getActiveFormData() != null
                ? character.getActiveFormData().getRgbBodyColor1()
                : null;
        int tint = FormTailTint.resolve(formBodyColor, character.getRgbBodyColor());
        // Tier 3 replaces any resolved color with a fixed dark tint.
        if (demigraTier == 3) tint = 0x29252E;

        // Unpacks the 0xRRGGBB tint; 0x29252E gives about 0.161, 0.145 and 0.180.
        float red = ((tint >>> 16) & 255) / 255.0F;
        float green = ((tint >>> 8) & 255) / 255.0F;
        float blue = (tint & 255) / 255.0F;
        // The white texture lets the vertex color alone decide the tail's color.
        RenderType type = RenderType.m_110458_(WHITE_TEXTURE);
        poses.m_85836_();
        // finally pops the pose even if rendering throws. It then requests the caller's
        // render-type buffer again, so that type is current when control returns.
        try {
            // The cloned pivots are stored relative to the body pivot, so drawing starts from it.
            RenderUtils.translateToPivotPoint(poses, playerBone);
            getRenderer().renderRecursively(poses, player, tail, type, buffers, buffers.m_6299_(type),
                    true, partialTick, light, OverlayTexture.f_118083_, red, green, blue, 1.0F);
        } finally {
            poses.m_85849_();
            if (renderType != null) buffers.m_6299_(renderType);
        }
    }

    private GeoBone tailRig(GeoBone targetBody, boolean nativeMajin) {
        // Native Majin use the slim Majin model's tail, all others the frost-demon tail.
        BakedGeoModel source = getGeoModel().getBakedModel(nativeMajin ? MAJIN_MODEL : FROST_MODEL);
        if (source == null) return null;

        float anchorX = targetBody.getPivotX();
        float anchorY = targetBody.getPivotY();
        float anchorZ = targetBody.getPivotZ();
        if (Math.abs(anchorY - SLIM_BODY_PIVOT_Y) < 1.0E-3F) anchorZ += SLIM_BODY_INSET_Z;

        // A hit needs the same model instance and anchors equal under Float.compare.
        if (source == sourceModel && Float.compare(anchorX, cachedAnchorX) == 0
                && Float.compare(anchorY, cachedAnchorY) == 0
                && Float.compare(anchorZ, cachedAnchorZ) == 0) return tailRig;
        sourceModel = source;

        GeoBone body = source.getBone("body").orElse(null);
        GeoBone frostTail = source.getBone(nativeMajin ? "tail1m" : "tail1").orElse(null);
        // The tail must hang directly off body. Otherwise null is cached, and with unchanged
        // inputs later calls keep returning null.
        if (body == null || frostTail == null || frostTail.getParent() != body) {
            tailRig = null;
            return null;
        }

        // A synthetic root at the origin whose only child is the copied tail.
        GeoBone root = new GeoBone(null, "noea_frost_tail_anchor", false, 0.0D, false, false);
        root.getChildBones().add(cloneTree(frostTail, root, anchorX, anchorY, anchorZ));
        root.saveInitialSnapshot();
        cachedAnchorX = anchorX;
        cachedAnchorY = anchorY;
        cachedAnchorZ = anchorZ;
        tailRig = root;
        return tailRig;
    }

    private static GeoBone cloneTree(GeoBone source, GeoBone parent, float anchorX, float anchorY, float anchorZ) {
        // Boolean.TRUE.equals turns a null flag into false.
        GeoBone clone = new GeoBone(parent, source.getName(), Boolean.TRUE.equals(source.getMirror()),
                source.getInflate(), Boolean.TRUE.equals(source.shouldNeverRender()),
                Boolean.TRUE.equals(source.getReset()));
        BoneSnapshot initial = source.getInitialSnapshot();
        // A source pivot Y of 12 with anchor 18.5 becomes -6.5, relative to the body pivot.
        clone.setPivotX(source.getPivotX() - anchorX);
        clone.setPivotY(source.getPivotY() - anchorY);
        clone.setPivotZ(source.getPivotZ() - anchorZ);
        // Rotation, offset and scale come from the initial snapshot, so the copy starts at rest
        // pose rather than mid-animation.
        clone.setRotX(initial.getRotX());
        clone.setRotY(initial.getRotY());
        clone.setRotZ(initial.getRotZ());
        clone.setPosX(initial.getOffsetX());
        clone.setPosY(initial.getOffsetY());
        clone.setPosZ(initial.getOffsetZ());
        clone.setScaleX(initial.getScaleX());
        clone.setScaleY(initial.getScaleY());
        clone.setScaleZ(initial.getScaleZ());

        for (GeoCube cube : source.getCubes()) {
            clone.getCubes().add(shiftCube(cube, anchorX, anchorY, anchorZ));
        }
        for (GeoBone child : source.getChildBones()) {
            clone.getChildBones().add(cloneTree(child, clone, anchorX, anchorY, anchorZ));
        }
        // Saved after the children are attached, so the copy's rest values are its snapshot.
        clone.saveInitialSnapshot();
        return clone;
    }

    /**
     * Vertex positions shift by the anchor divided by 16, while the cube pivot shifts by the raw
     * anchor: anchor Y 18.5 moves vertices by 1.15625 and the pivot by 18.5.
     */
    private static GeoCube shiftCube(GeoCube source, float x, float y, float z) {
        GeoQuad[] quads = new GeoQuad[source.quads().length];
        for (int q = 0; q < source.quads().length; q++) {
            GeoQuad quad = source.quads()[q];
            // Null quads stay null in the copy, keeping the array length and positions.
            if (quad == null) continue;
            GeoVertex[] vertices = new GeoVertex[quad.vertices().length];
            for (int v = 0; v < quad.vertices().length; v++) {
                GeoVertex vertex = quad.vertices()[v];
                // The position is copied before subtraction, so the source model's vertices are
                // left as they were.
                Vector3f position = new Vector3f(vertex.position()).sub(x / 16.0F, y / 16.0F, z / 16.0F);
                vertices[v] = new GeoVertex(position, vertex.texU(), vertex.texV());
            }
            quads[q] = new GeoQuad(vertices, new Vector3f(quad.normal()), quad.direction());
        }
        Vec3 pivot = source.pivot();
        return new GeoCube(quads, new Vec3(pivot.f_82479_ - x, pivot.f_82480_ - y, pivot.f_82481_ - z),
                source.rotation(), source.size(), source.inflate(), source.mirror());
    }

    private static void animate(GeoBone root, float seconds, boolean nativeMajin) {
        // Segments tail1 to tail6, suffixed "m" for Majin; absent ones are skipped and Z rotation
        // is zeroed.
        for (int segment = 1; segment <= 6; segment++) {
            GeoBone bone = find(root, "tail" + segment + (nativeMajin ? "m" : ""));
            if (bone == null) continue;
            FrostTailMotion.Rotation rotation = FrostTailMotion.rotation(segment, seconds);
            bone.setRotX((float) Math.toRadians(rotation.xDegrees()));
            bone.setRotY((float) Math.toRadians(rotation.yDegrees()));
            bone.setRotZ(0.0F);
        }
    }

    /**
     * Depth-first; the first bone with a matching name wins, and null means none was found.
     */
    private static GeoBone find(GeoBone root, String name) {
        if (name.equals(root.getName())) return root;
        for (GeoBone child : root.getChildBones()) {
            GeoBone found = find(child, name);
            if (found != null) return found;
        }
        return null;
    }

    private static ResourceLocation dmz(String path) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", path);
    }
}
