/*
 * Keeps at most 16 erasure effects, one per target entity id, built from HakaiGrabPacket messages,
 * and draws them on the client. accept checks each packet against the current level, drops stale
 * sequences or phases, and records or removes an Effect while calling ClientGrabState.hakai. tick
 * expires entries. buffers and hidden let entity rendering dissolve or hide the target. render
 * draws a glow and shards for each effect after entities, and overlay shows a banner and tint to
 * the holder or target. Every reader compares the shared world field with the current level, so
 * entries from an earlier level are never used.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.ErasureCompletion;
import com.dramenix.noeabosses.HakaiGrabPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class HakaiGrabVisual {
    /**
     * Keyed by target entity id and holding only the newest packet for that target, ordered by
     * sequence and then by phase.
     */
    private static final Map<Integer, Effect> EFFECTS = new HashMap<>();
    /**
     * The level that EFFECTS belongs to. It is compared only by identity.
     */
    private static Object world;

    private HakaiGrabVisual() {}

    public static void accept(HakaiGrabPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A duration of at least 10 keeps the later divisions by duration away from zero. Summing
        // x, y and z makes a NaN or infinite value in any one of them fail the single finiteness
        // test.
        if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().m_135782_().equals(packet.dimension())
                || packet.phase() < 0 || packet.phase() > 2
                || packet.duration() < 10 || packet.duration() > 200
                || !Double.isFinite(packet.x() + packet.y() + packet.z())) return;
        // A level change drops every entry recorded for the old level before this packet is
        // stored.
        if (world != minecraft.f_91073_) {
            EFFECTS.clear();
            world = minecraft.f_91073_;
        }
        // Ignore packets older than the effect already shown for this target
        Effect old = EFFECTS.get(packet.target());
        // For example, if the stored packet has sequence 5 and phase 0, then sequence 5 phase 1
        // passes, while sequence 5 phase 0 and any sequence 4 are dropped.
        if (old != null && (old.packet.sequence() > packet.sequence()
                || old.packet.sequence() == packet.sequence() && old.packet.phase() >= packet.phase())) return;
        // Phases 1 and 2 call ClientGrabState.hakai with false before anything else.
        if (packet.phase() != 0) ClientGrabState.hakai(packet.holder(), packet.target(), false);
        // Phase 2 only removes the entry, so nothing is drawn for it.
        if (packet.phase() == 2) {
            EFFECTS.remove(packet.target());
            return;
        }
        // New targets are refused once 16 are tracked, but an existing target's entry can still be
        // replaced.
        if (EFFECTS.size() >= 16 && !EFFECTS.containsKey(packet.target())) return;
        ClientGrabState.hakai(packet.holder(), packet.target(), packet.phase() == 0);
        Entity body = minecraft.f_91073_.m_6815_(packet.target());
        // An entity found by id is kept only if its UUID matches, so a reused id never binds the
        // effect to a different entity.
        if (body != null && !body.m_20148_().equals(packet.targetUuid())) body = null;
        // at is the m_46467_ reading on arrival, and every age below is measured from it.
        Effect effect = new Effect(packet, minecraft.f_91073_.m_46467_(), body, new ErasureCompletion());
        EFFECTS.put(packet.target(), effect);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // When the level changes or is null, the map is cleared and expiry is skipped for this
        // tick.
        if (world != level || level == null) {
            EFFECTS.clear();
            world = level;
            return;
        }
        EFFECTS.values().removeIf(entry -> {
            long age = level.m_46467_() - entry.at;
            boolean terminal = entry.packet.phase() == 1;
            boolean sameBody = entry.body != null && !entry.body.m_213877_() && level.m_6815_(entry.packet.target()) == entry.body;
            boolean hide = terminal && entry.completion.hidden(sameBody, entry.body != null && entry.body.m_6084_(), age);
            // An ash entry (phase 1) ends once its age passes 50, unless completion still reports
            // it hidden. A phase 0 entry with duration 40 ends when its age reaches 141.
            boolean expired = terminal ? age > 50L && !hide : age > entry.packet.duration() + 100;
            // Expired entries release the grab state the same way phase 1 and phase 2 packets do.
            if (expired) ClientGrabState.hakai(entry.packet.holder(), entry.packet.target(), false);
            return expired;
        });
    }

    public static MultiBufferSource buffers(Entity entity, MultiBufferSource source, float partial) {
        Effect effect = EFFECTS.get(entity.m_19879_());
        Minecraft minecraft = Minecraft.m_91087_();
        // The source is returned unchanged unless the effect is in phase 0, belongs to the current
        // level and matches the entity's UUID.
        if (effect == null || world != minecraft.f_91073_
                || effect.packet.phase() != 0
                || !entity.m_20148_().equals(effect.packet.targetUuid())) return source;
        float age = minecraft.f_91073_.m_46467_() - effect.at + partial;
        // progress stays 0 for the first 52% of the duration, then rises linearly to 1. With
        // duration 100 and age 76, it is (0.76 − 0.52) / 0.48 = 0.5. The last argument below
        // reaches 1 at age 12.
        float progress = Math.max(0F, Math.min(1F, (age / effect.packet.duration() - 0.52F) / 0.48F));
        // Only quad geometry is routed through the erasure consumer
        return type -> type.m_173186_() == VertexFormat.Mode.QUADS
                ? new ErasureVertexConsumer(source.m_6299_(type), progress, Math.min(1F, age / 12F))
                : source.m_6299_(type);
    }

    public static boolean hidden(Entity entity, float partial) {
        Minecraft minecraft = Minecraft.m_91087_();
        Effect e = EFFECTS.get(entity.m_19879_());
        if (e == null || world != minecraft.f_91073_ || !entity.m_20148_().equals(e.packet.targetUuid())) return false;
        long age = minecraft.f_91073_.m_46467_() - e.at;
        // In phase 1, completion decides, given whether this entity is the stored body and whether
        // the m_213877_ and m_6084_ checks hold. In phase 0, the entity is hidden once the
        // interpolated age reaches the duration.
        if (e.packet.phase() == 1) return e.completion.hidden(e.body == entity && !entity.m_213877_(), entity.m_6084_(), age);
        return e.packet.phase() == 0 && age + partial >= e.packet.duration();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || minecraft.f_91073_ == null || minecraft.f_91073_ != world || EFFECTS.isEmpty()) return;
        PoseStack pose = event.getPoseStack();
        // Everything queued here is flushed once, by m_109911_ after the loop.
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        Vec3 camera = event.getCamera().m_90583_();
        for (Effect effect : EFFECTS.values()) {
            HakaiGrabPacket packet = effect.packet;
            float age = minecraft.f_91073_.m_46467_() - effect.at + event.getPartialTick();
            boolean ash = packet.phase() == 1;
            // Ash is drawn only during its first 50 of age.
            if (ash && age > 50F) continue;
            Entity entity = minecraft.f_91073_.m_6815_(packet.target());
            // Ash stays at the packet position. Phase 0 follows the interpolated entity position
            // while that entity is present.
            Vec3 center = entity == null || ash ? new Vec3(packet.x(), packet.y(), packet.z())
                    : entity.m_20318_(event.getPartialTick());
            center = center.m_82520_(0, packet.height() * 0.5, 0);
            Vec3 delta = center.m_82546_(camera);
            // 16384 is 128 squared, so this compares against a distance of 128.
            if (delta.m_82556_() > 16384) continue;
            float progress = ash ? 1 : Math.min(1F, age / packet.duration());
            // Ash fades linearly, for example to 0.5 at age 25.
            float fade = ash ? Math.max(0F, 1F - age / 50F) : 1F;
            pose.m_85836_();
            pose.m_85837_(delta.f_82479_, delta.f_82480_, delta.f_82481_);
            CosmicMesh.glow(pose, buffers, Math.max(0.35F, packet.height() * 0.65F) * (1F + progress * 0.25F), 0xA451FF, fade * (ash ? 0.30F : 0.12F + progress * 0.25F));
            // Seeding with the sequence keeps the shard layout identical every frame. The order of
            // random draws must not change, or the layout will shift.
            Random random = new Random(packet.sequence());
            for (int i = 0; i < 100; i++) {
                float phase = ash ? age * 0.045F : progress;
                double x = (random.nextDouble() - 0.5) * packet.width();
                double y = (random.nextDouble() - 0.5) * packet.height();
                double z = (random.nextDouble() - 0.5) * packet.width();
                double spiral = phase * (0.25 + random.nextDouble()) + i * 0.55;
                // In phase 0, drift is zero until progress reaches 0.40, then grows to 0.9 at
                // progress 1. For ash it grows with age, reaching 1.8 at age 40.
                float drift = ash ? phase : Math.max(0F, progress - 0.40F) * 1.5F;
                x += Math.cos(spiral) * drift; z += Math.sin(spiral) * drift; y += drift * 0.80;
                pose.m_85836_(); pose.m_85837_(x, y, z);
                float size = (0.012F + random.nextFloat() * 0.028F) * fade * (0.5F + progress);
                // Every fourth shard uses the lighter colour.
                CosmicMesh.shard(pose, buffers, size, i % 4 == 0 ? 0xF4CBFF : 0xA74BFF, true);
                pose.m_85849_();
            }
            pose.m_85849_();
        }
        buffers.m_109911_();
    }

    @SubscribeEvent
    public static void overlay(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ != world) return;
        for (Effect effect : EFFECTS.values()) {
            // Since && binds tighter than ||, an effect is skipped when it is not in phase 0, or
            // when the local player is neither its holder nor its target.
            if (effect.packet.phase() != 0
                    || effect.packet.holder() != minecraft.f_91074_.m_19879_()
                    && effect.packet.target() != minecraft.f_91074_.m_19879_()) continue;
            float age = minecraft.f_91073_.m_46467_() - effect.at + minecraft.m_91296_();
            if (age > effect.packet.duration()) continue;
            GuiGraphics graphics = event.getGuiGraphics();
            float progress = Math.min(1F, age / effect.packet.duration());
            graphics.m_280137_(minecraft.f_91062_, "HAKAI", graphics.m_280182_() / 2, (int) (graphics.m_280206_() * 0.22), 0xFFE3B3FF);
            // Only the target gets the tint. Its alpha is (int) (progress × 32), so it is 16 at
            // progress 0.5.
            if (effect.packet.target() == minecraft.f_91074_.m_19879_())
                graphics.m_280509_(0, 0, graphics.m_280182_(), graphics.m_280206_(), ((int) (progress * 32F) << 24) | 0x7D20BD);
        }
    }

    private record Effect(HakaiGrabPacket packet, long at, Entity body, ErasureCompletion completion) {}
}
