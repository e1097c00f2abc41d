/*
 * Client-side state for a raid encounter: it stores the latest RaidSnapshot and menu packet, opens
 * or closes RaidScreen, plays warning and impact sounds and shakes the camera. accept takes server
 * snapshots and decides when per-attack sound bookkeeping resets. The client tick compares an
 * interpolated clock against each attack's born, fire and end ticks. camera reads the decaying
 * impact value that tick and accept raise, and level unload for the raid arena or logout clears
 * the state.
 */
package com.dramenix.noeabosses.client.raid;

import com.dramenix.noeabosses.raid.RaidArena;
import com.dramenix.noeabosses.raid.RaidAttack;
import com.dramenix.noeabosses.raid.RaidClientConfig;
import com.dramenix.noeabosses.raid.RaidEncounter;
import com.dramenix.noeabosses.raid.RaidNetwork;
import com.dramenix.noeabosses.raid.RaidSnapshot;
import com.dramenix.noeabosses.raid.RaidSounds;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class RaidClient {

    /**
     * Null means no raid is shown; visible() and the tick and camera handlers do nothing while it
     * is null.
     */
    public static RaidSnapshot snapshot;

    public static RaidNetwork.MenuPacket menu =
            new RaidNetwork.MenuPacket(
                    List.of(),
                    0,
                    0
            );

    /**
     * System.nanoTime() when the current snapshot arrived, used by clock() to advance between
     * packets.
     */
    private static long receivedAt;

    /**
     * Ids of attacks whose impact sound and shake already played, so each plays once per attack.
     */
    private static final Set<Integer> fired = new HashSet<>();
    private static final Set<Integer> warned = new HashSet<>();

    private static int lastTick;
    /**
     * Shake strength; set to at most 1 and multiplied by 0.84 each client tick.
     */
    private static float impact;

    public static void accept(RaidSnapshot data) {
        Minecraft mc = Minecraft.m_91087_();

        // The NONE id ends the raid: all state resets and an open RaidScreen closes.
        if (data.id().equals(RaidSnapshot.NONE)) {
            snapshot = null;
            fired.clear();
            warned.clear();
            impact = 0;
            lastTick = 0;

            if (mc.f_91080_ instanceof RaidScreen) {
                mc.m_91152_(null);
            }

            return;
        }

        // Clears the once-only sets when the encounter changes or the tick goes backwards, so a
        // restarted or new fight can warn and fire again for reused ids.
        if (
                snapshot == null
                        || !data.id().equals(snapshot.id())
                        || data.tick() < lastTick
        ) {
            fired.clear();
            warned.clear();
        }

        RaidSnapshot previous = snapshot;

        snapshot = data;
        lastTick = data.tick();
        receivedAt = System.nanoTime();

        // A phase change shakes at 0.9 and plays the phase sound at pitch 0.8.
        if (previous != null && previous.phase() != data.phase()) {
            impact = .9f;

            sound(
                    RaidSounds.PHASE.get(),
                    .9f,
                    .8f
            );
        }

        if (data.open()) {
            if (mc.f_91080_ instanceof RaidScreen screen) {
                screen.rebuild();
            } else {
                mc.m_91152_(new RaidScreen());
            }
        }

        // Closes RaidScreen only on the step from COUNTDOWN to FIGHT; later FIGHT snapshots leave
        // it alone.
        if (
                data.state() == RaidEncounter.State.FIGHT
                        && mc.f_91080_ instanceof RaidScreen
                        && previous != null
                        && previous.state()
                        == RaidEncounter.State.COUNTDOWN
        ) {
            mc.m_91152_(null);
        }
    }

    public static void menu(RaidNetwork.MenuPacket data) {
        menu = data;
        // Clearing the snapshot hides raid visuals and sounds while the menu screen is shown.
        snapshot = null;
        Minecraft.m_91087_()
                .m_91152_(new RaidScreen());
    }

    // Snapshot tick plus the time since it arrived, capped at 5 ticks
    public static double clock() {
        if (snapshot == null) {
            return 0;
        }

        // Example: tick 100 with 30 ms since arrival gives 100 + 30,000,000/50,000,000 = 100.6;
        // after a one-second stall the result stops at 105 until the next snapshot.
        return snapshot.tick()
                + Math.min(
                5,
                Math.max(
                        0,
                        (System.nanoTime() - receivedAt)
                                / 50_000_000d
                )
        );
    }

    public static boolean visible() {
        Minecraft mc = Minecraft.m_91087_();

        return snapshot != null
                && mc.f_91073_ != null
                && mc.f_91074_ != null
                && mc.f_91073_.m_46472_()
                .equals(RaidArena.KEY);
    }

    @SubscribeEvent
    public static void tick(
            TickEvent.ClientTickEvent event
    ) {
        // Only the END phase counts, so each client tick runs this once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (!visible()) {
            return;
        }

        // Truncates the interpolated clock so it compares with whole attack ticks.
        int t = (int) clock();

        boolean warnSound = false;
        RaidAttack soundAttack = null;

        for (RaidAttack a : snapshot.attacks()) {

            // Set.add returns false for a known id, so an attack born at 10 and firing at 20
            // triggers the warning once during ticks 10 to 19.
            if (
                    t >= a.born()
                            && t < a.fire()
                            && warned.add(a.id())
            ) {
                warnSound = true;
            }

            if (
                    t >= a.fire()
                            && t < a.end()
                            && fired.add(a.id())
            ) {

                // Omega and meteor attacks raise the shake to 1.0, others to 0.5; max keeps a
                // stronger shake that is already running.
                impact = Math.max(
                        impact,
                        a.kind() == RaidAttack.Kind.OMEGA
                                || a.kind()
                                == RaidAttack.Kind.METEOR
                                ? 1.0f
                                : 0.5f
                );

                // Several attacks firing in one tick play a single sound, chosen from the last of
                // them in the list.
                soundAttack = a;
            }
        }

        if (warnSound) {
            sound(
                    RaidSounds.WARNING.get(),
                    .55f,
                    1
            );
        }

        if (soundAttack != null) {

            // Beam attacks use the beam sound and others the impact sound; omega plays at volume 1
            // and others at 0.7, and waves drop the pitch to 0.7.
            sound(
                    soundAttack.kind() == RaidAttack.Kind.BEAM
                            ? RaidSounds.BEAM.get()
                            : RaidSounds.IMPACT.get(),

                    soundAttack.kind()
                            == RaidAttack.Kind.OMEGA
                            ? 1
                            : .7f,

                    soundAttack.kind()
                            == RaidAttack.Kind.WAVE
                            ? .7f
                            : 1
            );
        }

        // Decay: 1.0 falls to 0.84 after one tick and below 0.1 after 14 ticks.
        impact *= .84f;

        // Forget ids of attacks no longer present in the snapshot
        if (fired.size() > 64) {
            fired.removeIf(id ->
                    snapshot.attacks()
                            .stream()
                            .noneMatch(
                                    a -> a.id() == id
                            )
            );
        }

        if (warned.size() > 64) {
            warned.removeIf(id ->
                    snapshot.attacks()
                            .stream()
                            .noneMatch(
                                    a -> a.id() == id
                            )
            );
        }
    }

    private static void sound(
            SoundEvent s,
            float volume,
            float pitch
    ) {
        LocalPlayer p =
                Minecraft.m_91087_().f_91074_;

        // Plays only while a local player exists; volume is scaled by RaidClientConfig.VOLUME.
        if (p != null) {
            p.m_5496_(
                    s,
                    volume
                            * RaidClientConfig.VOLUME
                            .get()
                            .floatValue(),
                    pitch
            );
        }
    }

    @SubscribeEvent
    public static void camera(
            ViewportEvent.ComputeCameraAngles e
    ) {
        // No shake while any screen is open.
        if (
                !visible()
                        || Minecraft.m_91087_()
                        .f_91080_ != null
        ) {
            return;
        }

        double strength =
                RaidClientConfig.SHAKE
                        .get()
                        * impact;

        // Pitch and roll oscillate at different rates of the clock (2.7 and 1.9), so the shake
        // does not follow a straight line; the pitch amplitude is 1.5 times the roll's, with SHAKE
        // times impact as the base.
        e.setPitch(
                e.getPitch()
                        + (float) (
                        Math.sin(clock() * 2.7)
                                * strength
                                * 1.5
                )
        );

        e.setRoll(
                e.getRoll()
                        + (float) (
                        Math.sin(clock() * 1.9)
                                * strength
                )
        );
    }

    @SubscribeEvent
    public static void unload(
            LevelEvent.Unload event
    ) {
        // Reacts only when m_5776_() is true for a Level whose key equals RaidArena.KEY; other
        // level unloads leave raid state alone.
        if (
                event.getLevel().m_5776_()
                        && event.getLevel()
                        instanceof Level level
                        && level.m_46472_()
                        .equals(RaidArena.KEY)
        ) {
            snapshot = null;

            warned.clear();
            fired.clear();

            impact = 0;
            lastTick = 0;

            Minecraft mc = Minecraft.m_91087_();

            if (mc.f_91080_ instanceof RaidScreen) {
                mc.m_91152_(null);
            }
        }
    }

    @SubscribeEvent
    public static void logout(
            ClientPlayerNetworkEvent.LoggingOut event
    ) {
        // Resets the menu to an empty packet as well as clearing the raid state.
        snapshot = null;

        menu = new RaidNetwork.MenuPacket(
                List.of(),
                0,
                0
        );

        warned.clear();
        fired.clear();

        impact = 0;
    }
}
