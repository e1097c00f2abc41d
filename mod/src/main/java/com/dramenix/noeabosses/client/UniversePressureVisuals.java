/*
 * Turns pressure pulses received from the network into short-lived expanding rings drawn in the
 * world, plus a rate-limited boom sound. accept filters and deduplicates each pulse and queues a
 * Ring stamped with the local tick counter. The client tick handler advances that counter and
 * expires rings, and the render handler interpolates and draws each ring after particles. All
 * state is static and is reset by context() whenever the client level changes.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.NoeaClientConfig;
import com.dramenix.noeabosses.UniverseEffectsConfig;
import com.dramenix.noeabosses.UniversePressureNetwork;
import com.dramenix.noeabosses.UniversePressurePolicy;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class UniversePressureVisuals {

    static RenderType drawType() { return DrawType.RING; }

    private static final class DrawType extends RenderStateShard {
        private DrawType() { super("noea_pressure", () -> {}, () -> {}); }
        /**
         * A white texture means vertex colour and alpha alone give the ring its look.
         */
        static final RenderType RING = RenderType.m_173215_("noea_pressure", DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS, 32768, false, true, RenderType.CompositeState.m_110628_()
                .m_173292_(f_234323_)
                .m_173290_(new RenderStateShard.TextureStateShard(ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png"), false, false))
                .m_110685_(f_110139_).m_110661_(f_110110_).m_110671_(f_110152_).m_110677_(f_110154_)
                .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
    }

    private record Ring(UniversePressureNetwork.Pulse pulse, long start, int duration) {}
    private static final List<Ring> RINGS = new ArrayList<>();
    /**
     * Last accepted sequence per pulse source; insertion order decides which source is evicted
     * first.
     */
    private static final Map<UUID, Long> SEEN = new LinkedHashMap<>();
    private static ClientLevel world;
    private static long tick;
    /**
     * Starting at -100 makes the first pulse open a fresh sound window at once.
     */
    private static long soundTick = -100;
    private static int sounds;

    private static void context() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The level is compared by reference, so a dimension change or disconnect clears rings and
        // sequence history along with the tick counter.
        if (level != world) { world = level; tick = 0; soundTick = -100; RINGS.clear(); SEEN.clear(); }
    }

    private static boolean visible(UniversePressureNetwork.Pulse p) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Passes whether the pulse is above tier 0 and whether the local player sent it, so config
        // can hide own or low-tier pulses.
        return player != null && UniverseEffectsConfig.visible(p.tier() > 0, p.source().equals(player.m_20148_()));
    }

    public static void accept(UniversePressureNetwork.Pulse p) {
        context(); Minecraft mc = Minecraft.m_91087_();
        // Drop malformed, stale, distant or already-seen pulses.
        if (world == null || mc.f_91074_ == null || !world.m_46472_().m_135782_().toString().equals(p.dimension())
            || p.tier() < 0 || p.tier() > 2 || !Double.isFinite(p.origin().m_82556_())
            || !Double.isFinite(p.normal().m_82556_()) || p.normal().m_82556_() < .1 || !Float.isFinite(p.strength())
            || p.sequence() < 0 || Math.abs(world.m_46467_() - p.time()) > 80) return;
        // The distance check is squared, so pulses more than 96 blocks from the player are
        // ignored; a sequence must be strictly greater than the last one from that source, and an
        // unseen source defaults to -1, so sequence 0 passes.
        if (mc.f_91074_.m_20238_(p.origin()) > 96 * 96 || p.sequence() <= SEEN.getOrDefault(p.source(), -1L)) return;
        // Recorded before the visibility check, so hidden pulses still advance the source's
        // sequence.
        SEEN.put(p.source(), p.sequence());
        // Re-putting an existing key keeps its place, so this drops the source first seen longest
        // ago, not the least recently updated.
        if (SEEN.size() > 256) SEEN.remove(SEEN.keySet().iterator().next());
        if (!visible(p)) return;
        if (RINGS.size() >= 32) RINGS.remove(0);
        RINGS.add(new Ring(p, tick, p.tier() == 0 ? 12 : 16));
        // Allows at most 4 sounds per 10-tick window: counts 0 to 3 play, and a fifth pulse in the
        // window is silent.
        if (tick - soundTick >= 10) { soundTick = tick; sounds = 0; }
        if (sounds++ < 4 && UniverseEffectsConfig.BOOM_VOLUME.get() > 0) {
            // Tier 2 plays at 70% of the configured volume and lower tiers at 45%; lower pitch
            // marks higher tiers.
            float volume = (float) (UniverseEffectsConfig.BOOM_VOLUME.get() * (p.tier() == 2 ? .7 : .45));
            world.m_7785_(p.origin().f_82479_, p.origin().f_82480_, p.origin().f_82481_, SoundEvents.f_215771_, SoundSource.PLAYERS, volume, p.tier() == 2 ? .72F : p.tier() == 1 ? 1.05F : 1.3F, false);
        }
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Visibility is rechecked every tick so a config change removes rings already on screen.
        context(); tick++; RINGS.removeIf(r -> tick - r.start >= r.duration || !visible(r.pulse));
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        context(); if (world == null || RINGS.isEmpty()) return;
        Vec3 camera = e.getCamera().m_90583_(); PoseStack pose = e.getPoseStack();
        MultiBufferSource.BufferSource batch = Minecraft.m_91087_().m_91269_().m_110104_();
        VertexConsumer out = batch.m_6299_(DrawType.RING); float quality = (float) CombatAccentPolicy.density(NoeaClientConfig.CLOSE_COMBAT_EFFECT_DENSITY.get());
        // Translating by the negated camera position lets vertices be emitted in world
        // coordinates.
        pose.m_85836_(); pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        for (Ring r : RINGS) {
            // The distance here is squared and is also used below for fade and detail.
            var p = r.pulse; double distance = p.origin().m_82557_(camera); if (distance > 96 * 96) continue;
            double progress = (tick - r.start + e.getPartialTick()) / r.duration;
            // Radius starts at 22% of full size and eases out to 100% at progress 1; at progress
            // 0.5 it is .22 + .78 × 0.707 ≈ 77%.
            double radius = UniversePressurePolicy.radius(p.strength(), p.tier()) * (.22 + .78 * Math.sin(Math.min(1, progress) * Math.PI / 2));
            // Because distance is squared, rings fade only within 2 blocks of the camera: at 1
            // block the factor is 0.25.
            float alpha = (float) (UniversePressurePolicy.alpha(progress) * quality * Math.min(1, distance / 4));
            ring(out, pose, p.origin(), p.normal(), radius, .1 + .2 * p.strength(), alpha, distance > 48 * 48 ? 24 : UniversePressurePolicy.SEGMENTS);
            // Tier 2 adds an echo ring set 0.45 back along the normal, at 72% radius and 60%
            // alpha.
            if (p.tier() == 2) ring(out, pose, p.origin().m_82546_(p.normal().m_82490_(.45)), p.normal(), radius * .72, .075, alpha * .6F, 32);
        }
        pose.m_85849_(); batch.m_109912_(DrawType.RING);
    }

    private static void ring(VertexConsumer out, PoseStack p, Vec3 c, Vec3 n, double radius, double width, float alpha, int segments) {
        // The helper axis switches to X when the normal is nearly vertical, so the cross product
        // never collapses to zero.
        Vec3 axis = n.m_82541_(); Vec3 u = axis.m_82537_(Math.abs(axis.f_82480_) > .9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_(); Vec3 v = axis.m_82537_(u);
        for (int band = 0; band < 2; band++) for (int i = 0; i < segments; i++) {
            // Band 0 spans radius-width to radius and band 1 spans radius to radius+width, so the
            // two bands meet at the nominal radius.
            double a = i * Math.PI * 2 / segments, b = (i + 1) * Math.PI * 2 / segments, inner = radius - width + width * band, outer = inner + width;
            Vec3 first = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a))); Vec3 second = u.m_82490_(Math.cos(b)).m_82549_(v.m_82490_(Math.sin(b)));
            // Alpha is full where the bands meet and zero at both outer edges, giving a soft line
            // peaking at the radius.
            CosmicMesh.vertex(out,p,c.m_82549_(first.m_82490_(inner)),0xeaf8ff,band==0?0:alpha); CosmicMesh.vertex(out,p,c.m_82549_(first.m_82490_(outer)),0xeaf8ff,band==0?alpha:0); CosmicMesh.vertex(out,p,c.m_82549_(second.m_82490_(outer)),0xeaf8ff,band==0?alpha:0); CosmicMesh.vertex(out,p,c.m_82549_(second.m_82490_(inner)),0xeaf8ff,band==0?0:alpha);
        }
    }

    private UniversePressureVisuals() {}
}
