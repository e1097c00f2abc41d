/*
 * Turns server dodge cues into client-side motion for a dodging entity: a sideways shift, lean and
 * yaw in third person, camera roll and yaw plus a hand offset in first person, and a fading
 * afterimage trail. accept filters each packet through DodgeCuePolicy, plays the sound and stores
 * the cue in ACTIVE under the entity id. The render hooks and the afterimage methods then read
 * that cue each frame through a half-sine envelope. tick prunes cues that have expired, been taken
 * over by close-range combat or a fusion scene, or whose actor fails the availability checks, and
 * wipes all state when there is no level or player.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DodgeAnimationProfile;
import com.dramenix.noeabosses.DodgeCuePolicy;
import com.dramenix.noeabosses.DodgeCueS2CPacket;
import com.dramenix.noeabosses.NoeaClientConfig;
import com.dragonminez.common.init.entities.BlackNimbusEntity;
import com.dragonminez.common.init.entities.FlyingNimbusEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class ClientDodgePresentation {
    /**
     * Latest accepted cue per entity id; a newer cue for the same entity replaces the old one.
     */
    private static final Map<Integer, Entry> ACTIVE = new HashMap<>();
    /**
     * Highest sequence seen per entity id, used to reject out-of-order or repeated cues; ids
     * default to 0.
     */
    private static final Map<Integer, Long> LAST_SEQUENCE = new HashMap<>();
    /**
     * A value of 1 lets every whole tick pass the gate in afterimageAlpha.
     */
    static final int AFTERIMAGE_SAMPLE_TICKS = 1;
    static final int AFTERIMAGE_TRAIL_SAMPLES = 5;

    private ClientDodgePresentation() {
    }

    /**
     * Runs the policy with the stored sequence, the current tick and both gates, then plays sound
     * before the mode check, so OFF still plays the sound but stores nothing.
     */
    public static void accept(DodgeCueS2CPacket packet) {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        var entity = minecraft.f_91073_.m_6815_(packet.entityId());
        long newest = LAST_SEQUENCE.getOrDefault(packet.entityId(), 0L);
        boolean active = higherPriority(entity);
        var decision = DodgeCuePolicy.evaluate(newest, minecraft.f_91073_.m_46467_(), packet, active, actorAvailable(entity));
        // The sequence advances for any result that isn't INVALID, even a rejected cue, so a later
        // packet with a lower or equal number is still treated as stale.
        if (packet.sequence() > newest && decision != DodgeCuePolicy.Result.INVALID) {
            LAST_SEQUENCE.put(packet.entityId(), packet.sequence());
        }
        if (decision != DodgeCuePolicy.Result.ACCEPT) return;
        ClientDodgeSfx.play(entity, packet.sequence(), packet.soundEnabled());
        if (mode() == Mode.OFF) return;
        ACTIVE.put(packet.entityId(), new Entry(packet));
    }

    /**
     * Returns true whenever it has changed the pose, so the caller knows to undo it; false leaves
     * the pose as it was.
     */
    public static boolean pushThirdPerson(AbstractClientPlayer player, PoseStack pose, float partialTick) {
        // Players riding a nimbus are lifted so they appear to stand on it.
        if (player != null && NoeaClientConfig.STAND_ON_NIMBUS.get()
                && (player.m_20202_() instanceof FlyingNimbusEntity || player.m_20202_() instanceof BlackNimbusEntity)) {
            // The nimbus lift is checked first, so a rider never gets a dodge offset as well.
            pose.m_85836_();
            pose.m_85837_(0, 0.65, 0);
            return true;
        }

        var sample = sample(player, partialTick);
        if (sample == null) return false;
        pose.m_85836_();
        pose.m_85837_(sample.sideDistance(), sample.rise(), 0);
        pose.m_252781_(Axis.f_252403_.m_252977_(sample.lean()));
        pose.m_252781_(Axis.f_252436_.m_252977_(sample.yaw()));
        return true;
    }

    /**
     * Adds part of the sampled lean to roll and part of the sampled yaw to yaw, in first person
     * only.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91066_.m_92176_() != CameraType.FIRST_PERSON) return;
        var sample = sample(minecraft.f_91074_, (float) event.getPartialTick());
        if (sample == null) return;
        // REDUCED scales on top of the 0.45 already in sample: a 20 degree peak lean adds 8.4
        // degrees of roll in FULL but 20 × 0.45 × 0.42 × 0.22 ≈ 0.83 in REDUCED.
        double scale = mode() == Mode.REDUCED ? 0.22 : 1.0;
        event.setRoll(event.getRoll() + (float) (sample.lean() * 0.42 * scale));
        event.setYaw(event.getYaw() + (float) (sample.yaw() * 0.35 * scale));
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91066_.m_92176_() != CameraType.FIRST_PERSON) return;
        var sample = sample(minecraft.f_91074_, event.getPartialTick());
        if (sample == null) return;
        double scale = mode() == Mode.REDUCED ? 0.42 : 1.0;
        var pose = event.getPoseStack();
        // The envelope is never negative during the dodge, so the hand only moves down, by at most
        // 0.08 in FULL.
        pose.m_85837_(sample.sideDistance() * 0.3 * scale, -sample.envelope() * 0.08 * scale, 0);
        pose.m_252781_(Axis.f_252403_.m_252977_((float) (sample.lean() * 0.28 * scale)));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Works once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            ACTIVE.clear();
            LAST_SEQUENCE.clear();
            ClientDodgeSfx.reset();
            return;
        }

        long now = minecraft.f_91073_.m_46467_();
        ACTIVE.entrySet().removeIf(entry -> {
            var entity = minecraft.f_91073_.m_6815_(entry.getKey());
            return DodgeCuePolicy.presentationExpired(now, entry.getValue().packet())
                    || higherPriority(entity)
                    || !actorAvailable(entity);
        });
        // Sequences are dropped once their id no longer resolves, so a cue for that id is later
        // judged against 0 again.
        LAST_SEQUENCE.entrySet().removeIf(entry -> minecraft.f_91073_.m_6815_(entry.getKey()) == null);
    }

    /**
     * Returns null outside the dodge window or when any gate fails, which callers take as "no
     * offset".
     */
    private static Sample sample(AbstractClientPlayer player, float partialTick) {
        if (mode() == Mode.OFF || player == null || higherPriority(player) || !actorAvailable(player)) return null;
        var entry = ACTIVE.get(player.m_19879_());
        if (entry == null) return null;
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return null;
        var packet = entry.packet();
        // Partial ticks give smooth motion between ticks: with a duration of 10 and an age of 2.5,
        // progress is 0.25 and the envelope is sin(π/4) ≈ 0.71.
        double age = minecraft.f_91073_.m_46467_() + partialTick - packet.issuedGameTick();
        double duration = DodgeCuePolicy.visualDurationTicks(packet);
        double progress = age / duration;
        if (progress < 0 || progress >= 1) return null;
        // Half sine wave: rises to full offset mid-dodge and returns to zero.
        double envelope = Math.sin(Math.PI * progress);
        var profile = packet.profile();
        double presentationScale = mode() == Mode.REDUCED ? 0.45 : 1.0;
        double side = packet.side() * profile.lateralDistance() * envelope * presentationScale;
        // Lean has the opposite sign to the side offset, so the body tilts against the direction
        // of the dodge.
        float lean = (float) (-packet.side() * profile.leanDegrees() * envelope * presentationScale);
        float yaw = (float) (packet.side() * (packet.mastered() ? 12.0 : 8.0) * envelope * presentationScale);
        return new Sample(envelope, side, 0.08 * envelope * presentationScale, lean, yaw);
    }

    /**
     * Head opacity of the trail: zero outside the window, otherwise falls linearly from the peak
     * (0.52 FULL, 0.24 REDUCED).
     */
    public static float afterimageAlpha(AbstractClientPlayer player, float partialTick) {
        if (mode() == Mode.OFF || player == null || higherPriority(player) || !actorAvailable(player)) return 0;
        Entry entry = ACTIVE.get(player.m_19879_());
        if (entry == null) return 0;

        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return 0;

        var packet = entry.packet();
        double age = minecraft.f_91073_.m_46467_() + partialTick - packet.issuedGameTick();
        // Afterimages linger 20 ticks past the dodge itself, fading linearly.
        double total = DodgeCuePolicy.visualDurationTicks(packet) + 20.0;
        if (age < 0 || age >= total) return 0;
        if (Math.floorMod((long) Math.floor(age), AFTERIMAGE_SAMPLE_TICKS) != 0) return 0;
        double scale = mode() == Mode.REDUCED ? 0.24 : 0.52;
        return (float) (scale * (1.0 - (age / total)));
    }

    /**
     * Builds AFTERIMAGE_TRAIL_SAMPLES ghosts using the same side, rise, lean and yaw formulas as
     * sample, but each with its own envelope and a dimmer alpha.
     */
    public static List<AfterimageSample> afterimageTrail(AbstractClientPlayer player, float partialTick) {
        float headAlpha = afterimageAlpha(player, partialTick);
        // The 0.005 cutoff also returns empty for every case where afterimageAlpha returns 0,
        // including a negative age.
        if (headAlpha <= 0.005F) return List.of();

        Entry entry = ACTIVE.get(player.m_19879_());
        var minecraft = Minecraft.m_91087_();
        if (entry == null || minecraft.f_91073_ == null) return List.of();

        var packet = entry.packet();
        var profile = packet.profile();
        double duration = DodgeCuePolicy.visualDurationTicks(packet);
        if (duration <= 0) return List.of();

        double current = minecraft.f_91073_.m_46467_() + partialTick - packet.issuedGameTick();
        double progress = current / duration;
        double presentationScale = mode() == Mode.REDUCED ? 0.45 : 1.0;
        var trail = new ArrayList<AfterimageSample>(AFTERIMAGE_TRAIL_SAMPLES);
        for (int index = 0; index < AFTERIMAGE_TRAIL_SAMPLES; index++) {
            // Delays run 0.2, 0.4, 0.6, 0.8, 1.0.
            double delay = (index + 1.0) / AFTERIMAGE_TRAIL_SAMPLES;
            double envelope;
            // During the dodge each sample lags behind; afterwards the trail settles into a fixed spread.
            if (progress < 1.0) {
                // Each ghost trails by up to 0.34 of the dodge's progress and is clamped at the
                // start, so ghosts sit at zero offset early in the dodge.
                double past = Math.max(0.0, progress - delay * 0.34);
                envelope = Math.sin(Math.PI * past);
            } else {
                // After the dodge the envelopes stay at about 0.31, 0.59, 0.81, 0.95 and 1.0 while
                // the head alpha fades.
                envelope = Math.sin(Math.PI * 0.5 * delay);
            }

            double side = packet.side() * profile.lateralDistance() * envelope * presentationScale;
            double rise = 0.08 * envelope * presentationScale;
            float lean = (float) (-packet.side() * profile.leanDegrees() * envelope * presentationScale);
            float yaw = (float) (packet.side() * (packet.mastered() ? 12.0 : 8.0) * envelope * presentationScale);
            // Each later ghost loses 13% of the head alpha, so the fifth keeps 1 − 4 × 0.13 = 0.48
            // of it.
            float alpha = headAlpha * (float) (1.0 - index * 0.13);
            trail.add(new AfterimageSample(side, rise, lean, yaw, alpha));
        }
        return trail;
    }

    /**
     * Close-range combat or a fusion scene that owns the camera overrides any dodge presentation
     * for that entity.
     */
    private static boolean higherPriority(Entity entity) {
        return entity != null && (ClientCloseRangeCombatState.isActive(entity.m_19879_())
                || FusionSceneClient.ownsCamera(entity.m_20148_()));
    }

    private static boolean actorAvailable(Entity entity) {
        // True only for a LivingEntity that passes all six state checks; a null or non-living
        // entity fails.
        return entity instanceof LivingEntity living
                && living.m_6084_()
                && !living.m_213877_()
                && !living.m_20159_()
                && !living.m_5803_()
                && !living.m_21255_()
                && !living.m_6069_();
    }

    private static Mode mode() {
        // Read fresh on every call, so a config change takes effect on the next frame.
        var raw = NoeaClientConfig.DODGE_PRESENTATION_MODE.get();
        if (raw == null) return Mode.FULL;
        // Trimmed and case-insensitive; null or any text other than "off" or "reduced" gives FULL.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "off" -> Mode.OFF;
            case "reduced" -> Mode.REDUCED;
            default -> Mode.FULL;
        };
    }

    private enum Mode {
        FULL,
        REDUCED,
        OFF
    }

    private record Entry(DodgeCueS2CPacket packet) {
    }

    private record Sample(double envelope, double sideDistance, double rise, float lean, float yaw) {
    }

    public record AfterimageSample(double sideDistance, double rise, float lean, float yaw, float alpha) {
    }
}
