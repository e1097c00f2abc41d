/*
 * Keeps and draws trails and an entry cone for every entity the server reports as boosting, the
 * local player included. accept() takes the grant tags SonicFlightClient forwards, keyed by the
 * Source UUID and ordered by serial, and creates, updates or removes a Trail. The END-phase tick
 * handler ages out stale trails and samples each visible entity into a short point history, and
 * render() turns those points and the cone into translucent quads after particles. All state is
 * static and wiped whenever the client level changes.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.NoeaClientConfig;
import com.dramenix.noeabosses.UniverseEffectsConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class SonicFlightVisuals {
    /**
     * Trails by source UUID, at most 24; insertion order makes the first key the earliest-added
     * source, the one evicted.
     */
    private static final Map<UUID, Trail> TRAILS = new LinkedHashMap<>();
    /**
     * Highest serial per source, kept after its trail is removed so an older tag cannot revive it;
     * capped at 256.
     */
    private static final Map<UUID, Long> SEEN = new LinkedHashMap<>();
    private static ClientLevel world;
    /**
     * Ticks counted in the END phase since the last clear; Trail.updated and Trail.entered hold
     * values of it.
     */
    private static long tick;

    /**
     * id is the entity id the tag named, enabled and aura come from the Trail and Aura flags, and
     * points holds up to 12 samples, oldest first.
     */
    private static final class Trail {
        int id;
        int tier;
        long updated;
        long entered;
        boolean enabled;
        boolean aura;
        final ArrayDeque<Vec3> points = new ArrayDeque<>();
    }

    /**
     * Also captures the current level, so context() does nothing until the level changes again.
     */
    public static void clear() {
        TRAILS.clear();
        SEEN.clear();
        world = Minecraft.m_91087_().f_91073_;
        tick = 0;
    }

    /**
     * Only the trail goes; the local source's SEEN serial stays, so an older tag cannot bring it
     * back.
     */
    public static void removeLocal() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p != null) TRAILS.remove(p.m_20148_());
    }

    private static void context() {
        if (world != Minecraft.m_91087_().f_91073_) clear();
    }

    /**
     * True if any trail naming this entity id was refreshed within 20 ticks; the UUID key is not
     * compared.
     */
    public static boolean active(int id) {
        context();
        for (Trail t : TRAILS.values()) if (t.id == id && tick - t.updated <= 20L) return true;
        return false;
    }

    public static void accept(CompoundTag n) {
        context();
        if (world == null || !n.m_128403_("Source")) return;
        UUID id = n.m_128342_("Source");
        long serial = n.m_128454_("Serial");
        // A serial not above the last for this source is ignored; an unseen source compares
        // against -1.
        if (serial <= SEEN.getOrDefault(id, -1L)) return;
        // Re-putting a key keeps its place, so the source evicted below is the one recorded first,
        // not the least recently updated.
        SEEN.put(id, serial);
        // Evict the oldest source once the history is full
        if (SEEN.size() > 256) SEEN.remove(SEEN.keySet().iterator().next());
        int tier = n.m_128451_("Tier");
        // Tier 0 or any out-of-range value removes the trail, with the serial already recorded.
        if (tier < 1 || tier > 2) {
            TRAILS.remove(id);
            return;
        }
        Trail t = TRAILS.get(id);
        if (t == null) {
            if (TRAILS.size() >= 24) {
                TRAILS.remove(TRAILS.keySet().iterator().next());
            }
            t = new Trail();
            TRAILS.put(id, t);
        }
        // A tier change restarts the cone timer, backdated by Now minus Entered clamped to 0..20:
        // Now 105 with Entered 100 sets entered to tick - 5, so the cone starts 5 ticks into its
        // 8-tick run.
        if (t.tier != tier) {
            t.entered = tick - Math.max(0L, Math.min(20L,
                    n.m_128454_("Now") - n.m_128454_("Entered")));
        }
        t.id = n.m_128451_("Entity");
        t.tier = tier;
        t.updated = tick;
        t.enabled = n.m_128471_("Trail");
        t.aura = n.m_128471_("Aura");
    }

    /**
     * Needs the Trail flag and UniverseEffectsConfig's consent; the second argument says whether
     * the trail is the local player's.
     */
    private static boolean visible(UUID id, Trail t) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p != null && t.enabled
                && UniverseEffectsConfig.visible(true, id.equals(p.m_20148_()));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        context();
        tick++;
        if (world == null) return;
        // Drops trails unrefreshed for over 20 ticks, and those whose id now gives another UUID or
        // an entity with m_6084_() false; an id giving no entity keeps its trail until it goes
        // stale.
        TRAILS.entrySet().removeIf(entry -> {
            Trail t = entry.getValue();
            Entity entity = world.m_6815_(t.id);
            return tick - t.updated > 20L || entity != null && (
                    !entity.m_20148_().equals(entry.getKey()) || !entity.m_6084_());
        });
        for (var entry : TRAILS.entrySet()) {
            Trail t = entry.getValue();
            // Hidden trails lose their points, so the ribbon restarts fresh once visible.
            if (!visible(entry.getKey(), t)) {
                t.points.clear();
                continue;
            }
            Entity raw = world.m_6815_(t.id);
            // A missing or mismatched entity, or one with m_20145_() set, keeps its old points but
            // gets no new sample.
            if (!(raw instanceof LivingEntity entity) || !entity.m_20148_().equals(entry.getKey())
                    || entity.m_20145_()) {
                continue;
            }
            // m_20182_() raised by half of m_20206_(), the same anchor render() and cone() use.
            Vec3 position = entity.m_20182_().m_82520_(0, entity.m_20206_() * 0.5D, 0);
            Vec3 last = t.points.peekLast();
            // A large jump means a teleport, so the old trail is dropped
            if (last != null && last.m_82557_(position) > 81.0D) t.points.clear();
            // The newest point goes last and the deque keeps only its 12 newest.
            t.points.addLast(position);
            while (t.points.size() > 12) t.points.removeFirst();
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        context();
        if (world == null || TRAILS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        Vec3 camera = e.getCamera().m_90583_();
        PoseStack pose = e.getPoseStack();
        MultiBufferSource.BufferSource batch = mc.m_91269_().m_110104_();
        VertexConsumer out = batch.m_6299_(UniversePressureVisuals.drawType());
        // quality scales every alpha and, below 0.6, cuts cone segments from 20 to 12.
        float quality = (float) CombatAccentPolicy.density(
                NoeaClientConfig.CLOSE_COMBAT_EFFECT_DENSITY.get());
        // Shifting by the negated camera vector lets later vertices be given in the same space as
        // the camera; the push is popped after the loop.
        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        for (var entry : TRAILS.entrySet()) {
            Trail t = entry.getValue();
            if (!UniverseEffectsConfig.visible(true, entry.getKey().equals(mc.f_91074_.m_20148_()))) {
                continue;
            }
            Entity raw = world.m_6815_(t.id);
            // Skips missing or mismatched entities, those with m_20145_() set or m_20238_(camera)
            // above 9216.0, and the m_91288_() entity while m_92176_().m_90612_() holds.
            if (!(raw instanceof LivingEntity entity) || !entity.m_20148_().equals(entry.getKey())
                    || entity.m_20145_() || entity.m_20238_(camera) > 9216.0D
                    || entity == mc.m_91288_()
                    && mc.f_91066_.m_92176_().m_90612_()) {
                continue;
            }
            float[] rgb = FastFlightAuraEvents.auraColor(entity);
            // Packs the float channels as 0xRRGGBB: (1.0, 0.5, 0.0) gives 255, 127, 0, that is
            // 0xFF7F00.
            int color = ((int) (rgb[0] * 255) << 16) | ((int) (rgb[1] * 255) << 8)
                    | (int) (rgb[2] * 255);
            // Ticks since the cone timer started, with the partial tick added; the cone shows only
            // while this is under 8.
            double age = tick - t.entered + e.getPartialTick();
            // The cone depends on the Aura flag alone, so it can show with the Trail flag off.
            if (t.aura && age < 8.0D) {
                cone(out, pose, entity, t.tier, age, e.getPartialTick(), camera,
                        color, quality);
            }
            if (!t.enabled) continue;
            // A copy, so the interpolated point never enters the stored history.
            List<Vec3> points = new ArrayList<>(t.points);
            // Replace the last sampled point with the interpolated position
            if (!points.isEmpty()) points.remove(points.size() - 1);
            Vec3 current = entity.m_20318_(e.getPartialTick())
                    .m_82520_(0, entity.m_20206_() * 0.5D, 0);
            points.add(current);
            // Each neighbouring pair is a segment; pairs whose delta has m_82556_ below 1.0E-3 or
            // above 81.0 are skipped, the long case matching the cut in tick().
            for (int i = 1; i < points.size(); i++) {
                Vec3 a = points.get(i - 1);
                Vec3 b = points.get(i);
                Vec3 delta = b.m_82546_(a);
                if (delta.m_82556_() < 1.0E-3D || delta.m_82556_() > 81.0D) continue;
                // side comes from delta and the vector from a to the camera; a near-zero result
                // gives no direction and is skipped.
                Vec3 side = delta.m_82537_(camera.m_82546_(a));
                if (side.m_82556_() < 1.0E-8D) continue;
                // fade grows with i, so older segments are thinner and fainter: with 12 points,
                // the first has fade 1/12 and the newest 11/12.
                double fade = (double) i / points.size();
                // 0.22 of m_20205_() plus 0.08, capped at 0.65, times 1.4 at tier 2: an m_20205_()
                // of 0.6 gives 0.212, about 0.297 at tier 2, before fade.
                double width = Math.min(0.65D, entity.m_20205_() * 0.22D + 0.08D)
                        * (t.tier == 2 ? 1.4D : 1.0D) * fade;
                // Alpha follows fade squared and drops further for points whose m_82557_ to the
                // camera is under 4.0.
                float alpha = (float) (fade * fade * 0.3D * quality
                        * Math.min(1.0D, camera.m_82557_(b) / 4.0D));
                // Two ribbons per segment: the aura-coloured one and a core 0.15 as wide in
                // 0xEAF8FF.
                ribbon(out, pose, a, b, side.m_82541_().m_82490_(width), color, alpha);
                ribbon(out, pose, a, b, side.m_82541_().m_82490_(width * 0.15D),
                        0xEAF8FF, alpha);
            }
        }
        // Pops the pose and ends the shared buffer for the draw type.
        pose.m_85849_();
        batch.m_109912_(UniversePressureVisuals.drawType());
    }

    /**
     * Draws a cone around the m_20184_() direction that narrows and fades as age goes from 0 to 8.
     */
    private static void cone(VertexConsumer out, PoseStack pose, LivingEntity entity, int tier,
                            double age, float partial, Vec3 camera, int color, float quality) {
        Vec3 direction = entity.m_20184_();
        // An m_82556_ below 0.01 gives no usable direction, so nothing is drawn.
        if (direction.m_82556_() < 0.01D) return;
        direction = direction.m_82541_();
        // The reference switches from (0,1,0) to (1,0,0) when direction's y part exceeds 0.9 in
        // size, so it is never near-parallel to direction; axis and up then span the ring.
        Vec3 axis = direction.m_82537_(Math.abs(direction.f_82480_) > 0.9D
                ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D)).m_82541_();
        Vec3 up = direction.m_82537_(axis);
        Vec3 center = entity.m_20318_(partial).m_82520_(0, entity.m_20206_() * 0.5D, 0);
        // 0.85 of m_20205_() clamped to 0.45..2.5, times 1.2 at tier 2, then shrunk by up to 40%:
        // at age 4, progress 0.5, it is 0.8 of its start and alpha is 0.1 times quality before the
        // camera factor.
        double radius = Math.min(2.5D, Math.max(0.45D, entity.m_20205_() * 0.85D))
                * (tier == 2 ? 1.2D : 1.0D);
        double length = Math.min(4.0D, Math.max(1.4D, entity.m_20206_() * 1.1D));
        double progress = Math.max(0.0D, Math.min(1.0D, age / 8.0D));
        radius *= 1.0D - 0.4D * progress;
        float alpha = (float) (0.2D * (1.0D - progress) * quality
                * Math.min(1.0D, camera.m_82557_(center) / 9.0D));
        Vec3 nose = center.m_82549_(direction.m_82490_(length * 0.45D));
        // The back ring moves from 0.6 to 1.6 lengths behind center as progress goes from 0 to 1,
        // stretching the cone as it narrows.
        Vec3 back = center.m_82546_(direction.m_82490_(length * (0.6D + progress)));
        int segments = quality < 0.6F ? 12 : 20;
        // Each segment is a quad from a nose ring at 0.15 of radius and a fifth of alpha to the
        // full back ring.
        for (int i = 0; i < segments; i++) {
            double a = i * Math.PI * 2.0D / segments;
            double b = (i + 1) * Math.PI * 2.0D / segments;
            Vec3 sa = axis.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
            Vec3 sb = axis.m_82490_(Math.cos(b)).m_82549_(up.m_82490_(Math.sin(b)));
            CosmicMesh.vertex(out, pose, nose.m_82549_(sa.m_82490_(radius * 0.15D)), color, alpha * 0.2F);
            CosmicMesh.vertex(out, pose, nose.m_82549_(sb.m_82490_(radius * 0.15D)), color, alpha * 0.2F);
            CosmicMesh.vertex(out, pose, back.m_82549_(sb.m_82490_(radius)), color, alpha);
            CosmicMesh.vertex(out, pose, back.m_82549_(sa.m_82490_(radius)), color, alpha);
        }
    }

    /**
     * One quad from a to b widened by side each way, with the a end at 60% of alpha so the ribbon
     * brightens toward b.
     */
    private static void ribbon(VertexConsumer out, PoseStack p, Vec3 a, Vec3 b, Vec3 side,
                              int color, float alpha) {
        CosmicMesh.vertex(out, p, a.m_82546_(side), color, alpha * 0.6F);
        CosmicMesh.vertex(out, p, a.m_82549_(side), color, alpha * 0.6F);
        CosmicMesh.vertex(out, p, b.m_82549_(side), color, alpha);
        CosmicMesh.vertex(out, p, b.m_82546_(side), color, alpha);
    }

    private SonicFlightVisuals() {
    }
}
