/*
 * Keeps the client's copy of the sense state and turns it into view shake and HUD output. accept()
 * rebuilds the signal, master and objective maps from each server packet and may start an alert.
 * tick() polls keys, drops stale data and refreshes the entity and radius caches. camera() and
 * hud() read the same static fields every frame. setMode() is the only path that changes the
 * display mode and keeps the other mod's Ki sense and scouter HUD in step. context() resets
 * everything whenever the client level object changes.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.NoeaSounds;
import com.dramenix.noeabosses.sense.SenseAccess;
import com.dramenix.noeabosses.sense.SenseConfig;
import com.dramenix.noeabosses.sense.SenseNetwork;
import com.dramenix.noeabosses.sense.SensePolicy;
import com.dragonminez.client.gui.hud.ScouterHUD;
import com.dragonminez.client.systems.kisense.KiSenseState;
import com.dragonminez.client.util.KeyBinds;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class UniverseSenseClient {

    public static final String[] MODES = {"Off", "Health / Scouter", "Aura Sense", "Find Mode"};

    /**
     * Insertion-ordered and keyed by each entry's Id; accept caps them at 24, 64 and 16 entries.
     */
    public static final Map<UUID, CompoundTag> SIGNALS = new LinkedHashMap<>();
    public static final Map<UUID, CompoundTag> MASTERS = new LinkedHashMap<>();
    public static final Map<UUID, CompoundTag> OBJECTIVES = new LinkedHashMap<>();

    private static boolean objective;
    static final Map<UUID, LivingEntity> ENTITIES = new HashMap<>();
    static final Map<UUID, Double> RADII = new HashMap<>();

    public static int mode;
    public static boolean eligible;
    public static boolean detection = true;
    public static boolean waypoint;
    public static UUID tracked;
    private static ClientLevel world;
    /**
     * Local tick counter since the last level change; updated records it at each packet, and
     * alertUntil and pingUntil are deadlines on it.
     */
    private static long tick;
    private static long updated;
    private static long alertUntil;
    private static Vec3 alert = Vec3.f_82478_;
    private static int alertTier;
    private static long pingUntil;
    private static Vec3 pingPosition = Vec3.f_82478_;
    private static UUID pingId;
    private static boolean demo;
    private static int beforeDemoMode;
    private UniverseSenseClient() {}

    /**
     * Packets for another dimension change nothing. Signals and objectives are always rebuilt, but
     * masters only when the packet carries that list, so an update without it keeps the previous
     * masters.
     */
    public static void accept(CompoundTag packet) {
        Minecraft client = Minecraft.m_91087_();
        context();
        // Packets for another dimension are ignored
        if (world == null || !world.m_46472_().m_135782_().toString().equals(packet.m_128461_("Dimension")))
            return;
        eligible = packet.m_128471_("Eligible");
        detection = packet.m_128471_("Detection");
        updated = tick;
        tracked = packet.m_128403_("Tracked") ? packet.m_128342_("Tracked") : null;
        waypoint = packet.m_128471_("Waypoint");
        objective = packet.m_128471_("Objective");
        OBJECTIVES.clear();
        for (Tag tag : packet.m_128437_("Objectives", 10)) {
            CompoundTag objectiveTag = (CompoundTag) tag;
            // Entries without an Id are dropped and entries past the cap are ignored; a repeated
            // Id replaces the value but keeps its first position.
            if (OBJECTIVES.size() < 16 && objectiveTag.m_128403_("Id"))
                OBJECTIVES.put(objectiveTag.m_128342_("Id"), objectiveTag);
        }
        SIGNALS.clear();
        for (Tag tag : packet.m_128437_("Signals", 10)) {
            CompoundTag signal = (CompoundTag) tag;
            if (SIGNALS.size() < 24 && signal.m_128403_("Id")) SIGNALS.put(signal.m_128342_("Id"), signal);
        }
        if (packet.m_128441_("Masters")) {
            MASTERS.clear();
            for (Tag tag : packet.m_128437_("Masters", 10)) {
                CompoundTag signal = (CompoundTag) tag;
                if (MASTERS.size() < 64 && signal.m_128403_("Id")) MASTERS.put(signal.m_128342_("Id"), signal);
            }
        }
        if (!eligible && mode != 0) setMode(0, false);
        boolean nextDemo = packet.m_128471_("Demo");
        // Entering demo saves the mode and switches to find mode; leaving restores it only if
        // still in find mode, so a manual change made during the demo is kept.
        if (nextDemo && !demo) {
            beforeDemoMode = mode;
            setMode(3, false);
        } else if (!nextDemo && demo && mode == 3) {
            setMode(beforeDemoMode, false);
        }
        demo = nextDemo;
        if (detection && eligible && packet.m_128441_("AlertX") && client.f_91074_ != null) {
            alert = new Vec3(packet.m_128459_("AlertX"), packet.m_128459_("AlertY"), packet.m_128459_("AlertZ"));
            alertTier = Mth.m_14045_(packet.m_128451_("AlertTier"), 0, 3);
            alertUntil = tick + 16;
            pingId = packet.m_128403_("AlertId") ? packet.m_128342_("AlertId") : null;
            // Fallback ping point, 32 times the alert vector out from the player's eyes, used when
            // the alert names no signal.
            pingPosition = client.f_91074_.m_146892_().m_82549_(alert.m_82490_(32.0));
            pingUntil = tick + 50;
            // Louder with tier: SOUND 1.0 at tier 2 gives 1.0 * (0.45 + 0.24) = 0.69; a zero
            // setting skips the sound.
            float volume = (float) ((double) SenseConfig.SOUND.get() * (0.45 + 0.12 * alertTier));
            if (volume > 0) client.f_91074_.m_6330_(NoeaSounds.KI_ALERTS.get(SensePolicy.alertSound(alertTier)).get(),
                SoundSource.PLAYERS, volume, 1f);
            if (SenseConfig.FLASH.get() > 0) world.m_7106_(ParticleTypes.f_175830_,
                client.f_91074_.m_20185_(), client.f_91074_.m_20186_() + client.f_91074_.m_20206_() + 0.25,
                client.f_91074_.m_20189_(), 0, 0.06, 0);
        }
    }

    /**
     * Compares levels by identity, so leaving a world (null) also resets. mode is zeroed directly,
     * so no message or server request is sent.
     */
    private static void context() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != world) {
            world = current;
            SIGNALS.clear();
            MASTERS.clear();
            OBJECTIVES.clear();
            objective = false;
            ENTITIES.clear();
            RADII.clear();
            tracked = null;
            mode = 0;
            eligible = false;
            alertUntil = 0;
            updated = 0;
            tick = 0;
            pingUntil = 0;
            pingId = null;
            demo = false;
            beforeDemoMode = 0;
            KiSenseState.reset();
            ScouterHUD.setRenderingInfo(false);
        }
    }

    /**
     * Ineligible players are forced to 0; otherwise floorMod wraps, so 3 + 1 gives 0 and -1 gives
     * 3. Health mode shows the scouter HUD when SenseAccess.scouter is true and the combat Ki
     * sense view otherwise; other modes turn both off.
     */
    public static void setMode(int next, boolean send) {
        Minecraft client = Minecraft.m_91087_();
        mode = eligible ? Math.floorMod(next, MODES.length) : 0;
        boolean health = mode == 1;
        KiSenseState.set(health && client.f_91074_ != null && !SenseAccess.scouter(client.f_91074_)
            ? KiSenseState.Mode.COMBAT : KiSenseState.Mode.NONE);
        ScouterHUD.setRenderingInfo(health && client.f_91074_ != null && SenseAccess.scouter(client.f_91074_));
        if (send) SenseNetwork.request(SenseNetwork.DISPLAY, null, mode);
        if (client.f_91074_ != null)
            client.f_91074_.m_5661_(Component.m_237113_("Ki display: " + MODES[mode]
                + (eligible ? "" : " \u2014 learn Ki Sense or equip a scouter")), true);
    }

    public static void open() {
        SenseNetwork.request(SenseNetwork.REFRESH, null, 0);
        Minecraft.m_91087_().m_91152_(new UniverseSenseScreen());
    }

    public static void track(UUID id) {
        SenseNetwork.request(SenseNetwork.TRACK, id, 0);
        setMode(3, false);
    }

    /**
     * Keys are drained in both phases, but the counter and caches advance only in END.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft client = Minecraft.m_91087_();
        context();
        if (world == null || client.f_91074_ == null) return;
        while (KeyBinds.KI_SENSE.m_90859_()) if (client.f_91080_ == null) setMode(mode + 1, true);
        while (UniverseSenseKeys.SCAN.m_90859_()) if (client.f_91080_ == null) open();
        if (event.phase != TickEvent.Phase.END) return;
        tick++;
        // Over 20 ticks without a packet counts as lost data; tracked, masters and objectives are
        // kept.
        if (tick - updated > 20) { SIGNALS.clear(); ENTITIES.clear(); pingUntil = 0; }
        if (!client.f_91074_.m_6084_()) { SIGNALS.clear(); ENTITIES.clear(); pingUntil = 0; if (mode != 0) setMode(0, true); }
        // Rebuilt every fifth tick from at most 1024 world entities, so a signal beyond that count
        // gets no cached entity.
        if (tick % 5 == 0) {
            ENTITIES.clear();
            int inspected = 0;
            for (Entity entity : world.m_104735_()) {
                if (++inspected > 1024) break;
                if (entity instanceof LivingEntity living && SIGNALS.containsKey(entity.m_20148_())) ENTITIES.put(entity.m_20148_(), living);
            }
            // Keeps RADII to current signals; the loop below seeds a new id with its reported
            // radius and moves others a quarter of the gap per tick, so 10 toward 20 gives 12.5,
            // then 14.375.
            RADII.keySet().retainAll(SIGNALS.keySet());
        }
        // Ease each displayed radius toward the latest reported value
        for (Map.Entry<UUID, CompoundTag> signal : SIGNALS.entrySet())
            RADII.merge(signal.getKey(), signal.getValue().m_128459_("Radius"),
                (old, next) -> old + (next - old) * 0.25);
    }

    public static Vec3 position(CompoundTag signal) {
        return new Vec3(signal.m_128459_("X"), signal.m_128459_("Y"), signal.m_128459_("Z"));
    }

    /**
     * The bearing atan2(-dx, dz) minus the player's yaw is wrapped around zero: within 25 degrees
     * is Ahead, beyond 155 Behind, negative Left, positive Right. A target along +Z with yaw 0
     * gives 0, so Ahead; more than 8 blocks of height adds a suffix.
     */
    public static String direction(Vec3 position) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return "";
        Vec3 offset = position.m_82546_(player.m_20182_());
        double yaw = Mth.m_14175_(Math.toDegrees(Math.atan2(-offset.f_82479_, offset.f_82481_)) - player.m_146908_());
        String side = Math.abs(yaw) < 25 ? "Ahead" : Math.abs(yaw) > 155 ? "Behind" : yaw < 0 ? "Left" : "Right";
        return side + (offset.f_82480_ > 8 ? " / above" : offset.f_82480_ < -8 ? " / below" : "");
    }

    /**
     * Masters in another dimension show only their destination. Distance is rounded to a multiple
     * of 4: 37 m gives 9.25, then 9, then 36; 38 m gives 9.5, then 10, then 40.
     */
    public static String description(CompoundTag signal, boolean master) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || client.f_91073_ == null) return "";
        if (master && !signal.m_128461_("Dimension").equals(client.f_91073_.m_46472_().m_135782_().toString()))
            return "Destination: " + signal.m_128461_("Dimension");
        // Distance rounded to the nearest 4 m
        int range = (int) (Math.round(client.f_91074_.m_20182_().m_82554_(position(signal)) / 4.0) * 4);
        return (master ? signal.m_128471_("Live") ? "Detected \u2022 " : "Last known \u2022 " : "~") + range + " m \u2022 " + direction(position(signal));
    }

    /**
     * phase runs 0..16 over the alert's 16 ticks, so the sine pulse starts at 0, peaks at phase 8
     * and falls back to 0 as the pitch is lowered.
     */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft client = Minecraft.m_91087_();
        if (alertUntil <= tick || client.f_91074_ == null || client.f_91080_ != null || SenseConfig.REDUCED_MOTION.get()) return;
        double phase = 16 - (alertUntil - tick) + event.getPartialTick();
        double shake = Math.sin(Math.min(1, phase / 16.0) * Math.PI) * (double) SenseConfig.MOTION.get();
        event.setPitch(event.getPitch() - (float) (0.3 * shake));
    }

    @SubscribeEvent
    public static void hud(RenderGuiOverlayEvent.Post event) {
        Minecraft client = Minecraft.m_91087_();
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type() || client.f_91074_ == null || client.f_91066_.f_92062_) return;
        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.m_280182_(), height = graphics.m_280206_();
        if (mode != 0 && client.f_91080_ == null) {
            graphics.m_280056_(client.f_91062_, MODES[mode], width - client.f_91062_.m_92895_(MODES[mode]) - 40, 8, 0xAACFDB, true);
        }
        if (mode == 3 && eligible && client.f_91080_ == null) {
            // Objectives win when objective is set, then masters for a waypoint, else live
            // signals.
            CompoundTag target = tracked == null ? null
                : (objective ? OBJECTIVES : waypoint ? MASTERS : SIGNALS).get(tracked);
            String name = tracked == null ? "Open Scan / Track to choose a signature"
                : target == null ? "Signal lost" : target.m_128461_("Name");
            String state = target == null ? (tracked == null ? "X \u2192 Ki Actions"
                : "Waiting for a detectable signal") : description(target, waypoint);
            // Drawn in the world only with data at most 20 ticks old and a matching dimension, if
            // one is named; otherwise shown as centered text.
            boolean onScreen = target != null && tick - updated <= 20
                && (!target.m_128441_("Dimension") || client.f_91073_.m_46472_().m_135782_()
                    .toString().equals(target.m_128461_("Dimension")));
            if (!onScreen) {
                graphics.m_280137_(client.f_91062_, name, width / 2, 60,
                    target == null ? 0xB0B5BC : 0xDEEFF4);
                graphics.m_280137_(client.f_91062_, state, width / 2, 73, 0x98BEC8);
                if (target != null && !waypoint) {
                    double distance = client.f_91074_.m_20182_().m_82554_(position(target));
                    // One bar is lost per 32 blocks, clamped to 1..4: 10 m gives 4, 70 m gives 2,
                    // 150 m gives 1.
                    int strength = Mth.m_14045_(4 - (int) (distance / 32.0), 1, 4);
                    graphics.m_280137_(client.f_91062_, "Signal " + "|".repeat(strength), width / 2, 85, 0x8ED3CF);
                }
            }
            // Skipped while a surge ping for the same id is showing, so the target is not drawn
            // twice.
            if (onScreen && (!detection || pingUntil <= tick || !tracked.equals(pingId) || !(SenseConfig.FLASH.get() > 0))) {
                boolean remembered = waypoint && !objective && !target.m_128471_("Live");
                UniverseSensePing.draw(graphics, position(target).m_82520_(0, 1, 0), name, remembered ? 0xE8BF72 : 0x73EBEF, false, remembered);
            }
        }
        // A surge with an id follows that signal and vanishes if the signal is gone; one without
        // an id uses the fixed fallback point.
        if (eligible && detection && pingUntil > tick && client.f_91080_ == null && SenseConfig.FLASH.get() > 0) {
            CompoundTag source = pingId == null ? null : SIGNALS.get(pingId);
            if (pingId == null || source != null)
                UniverseSensePing.draw(graphics, source == null ? pingPosition : position(source).m_82520_(0, 1, 0),
                    "Ki surge", alertTier >= 2 ? 0xFF735E : 0xF6D97D, true, false);
        }
        if (alertUntil > tick && SenseConfig.FLASH.get() > 0 && client.f_91080_ == null) {
            double yaw = Math.toRadians(Mth.m_14175_(Math.toDegrees(Math.atan2(-alert.f_82479_, alert.f_82481_)) - client.f_91074_.m_146908_()));
            int x = (int) (width / 2.0 + Math.sin(yaw) * (width / 2 - 36));
            int y = Math.cos(yaw) >= 0 ? 46 : height - 54;
            // Fades over the last 5 ticks: FLASH 1.0 with 2 ticks left gives 150 * 0.4 = 60 in the
            // top color byte.
            int alpha = (int) (150 * (double) SenseConfig.FLASH.get() * Math.min(1, (alertUntil - tick) / 5.0));
            graphics.m_280509_(x - 22, y - 4, x + 22, y - 1, alpha << 24 | 0xBAE8EF);
            graphics.m_280137_(client.f_91062_, (alert.f_82480_ > 0.25 ? "\u2191 " : alert.f_82480_ < -0.25 ? "\u2193 " : "")
                + SensePolicy.label(alertTier), x, y, 0xC6E5ED);
        }
    }
}
