/*
 * Draws screen-space lens flares for stars in the deep-space dimension after the level has
 * rendered. render first turns the frame's landmark bodies into angular discs. It then projects
 * each star's direction to normalized screen coordinates and weighs it with SpaceOptics.flare
 * against how much other discs cover it. Stars hidden by blocks or entities are dropped through
 * terrainOccludes, and at most six flares are kept. These are drawn as additive glow ellipses by
 * glow under a temporary orthographic projection, and the changed render state is restored in a
 * finally block.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CelestialDetailPolicy;
import com.dramenix.noeabosses.CelestialLightModel;
import com.dramenix.noeabosses.DeepSpaceLandmarksPacket;
import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.GalaxyNavigationService;
import com.dramenix.noeabosses.NoeaClientConfig;
import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class SpaceLensFlares {
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Flares need shader pack compatibility to be active, a loaded level and player, the space
        // dimension, and dead-space hiding to be off.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !ShaderPackCompatibility.active() ||
                mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE) ||
                DeadSpaceVisibility.hidden()) return;
        // Without a loaded client config the strength defaults to 0.65; a value of zero or less
        // turns flares off.
        double strength = NoeaClientConfig.SPEC.isLoaded() ?
                NoeaClientConfig.SPACE_FLARES.get() : 0.65D;
        if (strength <= 0.0D) return;
        PoseStack pose = CelestialSkyPass.worldPose(event);
        if (pose == null) return;

        Vec3 camera = event.getCamera().m_90583_();
        List<CelestialLightModel.Disc> discs = new ArrayList<>();
        Map<Long, DeepSpaceLandmarksPacket.Entry> stars = new HashMap<>();
        double nearest = DeepSpaceFarLandmarks.nearestStarDistance(camera);
        for (DeepSpaceLandmarksPacket.Entry entry : DeepSpaceFarLandmarks.frameBodies()) {
            // Only type 0 entries take part, and bodies owned by the destruction client are left
            // out.
            if (entry.type() != 0 ||
                    CelestialDestructionClient.owns(entry.id())) continue;
            double radius = GalaxyNavigationService.radius(entry);
            // The aim point is raised above the stored position by the body's radius, capped at 48
            // blocks.
            Vec3 delta = new Vec3(entry.x(), entry.y() + Math.min(48.0D, radius),
                    entry.z()).m_82546_(camera);
            double range = delta.m_82553_();
            // A camera at or inside the body's radius has no usable viewing angle, so the body is
            // skipped.
            if (range <= radius) continue;
            boolean star = entry.bodyKind() == DeepSpacePlanetEntity.STAR;
            double pixels = CelestialDetailPolicy.pixels(radius, range,
                    mc.m_91268_().m_85442_(), mc.f_91066_.m_231837_().m_231551_());
            double scale = star ?
                    CelestialDetailPolicy.starScale(range, nearest, pixels) :
                    CelestialDetailPolicy.distanceScale(range, pixels);
            discs.add(new CelestialLightModel.Disc(entry.id(), delta.m_82541_(), range,
                    Math.asin(Math.min(0.99D, radius * scale / range)), star));
            if (star) stars.put(entry.id(), entry);
        }

        record Flare(float x, float y, float amount, int color) {}
        List<Flare> visible = new ArrayList<>();
        // The largest apparent stars come first, so when the six-flare cap is reached the biggest
        // qualifying stars are the ones kept.
        for (CelestialLightModel.Disc sun : discs.stream()
                .filter(CelestialLightModel.Disc::star)
                .sorted(Comparator.comparingDouble(CelestialLightModel.Disc::angularRadius).reversed())
                .toList()) {
            // A w of zero makes this a pure direction, so the pose's translation is ignored and
            // the star behaves as if infinitely far away.
            Vector4f point = new Vector4f((float) sun.direction().f_82479_, (float) sun.direction().f_82480_,
                    (float) sun.direction().f_82481_, 0.0F);
            point.mul(pose.m_85850_().m_252922_()).mul(event.getProjectionMatrix());
            // A w of zero or less means the star lies behind the camera.
            if (point.w <= 0.0F) continue;
            double x = point.x / point.w;
            double y = point.y / point.w;
            // The 1.15 limit lets stars just off screen still add a fading flare;
            // SpaceOptics.flare falls to zero at the same limit.
            if (Math.max(Math.abs(x), Math.abs(y)) > 1.15D) continue;
            float amount = SpaceOptics.flare(x, y, CelestialLightModel.covered(sun, discs),
                    sun.angularRadius());
            if (amount <= 0.001) continue;
            if (terrainOccludes(mc, camera, sun.direction(), sun.distance())) continue;
            // Every disc in this loop is a star, and every star was added to stars, so this lookup
            // finds its entry.
            int color = CelestialVisual.starColor(stars.get(sun.id()).palette());
            visible.add(new Flare((float) x, (float) y,
                    amount * (float) strength * DeadSpaceVisibility.opacity(), color));
            if (visible.size() == 6) break;
        }
        if (visible.isEmpty()) return;

        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        // Projection, vertex sorting, model-view and shader color are saved here so the finally
        // block can restore them for later rendering.
        float[] color = RenderSystem.getShaderColor().clone();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        // The ortho x range runs from minus to plus the aspect ratio so the glows stay round;
        // flare x is multiplied by aspect in the loop to match.
        float aspect = (float) mc.m_91268_().m_85441_() / mc.m_91268_().m_85442_();
        try {
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(-aspect, aspect, -1.0F, 1.0F,
                    -10.0F, 10.0F), VertexSorting.f_276633_);
            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            // Additive blending: source alpha, one
            RenderSystem.blendFunc(770, 1);
            Tesselator tess = Tesselator.m_85913_();
            BufferBuilder out = tess.m_85915_();
            out.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            for (Flare f : visible) {
                // Each flare is built from a wide tinted halo, a warm core, a thin horizontal
                // streak and a faint vertical streak. It also gets two ghosts mirrored through the
                // screen centre at 0.32 and 0.72 of the flare's distance from it.
                float x = f.x * aspect, y = f.y, a = f.amount;
                glow(out, x, y, 0.42F, 0.42F, f.color, a * 0.20F);
                glow(out, x, y, 0.21F, 0.21F, 0xFFF4D1, a * 0.24F);
                glow(out, x, y, 0.30F, 0.006F, f.color, a * 0.60F);
                glow(out, x, y, 0.006F, 0.13F, 0xDCEFFF, a * 0.13F);
                glow(out, -x * 0.32F, -y * 0.32F, 0.025F, 0.025F, 0x96CFFF, a * 0.20F);
                glow(out, -x * 0.72F, -y * 0.72F, 0.060F, 0.060F, f.color, a * 0.12F);
            }
            tess.m_85914_();
        } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setProjectionMatrix(projection, sorting);
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Casts a ray from the camera toward the star, ending at the star's distance or at the render
     * distance times 16 blocks, whichever is shorter. Any block collider hit counts as occlusion,
     * while fluids are ignored. After that, any entity crossed by the segment occludes, except the
     * player, planet entities, and an entity whose box contains the camera, which would otherwise
     * block every star.
     */
    private static boolean terrainOccludes(Minecraft mc, Vec3 start, Vec3 direction, double distance) {
        Vec3 end = start.m_82549_(direction.m_82490_(Math.min(distance,
                mc.f_91066_.m_193772_() * 16.0D)));
        if (mc.f_91073_.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mc.f_91074_)).m_6662_() != HitResult.Type.MISS) {
            return true;
        }
        for (Entity entity : mc.f_91073_.m_6249_(mc.f_91074_,
                new AABB(start, end).m_82400_(0.25D),
                target -> !(target instanceof DeepSpacePlanetEntity))) {
            if (!entity.m_20191_().m_82390_(start) &&
                    entity.m_20191_().m_82371_(start, end).isPresent()) return true;
        }
        return false;
    }

    /**
     * Fills an ellipse with 32 triangles fanned from its centre; each spans pi/16, so together
     * they close the full circle. Centre vertices carry the given alpha and rim vertices carry
     * zero, so the glow fades toward the edge. rx and ry are half-widths, so 0.30 by 0.006 makes a
     * horizontal streak. tint is 0xRRGGBB: 0xFFF4D1 gives red 1.0, green about 0.96 and blue about
     * 0.82.
     */
    private static void glow(BufferBuilder out, float x, float y, float rx, float ry,
                             int tint, float alpha) {
        float r = ((tint >> 16) & 255) / 255.0F, g = ((tint >> 8) & 255) / 255.0F,
                b = (tint & 255) / 255.0F;
        for (int i = 0; i < 32; i++) {
            double a = i * Math.PI / 16.0D, c = (i + 1) * Math.PI / 16.0D;
            out.m_5483_(x, y, 0).m_85950_(r, g, b, alpha).m_5752_();
            out.m_5483_(x + Math.cos(a) * rx, y + Math.sin(a) * ry, 0)
                    .m_85950_(r, g, b, 0F).m_5752_();
            out.m_5483_(x + Math.cos(c) * rx, y + Math.sin(c) * ry, 0)
                    .m_85950_(r, g, b, 0F).m_5752_();
        }
    }

    private SpaceLensFlares() {}
}
