/*
 * Runs the client side of a boosted flight. When SONIC goes down and eligible() passes, numbered
 * request codes go out through AerialCombatClient, and the server answers with grant tags that
 * accept() checks and turns into a tier from 0 to 2 and a speed. While a tier is held, apply()
 * feeds the passed player a heading scaled by the cleared speed, and the START-phase tick handler
 * drops the boost once eligibility, the grant's age, the flight mode or the player's m_20182_() no
 * longer hold. All state is static and is reset by context(), which every entry point calls first,
 * whenever the client level or local player object changes. fov() and hud() only read the tier.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.AerialCombatService;
import com.dramenix.noeabosses.SonicFlightMotion;
import com.dramenix.noeabosses.UniverseCombatNetwork;
import com.dramenix.noeabosses.mixin.client.SonicFlightNativeAccess;
import com.dramenix.noeabosses.sense.SenseConfig;
import com.dramenix.noeabosses.sense.SensePowerResolver;
import com.dragonminez.client.flight.CombatFlightHandler;
import com.dragonminez.client.flight.FlightOrientationHandler;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class SonicFlightClient {
    private static ClientLevel world;
    private static LocalPlayer avatar;
    /**
     * Client ticks counted by tick(); updated and entered store its value at the last grant and at
     * the last tier change, so their differences give ages in ticks.
     */
    private static long tick;
    private static long updated;
    private static long entered;
    /**
     * Serial of the newest grant applied; -1 lets a first grant with serial 0 through, and every
     * later grant must carry a strictly larger one.
     */
    private static long serial = -1L;
    /**
     * Granted tier, clamped to 0..2; every check treats tier > 0 as an active boost.
     */
    private static int tier;
    /**
     * Flight mode read from the stats when the grant arrived; tick() stops the boost if it later
     * differs.
     */
    private static int mode;
    private static double speed;
    /**
     * Whether SONIC is held: it blocks a second press while down and makes a release send code 10
     * only once after a press.
     */
    private static boolean down;
    /**
     * Set once an eligible press has sent its request; a grant with tier above 0 is refused unless
     * this is true.
     */
    private static boolean context;
    /**
     * The m_20182_() value from the previous tick, compared with the current one to catch a large
     * jump while boosting.
     */
    private static Vec3 lastPosition;
    private static Vec3 heading = Vec3.f_82478_;
    private static String lastStop = "none";

    public static String stopReason() { return lastStop; }
    public static boolean active() { return tier > 0; }
    public static int tier() { return tier; }

    /**
     * True only when mc.f_91074_ and mc.f_91073_ exist, mc.f_91080_ is null, every listed player,
     * key and combat-state check passes, and the stats show flying with fly level 8 or more and no
     * stun, block, ki, action or technique charge. It runs on press, on every grant, every tick
     * and every apply(), so any failing condition ends the boost within one tick.
     */
    private static boolean eligible() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null || mc.f_91080_ != null || !p.m_6084_() || p.m_5833_()
                || p.m_20096_() || p.m_20159_() || p.m_6117_() || p.m_20072_()
                || p.m_20077_() || !mc.f_91066_.f_92085_.m_90857_() || mc.f_91066_.f_92087_.m_90857_()
                || mc.f_91066_.f_92096_.m_90857_() || mc.f_91066_.f_92095_.m_90857_()
                || KeyBinds.BLOCK_KEY.m_90857_()
                || ClientGrabState.isLocalParticipant()
                || ClientCloseRangeCombatState.isActive(p.m_19879_())
                || FastFlightAuraEvents.isLocalSuperDashActive()
                || CloseRangeCombatKeyMappings.ACTIVATE.m_90857_()
                || StepVanishClient.actionLocked()
                || FusionSceneClient.ownsCamera(p.m_20148_())
                || PlayerAttackHelper.isKiWeaponActive(p)) {
            return false;
        }
        StatsData s = SensePowerResolver.stats(p);
        return s != null && AerialCombatService.flying(s) && s.getSkills().getSkillLevel("fly") >= 8
                && !s.getStatus().isStunned() && !s.getStatus().isBlocking()
                && !s.getStatus().isChargingKi() && !s.getStatus().isActionCharging()
                && !s.getTechniques().isTechniqueCharging() && !s.getTechniques().isTechniqueChargeActive();
    }

    /**
     * Returns at once when the cached level and player match, so it is cheap at the top of every
     * entry point; otherwise all boost state and visuals are wiped, so nothing carries over to a
     * new level or player object.
     */
    private static void context() {
        Minecraft mc = Minecraft.m_91087_();
        if (world == mc.f_91073_ && avatar == mc.f_91074_) return;
        world = mc.f_91073_;
        avatar = mc.f_91074_;
        tier = 0;
        speed = 0;
        updated = 0;
        tick = 0;
        serial = -1L;
        context = false;
        down = false;
        lastPosition = null;
        heading = Vec3.f_82478_;
        clearNative();
        SonicFlightVisuals.clear();
    }

    private static void clearNative() {
        SonicFlightNativeAccess.noea$flightVector(Vec3.f_82478_);
        CombatFlightHandler.reset();
        FlightOrientationHandler.reset();
    }

    /**
     * Code 11 goes out only if a request was open or a tier was held; the native flight state and
     * the player's m_20256_ reset run only when a tier was held, so ending an unanswered request
     * leaves other movement alone.
     */
    public static void stop() {
        boolean owned = tier > 0;
        if (context || owned) AerialCombatClient.send(UniverseCombatNetwork.SONIC_STOP, 0);
        tier = 0;
        speed = 0;
        context = false;
        heading = Vec3.f_82478_;
        SonicFlightVisuals.removeLocal();
        if (!owned) return;
        clearNative();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && !FastFlightAuraEvents.isLocalSuperDashActive()
                && !ClientCloseRangeCombatState.isActive(mc.f_91074_.m_19879_())
                && !ClientGrabState.isLocalParticipant()) {
            mc.f_91074_.m_20256_(Vec3.f_82478_);
        }
    }

    /**
     * The reason is kept only when a boost was active, so the stops fired every idle tick never
     * overwrite the last real reason.
     */
    private static void stop(String reason) {
        if (active()) lastStop = reason;
        stop();
    }

    /**
     * Release sends code 10 only if a press was recorded; repeat actions and a second press while
     * down are ignored. down is set before eligible() runs, so a refused press still reports its
     * release. An eligible press sends code 8 with 1, then code 9 with the current tier.
     */
    private static void edge(int action) {
        context();
        if (action == GLFW.GLFW_RELEASE) {
            if (down) AerialCombatClient.send(UniverseCombatNetwork.SONIC_UP, 0);
            down = false;
            return;
        }
        if (action != GLFW.GLFW_PRESS || down) return;
        down = true;
        if (!eligible()) return;
        AerialCombatClient.send(UniverseCombatNetwork.SONIC_CONTEXT, 1);
        context = true;
        AerialCombatClient.send(UniverseCombatNetwork.SONIC_DOWN, tier);
    }

    @SubscribeEvent
    public static void key(InputEvent.Key e) {
        if (SonicFlightKeyMappings.SONIC.m_90832_(e.getKey(), e.getScanCode())) {
            edge(e.getAction());
        }
    }

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Pre e) {
        if (SonicFlightKeyMappings.SONIC.m_90830_(e.getButton())) edge(e.getAction());
    }

    /**
     * Tags from another dimension, without Source, or whose Now differs from world.m_46467_() by
     * more than 80 are dropped whole; the rest reach SonicFlightVisuals even when they describe
     * another player.
     */
    public static void accept(CompoundTag n) {
        context();
        if (world == null || avatar == null
                || !world.m_46472_().m_135782_().toString().equals(n.m_128461_("Dimension"))
                || !n.m_128403_("Source") || Math.abs(world.m_46467_() - n.m_128454_("Now")) > 80) return;
        SonicFlightVisuals.accept(n);
        // Only the newest grant addressed to the local player is applied
        if (!avatar.m_20148_().equals(n.m_128342_("Source"))
                || avatar.m_19879_() != n.m_128451_("Entity") || n.m_128454_("Serial") <= serial) return;
        serial = n.m_128454_("Serial");
        updated = tick;
        // Clamped to 0..2: a Tier of 5 becomes 2 and -3 becomes 0.
        int next = Math.max(0, Math.min(2, n.m_128451_("Tier")));
        double grant = n.m_128459_("Speed");
        // A positive grant is taken only while the request is open, the player still qualifies and
        // Speed is finite and within 0..6; any other positive grant ends the boost instead.
        if (next > 0 && (!context || !eligible() || !Double.isFinite(grant) || grant < 0 || grant > 6.0D)) {
            stop("invalid grant/context");
            return;
        }
        // Set here because a server drop to 0 does not pass through stop(reason).
        if (next == 0 && tier > 0) lastStop = "server stopped boost";
        // Any tier change resets the native flight state and StepVanishCamera; a drop to 0 also
        // calls m_20256_ under the same exceptions stop() uses.
        if (next != tier) {
            clearNative();
            if (next == 0 && tier > 0 && !FastFlightAuraEvents.isLocalSuperDashActive()
                    && !ClientCloseRangeCombatState.isActive(avatar.m_19879_())
                    && !ClientGrabState.isLocalParticipant()) {
                avatar.m_20256_(Vec3.f_82478_);
            }
            StepVanishCamera.reset();
        }
        if (next != tier) entered = tick;
        tier = next;
        speed = grant;
        StatsData s = SensePowerResolver.stats(avatar);
        // Missing stats store mode 0, so tick() then stops the boost unless the stats reappear
        // with mode 0.
        mode = s == null ? 0 : s.getStatus().getFlightMode();
    }

    /**
     * Highest priority and START phase only, so the boost is checked before other listeners on
     * this tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        context();
        tick++;
        Minecraft mc = Minecraft.m_91087_();
        if (avatar == null) return;
        boolean valid = eligible();
        StatsData s = SensePowerResolver.stats(avatar);
        // An ineligible player ends any boost; otherwise an active boost ends when no grant came
        // for over 20 ticks, stats are missing, the flight mode changed, or m_20182_() moved more
        // than 81.0 by m_82557_ since last tick.
        if (!valid) stop("input or flight state");
        else if (active() && (tick - updated > 20L || s == null || s.getStatus().getFlightMode() != mode
                || lastPosition != null && avatar.m_20182_().m_82557_(lastPosition) > 81.0D)) {
            stop("stale grant, mode change or correction");
        }
        // Keep the request alive while the key context is held
        if (valid && context && tick % 5L == 0L) AerialCombatClient.send(UniverseCombatNetwork.SONIC_CONTEXT, 1);
        lastPosition = avatar.m_20182_();
        // A non-null mc.f_91080_ clears down, so a release missed while it was set cannot block
        // the next press.
        if (mc.f_91080_ != null) down = false;
    }

    /**
     * Returns true when it has set the player's m_20256_ for the boost, false when no boost
     * applies; a player other than the cached one, or failed eligibility, also stops the boost.
     */
    public static boolean apply(LocalPlayer p) {
        if (!active()) return false;
        if (p != avatar || !eligible()) {
            stop("movement context");
            return false;
        }
        // heading persists across calls, updated by SonicFlightMotion.steer from its last value
        // and p.m_20154_(), and resets when the boost stops.
        heading = SonicFlightMotion.steer(heading, p.m_20154_());
        // A zero-speed grant still claims movement but passes Vec3.f_82478_.
        if (speed == 0.0D) {
            p.m_20256_(Vec3.f_82478_);
            return true;
        }
        var clearance = SonicFlightMotion.clearance(p, heading, speed);
        // A clearance speed below 0.04 not flagged as loading ends the boost; a loading result
        // keeps it going at the reduced speed.
        if (clearance.speed() < 0.04D && !clearance.loading()) {
            stop("solid obstacle");
            p.m_20256_(Vec3.f_82478_);
            return true;
        }
        Vec3 v = heading.m_82490_(clearance.speed());
        p.m_20256_(v);
        p.f_19789_ = 0.0F;
        return true;
    }

    @SubscribeEvent
    public static void fov(ComputeFovModifierEvent e) {
        if (!active() || SenseConfig.REDUCED_MOTION.get()) return;
        // The factor is tier*0.015 plus a tier*0.02 term that fades over 12 ticks from entry,
        // times MOTION: at tier 2, 6 ticks in, MOTION 1, the modifier is multiplied by 1 + 0.03 +
        // 0.04*0.5 = 1.05, settling at 1.03.
        e.setNewFovModifier(e.getNewFovModifier() * (float) (1.0D + (tier * 0.015D
                + tier * 0.02D * Math.max(0.0D, 1.0D - (tick - entered) / 12.0D)) * SenseConfig.MOTION.get()));
    }

    @SubscribeEvent
    public static void hud(RenderGuiOverlayEvent.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        if (!V090ClientState.guideDisplayEnabled() || !active() || mc.f_91080_ != null || mc.f_91066_.f_92062_
                || e.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        GuiGraphics g = e.getGuiGraphics();
        String text = tier == 2 ? "Double Break" : "Sonic Break";
        // Drawn only after the HOTBAR overlay; x is half of g.m_280182_(), y is g.m_280206_()
        // minus 84, and tier 2 reads Double Break while tier 1 reads Sonic Break.
        g.m_280137_(mc.f_91062_, text, g.m_280182_() / 2, g.m_280206_() - 84, 0xDBF5FF);
    }

    private SonicFlightClient() {
    }
}
