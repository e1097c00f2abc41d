/*
 * Holds the client copy of the server's step-vanish state and uses it to gate the ability, lock
 * actions and draw the HUD. accept reads a server snapshot and rebases its server tick times onto
 * the local tick counter, taking the nearest valid incoming strike as the impact. tick advances
 * that counter, cancels training once if a screen opens, and forces blocking off while locked.
 * motion replays the server's motion while locked, and hud draws either a timing bracket or a text
 * line. reset clears state only when the level or local player object changes, so accept and tick
 * can call it first each time.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.UniverseCombatNetwork;
import com.dramenix.noeabosses.sense.SensePowerResolver;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.stats.StatsData;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class StepVanishClient {
    public static boolean unlocked;
    public static boolean training;
    private static boolean timing;
    private static boolean cancelled;
    private static boolean launching;
    /**
     * All tick-valued fields use the local tick counter, not server ticks; an impact of -1 means
     * no strike is pending.
     */
    private static long tick, stun, recovery, cooldown, impact = -1L, motionAt, revision = -1L, messageUntil;
    /**
     * accept clamps oneWay to 0-3 ticks and roundTripMillis to 0-500 ms.
     */
    private static int oneWay, roundTripMillis;
    private static int successes, trials;
    /**
     * threatSerial marks the strike impactNanos was computed for, so a resend of the same strike
     * keeps its nanosecond deadline.
     */
    private static long threatSerial = -1L, impactNanos;
    private static String message = "";
    private static Vec3 motion = Vec3.f_82478_;
    private static ClientLevel world;
    private static LocalPlayer avatar;

    private StepVanishClient() {}

    private static void reset() {
        Minecraft client = Minecraft.m_91087_();
        // The early return keeps state within one level and player; only a change of either clears
        // it, including the camera state.
        if (world == client.f_91073_ && avatar == client.f_91074_) return;
        world = client.f_91073_; avatar = client.f_91074_;
        stun = recovery = cooldown = tick = messageUntil = 0L; impact = -1L; revision = -1L;
        unlocked = training = launching = cancelled = timing = false; motion = Vec3.f_82478_; message = "";
        threatSerial = -1L; impactNanos = 0L;
        StepVanishCamera.reset();
    }

    /**
     * Refuses when experimental combat is off, no live and free player exists, a screen is open,
     * either hand holds an item, another combat mode owns the player, or the player is charging.
     */
    public static boolean contextEligible(Minecraft client) {
        if (!V090ClientState.experimentalCombat()) return false;
        if (client.f_91074_ == null || client.f_91073_ == null || client.f_91080_ != null
                || !client.f_91074_.m_6084_() || client.f_91074_.m_5833_() || client.f_91074_.m_20159_()
                || FusionSceneClient.ownsCamera(client.f_91074_.m_20148_()) || client.f_91074_.m_6117_()
                || !client.f_91074_.m_21205_().m_41619_() || !client.f_91074_.m_21206_().m_41619_()
                || ClientGrabState.isLocalParticipant()
                || ClientCloseRangeCombatState.isActive(client.f_91074_.m_19879_())
                || FastFlightAuraEvents.isLocalSuperDashActive() || PlayerAttackHelper.isKiWeaponActive(client.f_91074_)) return false;
        return !charging(client);
    }

    private static boolean charging(Minecraft client) {
        StatsData stats = SensePowerResolver.stats(client.f_91074_);
        // Missing stats count as charging, so without stats the ability is never eligible.
        return stats == null || stats.getStatus().isStunned() || stats.getStatus().isChargingKi()
                || stats.getStatus().isActionCharging() || stats.getTechniques().isTechniqueCharging()
                || stats.getTechniques().isTechniqueChargeActive();
    }

    public static boolean actionLocked() { return tick < stun || tick < recovery; }
    public static boolean shouldAttempt(Minecraft client) {
        // Outside training, an attempt needs the unlock, timing data and an impact 1 to 12 ticks
        // ahead. For example, at tick 100 an impact at 110 passes and one at 113 does not.
        return contextEligible(client) && (training || unlocked && timing && impact > tick && impact - tick <= 12L);
    }

    public static boolean timingCue() {
        // Subtracts half the round trip from the milliseconds left before impact. With impactNanos
        // 200 ms ahead and an 80 ms round trip, remaining is 160, at the top edge of the cue band.
        double remaining = (impactNanos - System.nanoTime()) / 1_000_000.0D - roundTripMillis * 0.5D;
        return remaining >= 20.0D && remaining <= 160.0D;
    }

    public static void accept(CompoundTag data) {
        reset(); Minecraft client = Minecraft.m_91087_();
        // A snapshot for another dimension is ignored, after reset has already run.
        if (client.f_91073_ == null || !client.f_91073_.m_46472_().m_135782_().toString().equals(data.m_128461_("Dimension"))) return;
        long now = data.m_128454_("Now"); oneWay = Math.max(0, Math.min(3, data.m_128451_("OneWay")));
        roundTripMillis = Math.max(0, Math.min(500, data.m_128451_("RoundTripMillis")));
        // Server times are rebased onto the local tick counter, compensating for one-way latency.
        stun = tick + Math.max(0L, data.m_128454_("Stun") - now - oneWay);
        // Example: with Now 1000, Recovery 1030, oneWay 2 and local tick 50, recovery becomes 50 +
        // 28 = 78; times already past clamp to the current tick.
        recovery = tick + Math.max(0L, data.m_128454_("Recovery") - now - oneWay);
        cooldown = tick + Math.max(0L, data.m_128454_("Cooldown") - now - oneWay);
        unlocked = data.m_128471_("Unlocked"); training = data.m_128471_("Training");
        timing = data.m_128471_("TimingAvailable");
        // cancelled clears only when training ends, so tick sends at most one cancel per training
        // session.
        if (!training) cancelled = false;
        motion = new Vec3(data.m_128459_("MotionX"), data.m_128459_("MotionY"), data.m_128459_("MotionZ"));
        // The motion sample's age plus the one-way delay, clamped to be non-negative, is
        // subtracted from the current tick.
        motionAt = tick - Math.max(0L, now - data.m_128454_("MotionAt") + oneWay);
        launching = data.m_128471_("Launching");
        String newMessage = data.m_128461_("Message");
        // A new message shows for 60 ticks; resending the same text does not extend it.
        if (!newMessage.equals(message)) { message = newMessage; messageUntil = tick + 60L; }
        impact = -1L;
        // An entry counts only if its entity id resolves locally and that entity's UUID matches
        // Source; the earliest candidate not in the past wins.
        for (Tag value : data.m_128437_("Incoming", 10)) {
            CompoundTag incoming = (CompoundTag) value;
            Entity attacker = client.f_91073_.m_6815_(incoming.m_128451_("Entity"));
            if (attacker != null && incoming.m_128403_("Source")
                    && attacker.m_20148_().equals(incoming.m_128342_("Source"))) {
                long candidate = tick + incoming.m_128454_("Impact") - now;
                if (candidate >= tick && (impact < 0L || candidate < impact)) {
                    impact = candidate;
                    if (threatSerial != incoming.m_128454_("Serial")) {
                        threatSerial = incoming.m_128454_("Serial");
                        // Ticks ahead times 50,000,000 ns, less half the round trip. For example,
                        // 4 ticks ahead with a 100 ms round trip gives 200 ms - 50 ms = 150 ms.
                        impactNanos = System.nanoTime()
                                + Math.max(0L, (incoming.m_128454_("Impact") - now) * 50_000_000L
                                        - roundTripMillis * 500_000L);
                    }
                }
            }
        }
        // Training replaces any real incoming impact with TrainingImpact and always recomputes
        // impactNanos.
        if (training) {
            impact = tick + data.m_128454_("TrainingImpact") - now;
            impactNanos = System.nanoTime()
                    + Math.max(0L, (data.m_128454_("TrainingImpact") - now) * 50_000_000L
                            - roundTripMillis * 500_000L);
            successes = data.m_128451_("Successes"); trials = data.m_128451_("Trials");
        }
        // With no future impact, the deadline and serial are cleared so the next strike recomputes
        // them.
        if (impact < tick) { impactNanos = 0L; threatSerial = -1L; }
        // Revision only rises; a repeated or older vanish leaves it unchanged.
        if (data.m_128471_("Vanished") && data.m_128454_("Revision") > revision) {
            revision = data.m_128454_("Revision");
        }
    }

    public static void trainingAction() {
        // Sends 7 while training, the same code tick sends to cancel, and 6 otherwise.
        AerialCombatClient.send(training ? UniverseCombatNetwork.CANCEL_LESSON : UniverseCombatNetwork.TRAIN, 0);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // reset runs before the counter advances, so a level change clears state first; every
        // rebased time depends on this counter.
        reset(); tick++; Minecraft client = Minecraft.m_91087_();
        if (training && client.f_91080_ != null && !cancelled) { cancelled = true; AerialCombatClient.send(UniverseCombatNetwork.CANCEL_LESSON, 0); }
        if (actionLocked()) {
            // While stunned or recovering, the block key is released and blocking is cleared every
            // tick, so guard cannot be held through the lock.
            KeyBinds.BLOCK_KEY.m_7249_(false);
            if (client.f_91074_ != null) {
                StatsData stats = SensePowerResolver.stats(client.f_91074_);
                if (stats != null) stats.getStatus().setBlocking(false);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void motion(TickEvent.PlayerTickEvent event) {
        Minecraft client = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || event.player != client.f_91074_ || !actionLocked()) return;
        // Launching keeps the full server motion; otherwise it decays by 0.75 per tick since
        // motionAt, so two ticks later it is 0.5625 of the original.
        client.f_91074_.m_20256_(motion.m_82490_(launching ? 1.0D
                : Math.pow(0.75D, Math.max(0L, tick - motionAt))));
        client.f_91074_.f_19789_ = 0.0F;
    }

    @SubscribeEvent
    public static void hud(RenderGuiOverlayEvent.Post event) {
        Minecraft client = Minecraft.m_91087_();
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type() || client.f_91074_ == null
                || client.f_91080_ != null || client.f_91066_.f_92062_) return;
        // Outside training, with the guide display off, only the two-bar bracket is drawn, and
        // only for a pending timed strike.
        if (!training && !V090ClientState.guideDisplayEnabled()) {
            if (impact >= tick && unlocked && timing) {
                GuiGraphics g = event.getGuiGraphics(); int x = g.m_280182_() / 2, y = g.m_280206_() / 2;
                // While the cue is on, the bars turn brighter and sit 10 px from the centre
                // instead of 14, closing the bracket in.
                boolean cue = timingCue(); int color = cue ? 0xFFE6F6FF : 0xBBD69B42;
                int span = cue ? 10 : 14;
                g.m_280509_(x - span, y - 8, x - span + 2, y + 8, color);
                g.m_280509_(x + span - 2, y - 8, x + span, y + 8, color);
            }
            return;
        }
        long seconds = impact - tick; String text = "";
        int color = 0xD7DFEF;
        // Text priority is recovering, then the incoming strike, then the message, then the
        // cooldown.
        if (actionLocked() && !training && impact < tick) text = "Recovering";
        else if (impact >= tick) {
            boolean ready = training || unlocked;
            boolean cue = timing && ready && timingCue();
            // The suffix warns of high latency when no timing data exists, says guard when not
            // ready, and names the block key during the cue.
            text = (training ? "Goku \u2022 " + successes + "/3 \u2022 cue " + (trials + 1) + "/5" : "Incoming strike")
                    + " \u2022 " + (!timing ? "High latency: guard" : !ready ? "Guard"
                    : cue ? KeyBinds.BLOCK_KEY.m_90863_().getString() + " NOW" : "Read the rhythm");
            color = cue ? 0xFFFFFF : 0xE2C37B;
        } else if (tick < messageUntil && !message.isBlank()) text = message;
        else if (unlocked && cooldown > tick) text = "Step Vanish \u2022 " + String.format(Locale.ROOT, "%.1fs", (cooldown - tick) / 20.0D);
        if (!text.isBlank()) {
            GuiGraphics g = event.getGuiGraphics();
            // Wrap width is the screen width minus 24, clamped to 100-380; the start moves up 10
            // per extra line so the last line stays 86 above the bottom.
            List<FormattedCharSequence> lines = client.f_91062_.m_92923_(Component.m_237113_(text), Math.max(100, Math.min(380, g.m_280182_() - 24)));
            int line = g.m_280206_() - 86 - (lines.size() - 1) * 10;
            for (FormattedCharSequence wrapped : lines) { g.m_280364_(client.f_91062_, wrapped, g.m_280182_() / 2, line, color); line += 10; }
        }
    }
}
