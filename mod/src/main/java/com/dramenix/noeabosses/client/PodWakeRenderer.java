/*
 * Keeps a wake for each pod in the space dimension and draws it as glowing blue ribbons along its
 * recent path, plus a flame mesh at the pod. accept stores the latest packet sample for each pod
 * id. The end-of-tick handler advances a shared tick counter and moves each wake, either from the
 * live entity or by extrapolating its last sample. It then adds trail points and drops wakes that
 * have gone quiet and faded. render turns trail segments and flames into one additive batch of
 * quads. All three share WAKES, tick and level, and seeing a different level clears them.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.PodFlameShape;
import com.dramenix.noeabosses.PodWakePacket;
import com.dramenix.noeabosses.PodWakeTrail;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class PodWakeRenderer {
    /**
     * Insertion-ordered, so when the cap of 32 is reached the pod added earliest is the one
     * evicted.
     */
    private static final Map<UUID, Wake> WAKES = new LinkedHashMap<>();
    /**
     * Client ticks since the last reset; trail point ages, the updated tick and the moved tick are
     * all measured against it.
     */
    private static int tick;
    /**
     * Compared by identity only; a different level instance means every stored wake belongs to an
     * old world.
     */
    private static Object level;

    private static final class Wake {
        final PodWakeTrail trail = new PodWakeTrail();
        PodWakePacket.Sample sample;
        /**
         * Tick at which the latest sample arrived; staleness and extrapolation time are measured
         * from here.
         */
        int updated;
        /**
         * Last tick on which the trail gained a point while the pod counted as moving; render
         * fades the flame from this tick.
         */
        int moved;
        /**
         * Whether the pod's entity was found locally on the previous tick; a change of source
         * clears the trail.
         */
        boolean tracked;
        /**
         * Positions at the two latest ticks, blended by the partial tick in render.
         */
        Vec3 previous, current;
        Vec3 direction = Vec3.f_82478_;
        /**
         * Direction from the tick before, so render can blend it with the current one.
         */
        Vec3 previousDirection = Vec3.f_82478_;
    }

    public static void accept(PodWakePacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE) || mc.m_91104_()) return;
        // Packets and ticks both reset on a new level, so whichever sees it first clears the old
        // wakes.
        if (level != mc.f_91073_) {
            WAKES.clear();
            level = mc.f_91073_;
            tick = 0;
        }
        for (PodWakePacket.Sample s : packet.pods()) {
            // A sample with zero or negative width or height removes that pod's wake instead of
            // updating it.
            if (s.width() <= 0F || s.height() <= 0F) {
                WAKES.remove(s.id());
                continue;
            }
            // An id that is already stored never evicts; only a new id arriving at 32 wakes pushes
            // out the oldest.
            if (WAKES.size() >= 32 && !WAKES.containsKey(s.id())) WAKES.remove(WAKES.keySet().iterator().next());
            Wake w = WAKES.computeIfAbsent(s.id(), id -> new Wake());
            // A jump of more than 128 blocks (squared distance above 16384) drops the trail and
            // position, so no ribbon spans the jump; the next tick rebuilds the position from the
            // new sample.
            if (w.sample != null && w.sample.position().m_82557_(s.position()) > 128.0 * 128.0) {
                w.trail.clear();
                w.current = null;
            }
            w.sample = s;
            w.updated = tick;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.ClientTickEvent e) {
        // Runs once per client tick, at the end phase.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Missing level, a level change or leaving space clears everything and records the current
        // level, so a later packet does not reset again.
        if (mc.f_91073_ == null || level != mc.f_91073_ || !mc.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE)) {
            WAKES.clear();
            level = mc.f_91073_;
            tick = 0;
            return;
        }
        // Returning before the increment freezes every age while this check holds.
        if (mc.m_91104_()) return;
        tick++;
        WAKES.values().removeIf(w -> {
            if (tick - w.updated > 20) {
                // A stale wake stops sampling and lets its trail fade out.
                w.trail.prune(tick);
                // Example: last packet at tick 100, so the wake is stale from tick 121 and is
                // removed no earlier than tick 161, once its trail is empty.
                return w.trail.size() == 0 && tick - w.updated > 60;
            }
            Entity entity = mc.f_91073_.m_6815_(w.sample.entity());
            // The UUID check stops a different entity that now has the sampled entity key from
            // being treated as the pod.
            boolean tracked = entity != null && entity.m_20148_().equals(w.sample.id());
            // Switching between live and extrapolated positions clears the trail, so points from
            // the two sources are never joined.
            if (tracked != w.tracked) {
                w.trail.clear();
                w.current = null;
                w.tracked = tracked;
            }
            if (tracked) {
                // Both points are raised by half the entity's height so the wake leaves from its
                // middle.
                w.previous = new Vec3(entity.f_19854_, entity.f_19855_, entity.f_19856_).m_82520_(0, entity.m_20206_() * .5, 0);
                w.current = entity.m_20182_().m_82520_(0, entity.m_20206_() * .5, 0);
                // A tracked entity is sampled once per tick, and only while it is ridden.
                if (entity.m_20160_() && w.trail.sample(w.previous, w.current, tick)) w.moved = tick;
            } else {
                // Extrapolation is capped at 4 ticks of velocity; at 7 ticks since the packet the
                // target is position plus 4 × velocity.
                Vec3 target = w.sample.position().m_82549_(w.sample.velocity().m_82490_(Math.min(4, tick - w.updated)));
                // The first tick snaps straight to the target, so there is no blend from a missing
                // position.
                if (w.current == null) w.current = target;
                w.previous = w.current;
                // Each tick covers half the remaining gap to the target, smoothing packet jitter.
                w.current = w.current.m_165921_(target, .5);
                // Movement only counts while the last received packet is recent.
                if (w.trail.sample(w.previous, w.current, tick) && tick - w.updated < 12) w.moved = tick;
            }
            w.previousDirection = w.direction;
            // If the smoothed direction stays short (squared length under .5), it is smoothed
            // toward the sample velocity instead.
            w.direction = PodFlameShape.smoothDirection(w.direction, w.current.m_82546_(w.previous));
            if (w.direction.m_82556_() < .5) w.direction = PodFlameShape.smoothDirection(w.direction, w.sample.velocity());
            w.trail.prune(tick);
            // The same removal rule as the stale branch: an empty trail and more than 60 ticks
            // since the last packet.
            return w.trail.size() == 0 && tick - w.updated > 60;
        });
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderLevelStageEvent e) {
        boolean shaders = ShaderPackCompatibility.active();
        // With a shader pack active the wake draws after the level, otherwise after particles.
        if (e.getStage() != (shaders ? RenderLevelStageEvent.Stage.AFTER_LEVEL : RenderLevelStageEvent.Stage.AFTER_PARTICLES) || WAKES.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE)) return;
        PoseStack p = CelestialSkyPass.worldPose(e);
        // No world pose means nothing can be placed this frame.
        if (p == null) return;
        Vec3 camera = e.getCamera().m_90583_();
        Vector3f up = e.getCamera().m_253028_();
        Vec3 cameraUp = new Vec3(up.x(), up.y(), up.z());
        Tesselator t = Tesselator.m_85913_();
        BufferBuilder b = t.m_85915_();
        // The shader colour is saved and forced to white, and the finally block restores it.
        float[] color = RenderSystem.getShaderColor().clone();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        if (shaders) PodAuraBloom.begin();
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        // Additive blend: source colour weighted by its alpha, added to the destination.
        RenderSystem.blendFunc(770, 1);
        RenderSystem.disableCull();
        // Depth is tested but not written, so overlapping translucent quads all add their light.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(CelestialShaders::podAura);
        // Every wake goes into one quad batch that is drawn once after the loop.
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        try {
            for (Wake w : WAKES.values()) {
                PodWakeTrail.Point previous = null;
            for (PodWakeTrail.Point point : w.trail.points()) {
                if (previous != null) {
                    // Age of the segment's older point over 60 ticks: a point 30 ticks old gives
                    // 0.5, and 60 or more gives 0.
                    float life = Math.max(0, 1 - (tick + e.getPartialTick() - previous.tick()) / 60F);
                    // A faint broad blue ribbon around a bright narrow core,
                    // both fading with the age of the trail point.
                    ribbon(b, p, camera, cameraUp, previous.position(), point.position(), .48, .32F * life);
                    ribbon(b, p, camera, cameraUp, previous.position(), point.position(), .10, .95F * life);
                }
                previous = point;
            }

            // The trail covers the recent path; the live flame bridges the
            // last trail point to the pod's current position.
            float strength = Mth.m_14036_((20 - (tick + e.getPartialTick() - w.moved)) / 12F, 0, 1);
            if (strength <= 0 || w.current == null) continue;
            PodWakePacket.Sample s = w.sample;
                Entity entity = mc.f_91073_.m_6815_(s.entity());
                // A tracked entity gives an interpolated position at half its height; otherwise
                // the position is blended between the last two tick positions.
                Vec3 center = entity != null && entity.m_20148_().equals(s.id()) ? entity.m_20318_(e.getPartialTick()).m_82520_(0, entity.m_20206_() * .5, 0)
                        : w.previous.m_165921_(w.current, e.getPartialTick());
                // After the loop, previous holds the newest trail point.
                if (previous != null) {
                    ribbon(b, p, camera, cameraUp, previous.position(), center, .48, .32F * strength);
                    ribbon(b, p, camera, cameraUp, previous.position(), center, .10, .95F * strength);
                }
                Vec3 direction = w.previousDirection.m_165921_(w.direction, e.getPartialTick()).m_82541_();
                if (direction.m_82556_() < .5) direction = s.velocity().m_82541_();
                // Normalising a near-zero vector still leaves it short, so with no usable
                // direction the flame is skipped.
                if (direction.m_82556_() < .5) continue;
                // Radius is at least 1.7, otherwise 0.73 × the larger side: a 4 × 3 pod gives
                // 2.92.
                double radius = Math.max(1.7, Math.max(s.width(), s.height()) * .73);
                // Wider, dimmer outer sheath first, then the brighter core at base scale.
                flame(b, p, camera, center, direction, radius, 1.12F, .48F * strength, false, tick + e.getPartialTick());
                flame(b, p, camera, center, direction, radius, 1.00F, .83F * strength, true, tick + e.getPartialTick());
            }
            t.m_85914_();
        } finally {
            if (shaders) PodAuraBloom.finish();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        }
    }

    private static Vec3 project(Vec3 delta) {
        double d = delta.m_82553_();
        // The far limit is at least 72, or 15 times the client option value if that is larger.
        double far = Math.max(72, Minecraft.m_91087_().f_91066_.m_193772_() * 15.0);
        // Offsets shorter than .001 are returned as they are, avoiding division by a near-zero
        // length.
        return d < .001 ? delta : delta.m_82490_(DeepSpaceFarLandmarks.projectedDistance(d, far) / d);
    }

    private static void ribbon(BufferBuilder b, PoseStack p, Vec3 camera, Vec3 cameraUp, Vec3 start, Vec3 end, double width, float alpha) {
        Vec3 fromCamera = start.m_82546_(camera);
        Vec3 toCamera = end.m_82546_(camera);
        // A side vector this short means a degenerate segment, which draws nothing.
        Vec3 side = PodWakeTrail.side(fromCamera, toCamera, cameraUp);
        if (side.m_82556_() < .001) return;
        // Width grows with distance from the camera: 1× up to 220 blocks, 2× at 440 and at most 3×
        // from 660.
        double distant = Math.min(3.0, Math.max(1.0, fromCamera.m_82553_() / 220.0));
        side = side.m_82490_(width * distant);
        // The four corners go start+side, end+side, end−side, start−side, which traces one quad.
        vertex(b, p, project(fromCamera.m_82549_(side)), 0.48F, 0.85F, 1F, alpha);
        vertex(b, p, project(toCamera.m_82549_(side)), 0.48F, 0.85F, 1F, alpha);
        vertex(b, p, project(toCamera.m_82546_(side)), 0.48F, 0.85F, 1F, alpha);
        vertex(b, p, project(fromCamera.m_82546_(side)), 0.48F, 0.85F, 1F, alpha);
    }

    private static void flame(BufferBuilder b, PoseStack p, Vec3 camera, Vec3 center, Vec3 forward, double radius, float scale, float alpha, boolean core, float time) {
        // With a nearly vertical forward vector (|y| > .92), the x axis is used instead, so the
        // cross product does not collapse.
        Vec3 reference = Math.abs(forward.f_82480_) > .92 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 side = forward.m_82537_(reference).m_82541_(), up = side.m_82537_(forward).m_82541_();
        // Unit vector from the flame centre toward the camera, used for rim and silhouette
        // shading.
        Vec3 eye = camera.m_82546_(center).m_82541_();
        // Six rings of 32 segments, each a quad joining ring to ring+1 and index to index+1: 192
        // quads, 768 vertices.
        for (int ring = 0; ring < 6; ring++)
            for (int i = 0; i < 32; i++) {
                flameVertex(b, p, camera, center, forward, side, up, eye, radius, scale, alpha, core, ring, i, time);
                flameVertex(b, p, camera, center, forward, side, up, eye, radius, scale, alpha, core, ring, i + 1, time);
                flameVertex(b, p, camera, center, forward, side, up, eye, radius, scale, alpha, core, ring + 1, i + 1, time);
                flameVertex(b, p, camera, center, forward, side, up, eye, radius, scale, alpha, core, ring + 1, i, time);
            }
    }

    private static void flameVertex(BufferBuilder b, PoseStack p, Vec3 camera, Vec3 center, Vec3 forward,
                                    Vec3 side, Vec3 up, Vec3 eye, double radius, float scale, float alpha,
                                    boolean core, int ring, int index, float time) {
        PodFlameShape.Point v = PodFlameShape.point(ring, index, time);
        Vec3 local = v.position();
        Vec3 radial = side.m_82490_(v.radial().f_82479_).m_82549_(up.m_82490_(v.radial().f_82480_));
        // The scale only widens the cross-section; the length follows the radius alone.
        Vec3 offset = side.m_82490_(local.f_82479_ * radius * scale)
                .m_82549_(up.m_82490_(local.f_82480_ * radius * scale))
                .m_82549_(forward.m_82490_(local.f_82481_ * radius));
        // Rim is 1 where the surface is edge-on to the camera (dot 0) and 0 where it faces the
        // camera directly.
        float rim = (float) Math.pow(1 - Math.abs(radial.m_82526_(eye)), 1.4);
        // Inner rings fade where their surface faces the camera.
        float silhouette = (float) Math.pow(Math.max(0, 1 - Math.abs(radial.m_82526_(eye)) * 1.65), 2.0);
        // Ring 0 is invisible, rings 1 and 2 show only their silhouette, and outer rings keep a
        // 0.25 base plus rim glow.
        float opacity = ring == 0 ? 0 : ring < 3 ? 0.85F * silhouette : .25F + .6F * rim;
        // Core vertices are a pale blue-white; the sheath is a deeper blue.
        vertex(b, p, project(center.m_82549_(offset).m_82546_(camera)), core ? .83F : .12F, core ? .97F : .70F, 1F,
                alpha * opacity * v.fade());
    }

    private static void vertex(BufferBuilder b, PoseStack p, Vec3 v, float r, float g, float blue, float a) {
        // The position is transformed by the pose's current matrix, and the vertex is closed after
        // its colour.
        b.m_252986_(p.m_85850_().m_252922_(), (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
                .m_85950_(r, g, blue, a).m_5752_();
    }

    private PodWakeRenderer() {}
}
