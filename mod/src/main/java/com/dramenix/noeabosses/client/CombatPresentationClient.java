/*
 * Plays client-side combat cues from a server tag. Effect 4 gives the attacker a failure marker
 * and sound, and effect 0 gives impact particles and a camera roll shake. Other effects hand the
 * local attacker to StepVanishCamera and draw flow lines along the sent points. accept checks
 * dimension, world time and both entities' ids and UUIDs before reading Effect. The tick counts
 * down the shake, failure and cooldown timers that the overlay and camera handlers read.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CloseRangeCombatParticles;
import com.dramenix.noeabosses.UniverseEffectsConfig;
import com.dramenix.noeabosses.sense.SenseConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class CombatPresentationClient {
    private static int shakeTicks;
    private static int failureTicks;
    /**
     * Set to 15 after a failure cue, so repeated failures inside that window stay silent.
     */
    private static int failureCooldown;
    /**
     * Roll sign, +1 or -1, from the parity of Stage.
     */
    private static float direction;

    private CombatPresentationClient() {
    }

    public static void accept(CompoundTag tag) {
        Minecraft mc = Minecraft.m_91087_();
        // Drops tags for another dimension and tags whose Now is more than 40 away from world
        // time.
        if (mc.f_91073_ == null || mc.f_91074_ == null
                || !mc.f_91073_.m_46472_().m_135782_().toString().equals(tag.m_128461_("Dimension"))
                || Math.abs(mc.f_91073_.m_46467_() - tag.m_128454_("Now")) > 40L) return;
        Entity source = mc.f_91073_.m_6815_(tag.m_128451_("Source"));
        Entity target = mc.f_91073_.m_6815_(tag.m_128451_("Victim"));
        // Both ids must resolve and match the sent UUIDs, so a reused id cannot cue the wrong
        // entity.
        if (source == null || target == null || !tag.m_128403_("SourceUUID") || !tag.m_128403_("VictimUUID")
                || !source.m_20148_().equals(tag.m_128342_("SourceUUID"))
                || !target.m_20148_().equals(tag.m_128342_("VictimUUID"))) return;
        int effect = tag.m_128451_("Effect");
        // 4: failed attempt, only cued for the attacker
        if (effect == 4) {
            if (source == mc.f_91074_ && failureCooldown == 0) {
                failureTicks = 6;
                failureCooldown = 15;
                mc.f_91074_.m_5496_(SoundEvents.f_12215_.get(), 0.15F, 0.7F);
            }
            return;
        }
        // 0: impact flash and camera shake
        if (effect == 0) {
            Vec3 forward = target.m_20182_().m_82546_(source.m_20182_()).m_82541_();
            int branch = tag.m_128451_("Branch");
            boolean self = source == mc.f_91074_ || target == mc.f_91074_;
            if (UniverseEffectsConfig.COMBAT_FLASH.get()) {
                Vec3 at = new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
                // Branch 0 emits 3 particles and other branches emit 6. Each one is 0.03 faster
                // along forward and tilts alternately up and down by 0.03.
                for (int i = 0; i < (branch == 0 ? 3 : 6); i++) {
                    Vec3 v = forward.m_82490_(0.12D + 0.03D * i);
                    mc.f_91073_.m_7106_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_,
                            v.f_82479_, (i % 2 == 0 ? 0.03D : -0.03D) + v.f_82480_, v.f_82481_);
                }
            }
            // Shake applies only when the local player is source or target and reduced motion is
            // off.
            if (self && !SenseConfig.REDUCED_MOTION.get()) {
                shakeTicks = branch == 0 ? 2 : 3;
                direction = tag.m_128451_("Stage") % 2 == 0 ? 1.0F : -1.0F;
            }
            return;
        }

        // Points are read as compound entries, NBT type 10.
        ListTag points = tag.m_128437_("Points", 10);
        if (source == mc.f_91074_) {
            CombatLungeClient.stop();
            // The start is the first point lowered by half the source's height, or the source
            // position when no points were sent.
            Vec3 from = points.isEmpty() ? source.m_20182_()
                    : point(points.m_128728_(0)).m_82492_(0.0D, source.m_20206_() * 0.5D, 0.0D);
            if (target instanceof LivingEntity living) {
                StepVanishCamera.begin(living, from);
            }
        }
        // The lunge stop and camera start above happen even with flashes disabled. Only the
        // particles depend on this setting.
        if (!UniverseEffectsConfig.COMBAT_FLASH.get()) return;
        // 3: lines only at the departure point
        if (effect == 3) {
            if (points.isEmpty()) return;
            Vec3 departure = point(points.m_128728_(0));
            for (int i = -1; i <= 1; i++) {
                mc.f_91073_.m_7106_(CloseRangeCombatParticles.FLOW_LINE.get(), departure.f_82479_,
                        departure.f_82480_ + i * 0.45D, departure.f_82481_, 0.0D, 0.0D, 0.0D);
            }
            return;
        }
        // At most 8 flow-line particles are spread over all segments, about one per unit of length
        // and at least 2 each. Example: segments of 3.2 and 6 get 4 and then 4.
        int budget = 8;
        for (int j = 1; j < points.size() && budget > 0; j++) {
            Vec3 a = point(points.m_128728_(j - 1));
            Vec3 b = point(points.m_128728_(j));
            int count = Math.min(budget, Math.max(2, (int) Math.ceil(a.m_82554_(b))));
            Vec3 motion = b.m_82546_(a).m_82541_().m_82490_(0.06D);
            for (int i = 0; i < count; i++) {
                // Positions step evenly from a toward b without reaching b. Their heights are
                // offset by -0.28, 0 and 0.28 in turn.
                Vec3 at = a.m_165921_(b, (double) i / count);
                mc.f_91073_.m_7106_(CloseRangeCombatParticles.FLOW_LINE.get(), at.f_82479_,
                        at.f_82480_ + ((i % 3) - 1) * 0.28D, at.f_82481_,
                        motion.f_82479_, motion.f_82480_, motion.f_82481_);
            }
            budget -= count;
        }
    }

    private static Vec3 point(CompoundTag tag) {
        return new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (shakeTicks > 0) shakeTicks--;
        if (failureTicks > 0) failureTicks--;
        if (failureCooldown > 0) failureCooldown--;
    }

    @SubscribeEvent
    public static void cue(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Draws after the hotbar overlay only while failureTicks is non-zero, f_91080_ is null and
        // f_92062_ is false.
        if (failureTicks == 0 || mc.f_91080_ != null || mc.f_91066_.f_92062_
                || event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        GuiGraphics g = event.getGuiGraphics();
        int x = g.m_280182_() / 2;
        int y = g.m_280206_() / 2;
        // An 18-wide, 2-tall bar centred horizontally, 8 units below the screen centre.
        g.m_280509_(x - 9, y + 8, x + 9, y + 10, 0xCCFFBC65);
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        if (shakeTicks <= 0 || mc.f_91080_ != null || mc.f_91074_ == null
                || SenseConfig.REDUCED_MOTION.get()) return;
        // Roll fades with the remaining ticks. Example: 3 ticks, direction -1 and shake scale 1
        // add -0.45, then -0.3, then -0.15.
        event.setRoll(event.getRoll() + direction * shakeTicks * 0.15F
                * UniverseEffectsConfig.COMBAT_SHAKE.get().floatValue());
    }
}
