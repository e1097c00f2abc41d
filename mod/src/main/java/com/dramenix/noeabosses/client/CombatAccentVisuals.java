/*
 * Draws short-lived combat accents on the client: ring pulses at hit points and per-entity dash
 * trails, either as ribbons or as contracting rings. impact() and dashState() are called from
 * outside to record effects. tick() runs once per client tick to age pulses, prune trails and
 * sample entity positions. render() draws everything after particles through a single buffer. All
 * of them share static state keyed to the current client level and a local tick counter, and each
 * calls context() first so a level change wipes that state before it is used.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.NoeaClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class CombatAccentVisuals {
    /**
     * Snapshot of one pulse; start is the tick counter at creation and duration is 18 ticks for
     * finishers or 10 otherwise, and axis is already normalised.
     */
    private record Pulse(Vec3 centre, Vec3 axis, int color, int start, int duration, boolean finisher, int tier) {}

    /**
     * Per-entity dash state; updated is the last tick dashState refreshed it, start is the tick
     * the current mode began, and color is replaced by the entity's aura colour on each sampled
     * tick.
     */
    private static final class Trail {
        int mode;
        int updated;
        int start;
        int color = 0xA8E8FF;
        /**
         * Sampled mid-body positions, oldest first, capped at 14 by tick().
         */
        final Deque<Vec3> points = new ArrayDeque<>();

        Trail(int mode) {
            this.mode = mode;
            // Reads the shared tick counter, so a new trail counts as both started and refreshed
            // on the current tick.
            this.updated = this.start = tick;
        }
    }

    private static final List<Pulse> PULSES = new ArrayList<>();
    /**
     * Insertion order matters here: dashState evicts the first key from the iterator, which is the
     * oldest inserted trail.
     */
    private static final Map<Integer, Trail> TRAILS = new LinkedHashMap<>();
    private static ClientLevel world;
    /**
     * Advances only while a level exists and effects are visible, and goes back to 0 whenever the
     * level changes.
     */
    private static int tick;

    /**
     * Effects count as hidden when the toggle is off or when the configured density maps to zero.
     */
    private static boolean visible() {
        return NoeaClientConfig.CLOSE_COMBAT_EFFECTS_VISIBLE.get()
                && CombatAccentPolicy.density(NoeaClientConfig.CLOSE_COMBAT_EFFECT_DENSITY.get()) > 0.0D;
    }

    /**
     * Compares the level by identity; switching to another level or to none clears all effects
     * before the new level is stored.
     */
    private static void context() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != world) {
            reset();
            world = level;
        }
    }

    /**
     * Also nulls world, so the next context() call adopts whatever level is current.
     */
    public static void reset() {
        PULSES.clear();
        TRAILS.clear();
        world = null;
        tick = 0;
    }

    /**
     * The ring is centred halfway between the two eye positions and faces along the line from
     * first to second, tinted with first's aura colour.
     */
    public static void impact(LivingEntity first, LivingEntity second, boolean finisher, int tier) {
        context();
        if (world == null || !visible()) return;
        Vec3 axis = second.getEyePosition().subtract(first.getEyePosition());
        pulse(first.getEyePosition().add(second.getEyePosition()).scale(0.5D), axis, color(first), finisher, tier);
    }

    /**
     * Packs the aura's float channels into 0xRRGGBB by truncation, e.g. {1.0, 0.5, 0.0} gives
     * 255<<16 | 127<<8 | 0 = 0xFF7F00.
     */
    private static int color(LivingEntity entity) {
        float[] components = FastFlightAuraEvents.auraColor(entity);
        return ((int) (components[0] * 255.0F) << 16)
                | ((int) (components[1] * 255.0F) << 8)
                | (int) (components[2] * 255.0F);
    }

    private static void pulse(Vec3 centre, Vec3 axis, int color, boolean finisher, int tier) {
        // At the cap the oldest pulse, index 0, is dropped to make room.
        if (PULSES.size() >= CombatAccentPolicy.MAX_PULSES) PULSES.remove(0);
        // A near-zero axis (two entities at the same eye point) falls back to straight up instead
        // of normalising a zero vector.
        PULSES.add(new Pulse(centre, axis.lengthSqr() < 0.000001D ? new Vec3(0.0D, 1.0D, 0.0D) : axis.normalize(),
                color, tick, finisher ? 18 : 10, finisher, tier));
    }

    /**
     * Called repeatedly while a dash is active; each call refreshes the trail, and a call
     * reporting it inactive or disabled removes the trail at once.
     */
    public static void dashState(int id, boolean active, int mode, boolean enabled) {
        context();
        if (world == null) return;
        // mode 0 means no dash effect
        if (!active || !enabled || mode == 0 || !visible()) {
            TRAILS.remove(id);
            return;
        }
        Trail trail = TRAILS.get(id);
        if (trail == null) {
            // Caps tracked trails at 32 by dropping the oldest inserted one.
            if (TRAILS.size() >= 32) TRAILS.remove(TRAILS.keySet().iterator().next());
            trail = new Trail(mode);
            TRAILS.put(id, trail);
        }
        // A mode switch restarts the trail's clock so the mode 2 contraction in render() plays
        // from the start again.
        if (trail.mode != mode) {
            trail.mode = mode;
            trail.start = tick;
        }
        trail.updated = tick;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled so the counter advances once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        context();
        if (world == null) return;
        // While hidden, effects are discarded and the counter does not advance.
        if (!visible()) {
            PULSES.clear();
            TRAILS.clear();
            return;
        }
        tick++;
        // A pulse dies once its age reaches its duration, e.g. a normal pulse started at tick 5 is
        // removed at tick 15.
        PULSES.removeIf(pulse -> tick - pulse.start >= pulse.duration);
        // Trails not refreshed by dashState for more than 20 ticks are dropped.
        TRAILS.entrySet().removeIf(entry -> tick - entry.getValue().updated > 20);
        for (Map.Entry<Integer, Trail> entry : TRAILS.entrySet()) {
            // Missing or dead entities keep their trail but get no new samples, so it times out
            // through the rule above.
            if (!(world.getEntity(entry.getKey()) instanceof LivingEntity entity) || !entity.isAlive()) continue;
            Trail trail = entry.getValue();
            trail.color = color(entity);
            Vec3 position = entity.position().add(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
            Vec3 last = trail.points.peekLast();
            // A jump of more than 64 blocks (4096 = 64²), such as a teleport, discards the old
            // points instead of linking across the gap.
            if (last != null && last.distanceToSqr(position) > 4096.0D) trail.points.clear();
            // New points are added only after moving more than about 0.063 blocks (√0.004), so a
            // standing entity does not fill the buffer.
            if (last == null || last.distanceToSqr(position) > 0.004D) {
                // mode 1 starts a fresh trail with a small pulse
                if (trail.points.isEmpty() && trail.mode == 1) {
                    pulse(position, entity.getLookAngle(), trail.color, false, 1);
                }
                trail.points.addLast(position);
                while (trail.points.size() > 14) trail.points.removeFirst();
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The stage test comes first so context() and the config are not touched for every other
        // render stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !visible()) return;
        context();
        if (world == null || PULSES.isEmpty() && TRAILS.isEmpty()) return;

        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource batch = Minecraft.getInstance().renderBuffers().bufferSource();
        // All rings and ribbons go into this one buffer, which is flushed after the pose is
        // popped.
        VertexConsumer out = batch.getBuffer(BlackHoleRenderType.PLASMA);
        float density = (float) CombatAccentPolicy.density(NoeaClientConfig.CLOSE_COMBAT_EFFECT_DENSITY.get());

        pose.pushPose();
        // Shifting by the negative camera position lets world coordinates be emitted directly as
        // vertices.
        pose.translate(-camera.x, -camera.y, -camera.z);
        for (Pulse pulse : PULSES) {
            // Pulses farther than 200 blocks (40000 = 200²) from the camera are skipped.
            if (pulse.centre.distanceToSqr(camera) > 40_000.0D) continue;
            // Partial tick smooths the animation, e.g. 3 whole ticks plus 0.5 partial on a 10-tick
            // pulse gives progress 0.35.
            double progress = (tick - pulse.start + event.getPartialTick()) / pulse.duration;
            float strength = (float) CombatAccentPolicy.envelope(progress) * density;
            double radius = CombatAccentPolicy.radius(progress, pulse.finisher, pulse.tier);
            ring(out, pose, pulse.centre, pulse.axis, radius, 0.12D, pulse.color, strength * 0.55F);
            if (pulse.finisher) {
                // Finishers add a thinner pale inner ring at 72% of the outer radius.
                ring(out, pose, pulse.centre, pulse.axis, radius * 0.72D, 0.055D, 0xE7F6FF, strength * 0.35F);
            }
        }

        for (Map.Entry<Integer, Trail> entry : TRAILS.entrySet()) {
            // The local player's own trail is skipped in first person.
            if (!(world.getEntity(entry.getKey()) instanceof LivingEntity entity) || !entity.isAlive()
                    || entity.distanceToSqr(camera) > 40_000.0D
                    || entity == Minecraft.getInstance().player
                    && Minecraft.getInstance().options.getCameraType().isFirstPerson()) continue;
            Trail trail = entry.getValue();
            // Interpolated position so the accent tracks smooth entity movement between ticks.
            Vec3 centre = entity.getPosition(event.getPartialTick()).add(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
            // mode 2 draws contracting rings around the entity instead of a ribbon trail
            if (trail.mode == 2) {
                // Progress reaches 1 after 16 ticks, shrinking the radii from 0.90 to 0.35 and
                // from 1.10 to 0.55, after which the rings hold that size.
                double progress = Math.min(1.0D, (tick - trail.start + event.getPartialTick()) / 16.0D);
                ring(out, pose, centre, entity.getLookAngle(), 0.90D - 0.55D * progress, 0.10D,
                        trail.color, 0.35F * density);
                ring(out, pose, centre, entity.getLookAngle(), 1.10D - 0.55D * progress, 0.025D,
                        0xD9F5FF, 0.18F * density);
                continue;
            }
            List<Vec3> points = new ArrayList<>(trail.points);
            // The newest sampled point is replaced by the interpolated centre so the ribbon ends
            // exactly on the entity; with no samples the list is just the centre and no segment is
            // drawn.
            if (!points.isEmpty()) points.remove(points.size() - 1);
            points.add(centre);
            for (int i = 1; i < points.size(); i++) {
                Vec3 a = points.get(i - 1);
                Vec3 b = points.get(i);
                Vec3 direction = b.subtract(a);
                // Degenerate segments and those over 64 blocks long are not drawn.
                if (direction.lengthSqr() < 0.000001D || direction.lengthSqr() > 4096.0D) continue;
                // Crossing the segment with the camera ray gives a width vector facing the viewer;
                // when they are parallel the result is near zero and the segment is skipped.
                Vec3 side = direction.cross(camera.subtract(a));
                if (side.lengthSqr() < 1.0E-8D) continue;
                side = side.normalize();
                // Age rises from tail to head, e.g. with 14 points it runs from 1/14 to 13/14, so
                // width grows linearly and opacity with its square.
                double age = i / (double) points.size();
                // A wide tinted band, then a narrow pale core drawn over it.
                ribbon(out, pose, a, b, side.scale(0.26D * age), trail.color, (float) (age * age * 0.32D * density));
                ribbon(out, pose, a, b, side.scale(0.045D * age), 0xE8FAFF, (float) (age * age * 0.45D * density));
            }
        }
        pose.popPose();
        batch.endBatch(BlackHoleRenderType.PLASMA);
    }

    /**
     * Emits one quad spanning a to b with half-width given by side.
     */
    private static void ribbon(VertexConsumer out, PoseStack pose, Vec3 a, Vec3 b, Vec3 side, int color, float strength) {
        CosmicMesh.lightVertex(out, pose, a.add(side), color, strength);
        CosmicMesh.lightVertex(out, pose, a.subtract(side), color, strength);
        CosmicMesh.lightVertex(out, pose, b.subtract(side), color, strength);
        CosmicMesh.lightVertex(out, pose, b.add(side), color, strength);
    }

    /**
     * Draws a flat annulus of 48 quads whose inner edge has zero strength, so each ring fades
     * inward over width from its outer radius.
     */
    private static void ring(VertexConsumer out, PoseStack pose, Vec3 c, Vec3 direction, double radius,
                             double width, int color, float strength) {
        Vec3 axis = direction.lengthSqr() < 0.000001D ? new Vec3(0.0D, 1.0D, 0.0D) : direction.normalize();
        // The reference vector switches to X when the axis is nearly vertical, since crossing with
        // a near-parallel Y would give a near-zero vector.
        Vec3 u = axis.cross(Math.abs(axis.y) > 0.9D ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(0.0D, 1.0D, 0.0D)).normalize();
        Vec3 v = axis.cross(u);
        int segments = 48;

        for (int i = 0; i < segments; i++) {
            double a = Math.PI * 2.0D * i / segments;
            double b = Math.PI * 2.0D * (i + 1) / segments;
            Vec3 r1 = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            Vec3 r2 = u.scale(Math.cos(b)).add(v.scale(Math.sin(b)));
            CosmicMesh.lightVertex(out, pose, c.add(r1.scale(radius - width)), color, 0.0F);
            CosmicMesh.lightVertex(out, pose, c.add(r1.scale(radius)), color, strength);
            CosmicMesh.lightVertex(out, pose, c.add(r2.scale(radius)), color, strength);
            CosmicMesh.lightVertex(out, pose, c.add(r2.scale(radius - width)), color, 0.0F);
        }
    }

    private CombatAccentVisuals() {}
}
