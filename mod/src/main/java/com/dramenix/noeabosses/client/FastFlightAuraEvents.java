/*
 * Drives client-side dash and flight aura particles, plus the burst drawn when two fighters clash
 * at close range. Network packets go to acceptNetworkState, which keeps the local player's
 * server-owned effect (mode, direction, expiry tick) in static fields and keeps other entities'
 * effects in REMOTE_TRAILS. At the end of each client tick, renderDashAuras advances a shared tick
 * counter and decides whether the local player's own Search Flight trail is on. It reports that
 * state to the server, then spawns particles for the local player and for every unexpired remote
 * entry. The public queries read the same fields against the same counter, so every expiry is
 * counted in these client ticks.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CloseRangeCombatParticles;
import com.dramenix.noeabosses.CloseRangeCombatState;
import com.dramenix.noeabosses.DeepSpaceNetwork;
import com.dramenix.noeabosses.NoeaClientConfig;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes only on the client, and all state is static, so one copy serves the whole session
 * until reset or until the world is left.
 */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class FastFlightAuraEvents {
    /**
     * Keyed by entity id, with one entry per non-local entity that has a dash effect. Each active
     * packet replaces the entry, an inactive packet removes it, and renderDashAuras prunes it once
     * tick passes expiresAt.
     */
    private static final Map<Integer, RemoteTrail> REMOTE_TRAILS = new HashMap<>();
    /**
     * Advanced once per END tick while a player and level exist and the pause check is false;
     * every deadline compares against it. It restarts at 0, and several queries require tick > 0
     * so that zeroed state never reads as active.
     */
    private static int tick = 0;
    private static boolean localTrailsEnabled = true;
    private static boolean localDashAuraEnabled = true;
    /**
     * Last Search Flight state sent to the server; a change from it is sent at once instead of
     * waiting for the five-tick resend.
     */
    private static boolean lastSentActive = false;
    /**
     * Recomputed every tick in renderDashAuras and read by isTexturedAuraActive for the local
     * player.
     */
    private static boolean localNativeActive = false;
    /**
     * Pushed to at least 8 ticks ahead by each active mode 1 packet; isForcedFastFlight uses the
     * later of this and localEffectUntilTick.
     */
    private static int localForcedUntilTick = 0;
    /**
     * Server-owned local effect: the clamped mode (0, 1 or 2), the tick it lasts until, and its
     * unit direction.
     */
    private static int localEffectUntilTick = 0;
    private static int localEffectMode = 0;
    /**
     * Also overwritten with the velocity direction during native Search Flight, so trailDirection
     * has something to fall back on once the player slows.
     */
    private static Vec3 localEffectDirection = Vec3.f_82478_;
    /**
     * Previous state of the charge key, kept so updateSearchAuraLatch reacts only to a fresh
     * press.
     */
    private static boolean chargeWasDown = false;
    /**
     * Half of Integer.MIN_VALUE, so tick - lastChargeTapTick stays huge without overflowing and
     * can never look like a double tap.
     */
    private static int lastChargeTapTick = Integer.MIN_VALUE / 2;
    /**
     * Toggled by a double tap of the charge key during Search Flight. While it is set, the aura
     * needs a flight key held and fades within LATCHED_AURA_FADE_TICKS once the keys are released.
     */
    private static boolean searchAuraLatched = false;
    /**
     * Deadline until which the Search Flight trail keeps showing after the speed check last
     * passed.
     */
    private static int localMomentumAuraUntilTick = 0;
    /**
     * Largest gap between two presses for them to count as a double tap; the comparison is
     * inclusive.
     */
    private static final int DOUBLE_TAP_WINDOW_TICKS = 7;
    /**
     * Grace period used when not latched: the trail lasts up to 90 ticks past the last fast tick,
     * as long as Search Flight stays on.
     */
    private static final int SEARCH_FLIGHT_MOMENTUM_GRACE_TICKS = 90;
    /**
     * Shorter grace used when latched, also the cap applied once flight keys are released.
     */
    private static final int LATCHED_AURA_FADE_TICKS = 6;

    private FastFlightAuraEvents() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;

        // On any throwable, only the remote trails, the counter and the sent flag are cleared; the
        // other local fields keep their values.
        try {
            renderDashAuras();
        } catch (Throwable ignored) {
            // Cosmetic path must never crash the client.
            REMOTE_TRAILS.clear();
            tick = 0;
            lastSentActive = false;
        }
    }

    /**
     * Applies one packet for an entity. effectMode is clamped to 0..2, so 5 becomes 2 and -1
     * becomes 0. A mode 0 packet is dropped while a mode 1 or 2 effect is still running for that
     * entity, so a plain trail update cannot cut a super dash short. Otherwise the state goes to
     * CombatAccentVisuals and is then stored in the local fields or in REMOTE_TRAILS.
     */
    public static void acceptNetworkState(int entityId, boolean active, boolean enabled, boolean dashAuraEnabled, int effectMode, double dx, double dy, double dz) {
        Minecraft minecraft = Minecraft.m_91087_();
        int safeMode = Math.max(0, Math.min(2, effectMode));
        if (safeMode == 0) {
            boolean local = minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == entityId;
            RemoteTrail remote = REMOTE_TRAILS.get(entityId);
            // Precedence groups this as (local && super dash running) || (!local && remote entry
            // still running in mode 1 or 2).
            if (local && isLocalSuperDashActive()
                    || !local && remote != null && remote.mode != 0 && tick <= remote.expiresAt) {
                return;
            }
        }

        // Called before the local/remote split, so both kinds of entity reach it; the aura flag
        // passed is both enabled flags ANDed.
        CombatAccentVisuals.dashState(entityId, active, safeMode, enabled && dashAuraEnabled);

        Vec3 suppliedDirection = new Vec3(dx, dy, dz);
        // A supplied vector whose squared length is at or below 1.0E-6 becomes zero rather than
        // being normalised.
        Vec3 safeDirection = suppliedDirection.m_82556_() > 1.0E-6 ? suppliedDirection.m_82541_() : Vec3.f_82478_;
        // A windup (mode 2) lasts 16 ticks from receipt and other modes 20, unless a later packet
        // refreshes it.
        int lifetime = safeMode == 2 ? 16 : 20;

        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == entityId) {
            SuperDashCameraController.acceptNetworkState(active, safeMode);
            localTrailsEnabled = enabled;
            localDashAuraEnabled = dashAuraEnabled;
            if (active) {
                localEffectMode = safeMode;
                localEffectDirection = safeDirection;
                // Math.max keeps any later deadline already set; at tick 50, an existing expiry of
                // 75 stays 75 rather than dropping to 70.
                localEffectUntilTick = Math.max(localEffectUntilTick, tick + lifetime);
                if (safeMode == 1) {
                    localForcedUntilTick = Math.max(localForcedUntilTick, tick + 8);
                }
            }
            if (!active) {
                // The dash ended: drop all server-owned local effect state.
                localForcedUntilTick = tick;
                localEffectUntilTick = tick;
                localEffectMode = 0;
                localEffectDirection = Vec3.f_82478_;
                // Clearing this lets a native trail that starts right after the dash be sent
                // without waiting for the five-tick resend.
                lastSentActive = false;
            }
        } else {
            if (!active) {
                // An inactive packet drops the entry at once instead of letting it run to its
                // expiry.
                REMOTE_TRAILS.remove(entityId);
            } else {
                // The whole entry is replaced, so the expiry restarts at tick + lifetime.
                REMOTE_TRAILS.put(entityId, new RemoteTrail(safeDirection, tick + lifetime,
                        safeMode, enabled, dashAuraEnabled));
            }
        }
    }

    /**
     * True while a mode 1 effect runs for the entity. For the local player it lasts up to the
     * later of the forced and effect deadlines, and only once tick is past 0. For others it lasts
     * up to the trail's expiry.
     */
    public static boolean isForcedFastFlight(int entityId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == entityId) {
            return tick > 0 && localEffectMode == 1
                    && tick <= Math.max(localForcedUntilTick, localEffectUntilTick);
        }

        RemoteTrail trail = REMOTE_TRAILS.get(entityId);
        return trail != null && trail.mode == 1 && tick <= trail.expiresAt;
    }

    /**
     * Counts modes 1 and 2 only; a running mode 0 effect is not a super dash here.
     */
    public static boolean isLocalSuperDashActive() {
        return tick > 0 && (localEffectMode == 1 || localEffectMode == 2)
                && tick <= localEffectUntilTick;
    }

    /**
     * Gives the stored direction only for a running mode 1 effect, and the zero vector otherwise,
     * windups included.
     */
    public static Vec3 superDashRenderDirection(int entityId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == entityId) {
            return localEffectMode == 1 && tick <= localEffectUntilTick
                    ? localEffectDirection : Vec3.f_82478_;
        }
        RemoteTrail trail = REMOTE_TRAILS.get(entityId);
        return trail != null && trail.mode == 1 && tick <= trail.expiresAt
                ? trail.direction : Vec3.f_82478_;
    }

    /**
     * Mode 2 windup check, which also needs the matching aura flag and dashAuraAllowed. For remote
     * ids the entity is looked up in the level, and a missing entity (null) passes
     * dashAuraAllowed.
     */
    public static boolean isWindupAuraActive(int entityId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == entityId) {
            return tick > 0 && localDashAuraEnabled && dashAuraAllowed(minecraft.f_91074_)
                    && localEffectMode == 2 && tick <= localEffectUntilTick;
        }
        RemoteTrail trail = REMOTE_TRAILS.get(entityId);
        return trail != null && trail.dashAuraEnabled && dashAuraAllowed(entity(entityId))
                && trail.mode == 2 && tick <= trail.expiresAt;
    }

    /**
     * For the local player, true during native Search Flight or a running mode 1 effect. For
     * others, true during any unexpired mode 0 or 1 trail. Both cases also need the aura flag and
     * dashAuraAllowed; the local branch has no tick > 0 check.
     */
    public static boolean isTexturedAuraActive(int entityId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == entityId) {
            return localDashAuraEnabled && dashAuraAllowed(minecraft.f_91074_)
                    && (localNativeActive || localEffectMode == 1 && tick <= localEffectUntilTick);
        }

        RemoteTrail trail = REMOTE_TRAILS.get(entityId);
        return trail != null && tick <= trail.expiresAt && trail.mode != 2
                ? trail.dashAuraEnabled && dashAuraAllowed(entity(entityId))
                : false;
    }

    /**
     * Uses the current velocity when its squared length is at least 0.0036 (0.06 per tick); slower
     * entities fall back to the last stored direction, which may be zero.
     */
    public static Vec3 trailDirection(int entityId, Vec3 currentVelocity) {
        if (currentVelocity.m_82556_() >= 0.0036) return currentVelocity.m_82541_();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == entityId) return localEffectDirection;
        RemoteTrail trail = REMOTE_TRAILS.get(entityId);
        return trail == null ? Vec3.f_82478_ : trail.direction;
    }

    /**
     * Order: Limit Breaker outer color, then the first resolved aura layer (cloned so the caller
     * gets its own array), then a fixed default; entities that are not players always get the
     * default.
     */
    public static float[] auraColor(LivingEntity entity) {
        if (entity instanceof Player player) {
            if (LimitBreakerVisuals.isActive(player)) return LimitBreakerVisuals.outerAura();
            List<AuraInfo> auras = resolveAuras(player);
            if (!auras.isEmpty()) return auras.get(0).rgb.clone();
        }
        return new float[] { 0.68F, 0.90F, 1.0F };
    }

    /**
     * Steps 0, 1, 2 and changes every two ticks; tick 7 gives 7 / 2 = 3, and floorMod(3, 3) = 0.
     */
    public static int animationFrame() {
        return Math.floorMod(tick / 2, 3);
    }

    /**
     * Spawns one beat of a close-range clash at the midpoint of the two entities' m_146892_
     * positions. It does nothing without a level, with effects hidden, with density at or below 0,
     * or unless both ids resolve to living entities. Particle counts come from the
     * FlowClashVisualPolicy budget for the tier and density. Mutual states add sparks, lightning,
     * streaks and after-images, and finishers or tier-flash beats end with a flash.
     */
    public static void spawnFlowBeat(int attackerId, int defenderId, CloseRangeCombatState state,
            int beat, int formTier) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || !NoeaClientConfig.CLOSE_COMBAT_EFFECTS_VISIBLE.get()) return;
        if (NoeaClientConfig.CLOSE_COMBAT_EFFECT_DENSITY.get() <= 0.0D) return;
        Entity firstEntity = level.m_6815_(attackerId);
        Entity secondEntity = level.m_6815_(defenderId);
        if (!(firstEntity instanceof LivingEntity first) || !(secondEntity instanceof LivingEntity second)) return;

        boolean mutual = state == CloseRangeCombatState.MUTUAL_EXCHANGE
                || state == CloseRangeCombatState.MUTUAL_FINISHER;
        FlowClashVisualPolicy.Budget budget =
                FlowClashVisualPolicy.budgetForTier(formTier, mutual,
                        NoeaClientConfig.CLOSE_COMBAT_EFFECT_DENSITY.get());
        int tier = budget.tier();
        int count = budget.haloParticles();
        Vec3 midpoint = first.m_146892_().m_82549_(second.m_146892_()).m_82490_(0.5D);
        CombatAccentVisuals.impact(first, second, state.isFinisher(), formTier);
        float[] firstColor = auraColor(first);
        float[] secondColor = auraColor(second);
        // Halo radius grows with tier; tier 2 in a mutual state gives 0.30 + 0.16 + 0.12 = 0.58.
        double radius = 0.30D + tier * 0.08D + (mutual ? 0.12D : 0.0D);

        // Halo points are spaced evenly on a circle, turned a bit more each beat, with even
        // indices in the attacker's color and odd ones in the defender's; a count of 0 skips the
        // loop, so count is never divided by zero.
        for (int index = 0; index < count; index++) {
            double angle = beat * 0.83D + index * Math.PI * 2.0D / count;
            double wave = Math.sin(angle * 2.0D + beat * 0.37D) * 0.20D;
            float[] color = (index & 1) == 0 ? firstColor : secondColor;
            // From tier 3, every fourth halo point uses DIVINE instead of AURA.
            level.m_7106_(tier >= 3 && (index & 3) == 0
                            ? MainParticles.DIVINE.get() : MainParticles.AURA.get(),
                    midpoint.f_82479_ + Math.cos(angle) * radius,
                    midpoint.f_82480_ + wave,
                    midpoint.f_82481_ + Math.sin(angle) * radius,
                    color[0], color[1], color[2]);
        }

        if (mutual) {
            int sparkCount = budget.contactSparks();
            for (int index = 0; index < sparkCount; index++) {
                // Sparks start at the midpoint with random velocity; the vertical term subtracts
                // 0.25 rather than 0.5, so it ranges from -0.0325 to 0.0975 and leans upward.
                level.m_7106_(CloseRangeCombatParticles.SPARK.get(), midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_,
                        (level.f_46441_.m_188500_() - 0.5D) * 0.18D,
                        (level.f_46441_.m_188500_() - 0.25D) * 0.13D,
                        (level.f_46441_.m_188500_() - 0.5D) * 0.18D);
            }
            for (int index = 0; index < budget.electricSparks(); index++) {
                double angle = beat * 1.31D + index * Math.PI * 2.0D
                        / Math.max(1, budget.electricSparks());
                double speed = 0.09D + tier * 0.015D;
                level.m_7106_(ParticleTypes.f_175830_,
                        midpoint.f_82479_ + Math.cos(angle) * 0.12D,
                        midpoint.f_82480_ + Math.sin(angle * 2.0D) * 0.10D,
                        midpoint.f_82481_ + Math.sin(angle) * 0.12D,
                        Math.cos(angle) * speed,
                        (level.f_46441_.m_188500_() - 0.35D) * speed,
                        Math.sin(angle) * speed);
            }
            for (int index = 0; index < budget.kiLightning(); index++) {
                float[] color = (index & 1) == 0 ? firstColor : secondColor;
                // Lightning is stacked vertically and centred on the midpoint; three bolts sit at
                // -0.18, 0 and +0.18.
                double offset = (index - (budget.kiLightning() - 1) * 0.5D) * 0.18D;
                level.m_7106_(MainParticles.KI_LIGHTNING.get(),
                        midpoint.f_82479_, midpoint.f_82480_ + offset, midpoint.f_82481_,
                        color[0], color[1], color[2]);
            }
            // Unit axis from attacker to defender; if they overlap it stays near zero, and lateral
            // does too.
            Vec3 axis = second.m_146892_().m_82546_(first.m_146892_());
            if (axis.m_82556_() > 1.0E-6D) axis = axis.m_82541_();
            // Horizontal perpendicular to the axis, whose length shrinks as the axis gets steeper.
            Vec3 lateral = new Vec3(-axis.f_82481_, 0.0D, axis.f_82479_);
            // Streaks switch sides between odd and even beats.
            double side = (beat & 1) == 0 ? 1.0D : -1.0D;
            int lineCount = budget.streaks();
            for (int index = 0; index < lineCount; index++) {
                // Each streak sits further out sideways and at its own height; `beat + index & 1`
                // parses as (beat + index) & 1, which alternates the push along or against the
                // axis.
                double spread = (index - (lineCount - 1) * 0.5D) * 0.35D;
                Vec3 origin = midpoint.m_82549_(lateral.m_82490_(side * (0.38D + index * 0.16D)))
                        .m_82520_(0.0D, spread, 0.0D);
                Vec3 motion = lateral.m_82490_(side * 0.055D)
                        .m_82549_(axis.m_82490_((beat + index & 1) == 0 ? 0.035D : -0.035D));
                level.m_7106_(CloseRangeCombatParticles.FLOW_LINE.get(),
                        origin.f_82479_, origin.f_82480_, origin.f_82481_,
                        motion.f_82479_, motion.f_82480_, motion.f_82481_);
            }
            // Extra burst every max(2, 5 - tier) beats: every 4th beat at tier 1, every 2nd from
            // tier 3 up.
            if (Math.floorMod(beat, Math.max(2, 5 - tier)) == 0) {
                level.m_7106_(ParticleTypes.f_235902_, midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_, 0.0D, 0.0D, 0.0D);
            }
            // Capped at 8; alternate images sit on an inner ring of 0.65 and an outer ring of
            // 1.05.
            int afterImages = Math.min(8, 2 + tier + budget.streaks());
            for (int index = 0; index < afterImages; index++) {
                double angle = beat * 1.73D + index * Math.PI * 2.0D / afterImages;
                double ring = 0.65D + (index & 1) * 0.40D;
                level.m_7106_(ParticleTypes.f_123759_,
                        midpoint.f_82479_ + Math.cos(angle) * ring, midpoint.f_82480_ + Math.sin(angle * 2.0D) * 0.38D,
                        midpoint.f_82481_ + Math.sin(angle) * ring,
                        Math.cos(angle) * 0.025D, 0.010D, Math.sin(angle) * 0.025D);
            }
        }

        // A flash interval of 0 or less turns tier flashes off and keeps floorMod from dividing by
        // zero.
        boolean tierFlash = budget.flashInterval() > 0
                && Math.floorMod(beat, budget.flashInterval()) == 0;
        if ((state.isFinisher() || tierFlash)
                && NoeaClientConfig.CLOSE_COMBAT_FLASH_INTENSITY.get() > 0.0D) {
            level.m_7106_(CloseRangeCombatParticles.FLASH.get(), midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_, 0, 0, 0);
        }
    }

    /**
     * Restores every field to its start value except the two enabled flags, which keep the last
     * values received.
     */
    public static void reset() {
        REMOTE_TRAILS.clear();
        tick = 0;
        localForcedUntilTick = 0;
        localEffectUntilTick = 0;
        localEffectMode = 0;
        localEffectDirection = Vec3.f_82478_;
        localNativeActive = false;
        lastSentActive = false;
        chargeWasDown = false;
        lastChargeTapTick = Integer.MIN_VALUE / 2;
        searchAuraLatched = false;
        localMomentumAuraUntilTick = 0;
    }

    /**
     * Per-tick driver. It clears state when there is no player or level and returns before tick
     * advances while m_91104_ is true. Otherwise it updates the latch, works out native Search
     * Flight, reports it when no server effect runs, and draws the local windup aura or trail.
     * Last, it walks REMOTE_TRAILS, pruning expired entries and drawing the rest.
     */
    private static void renderDashAuras() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer local = minecraft.f_91074_;
        ClientLevel level = minecraft.f_91073_;

        // Losing the player or level restarts everything, keeping the enabled flags the same way
        // reset does.
        if (local == null || level == null) {
            REMOTE_TRAILS.clear();
            tick = 0;
            localForcedUntilTick = 0;
            localEffectUntilTick = 0;
            localEffectMode = 0;
            localEffectDirection = Vec3.f_82478_;
            localNativeActive = false;
            lastSentActive = false;
            chargeWasDown = false;
            lastChargeTapTick = Integer.MIN_VALUE / 2;
            searchAuraLatched = false;
            localMomentumAuraUntilTick = 0;
            return;
        }
        // Returning before tick++ freezes every deadline for as long as this holds.
        if (minecraft.m_91104_()) return;
        tick++;
        // The latch is updated first, so a toggle made this tick already affects the flight checks
        // below.
        updateSearchAuraLatch(local);

        Vec3 velocity = local.m_20184_();
        boolean brakingBackwards = minecraft.f_91066_.f_92087_.m_90857_();
        boolean hasFlightInput = minecraft.f_91066_.f_92085_.m_90857_()
                || minecraft.f_91066_.f_92086_.m_90857_()
                || minecraft.f_91066_.f_92088_.m_90857_();
        // Braking wipes the momentum grace for good, not just for this tick.
        if (brakingBackwards) localMomentumAuraUntilTick = 0;
        // A running server mode 1 or 2 effect turns off native detection, the momentum grace and
        // the trail report below.
        boolean serverOwned = localEffectMode != 0 && tick <= localEffectUntilTick;
        // When latched, native flight also needs a movement key held.
        boolean directNativeFlight = !brakingBackwards
                && !serverOwned && (!searchAuraLatched || hasFlightInput)
                && isNativeFastSearchFlight(local, velocity);
        if (directNativeFlight) {
            // Each qualifying tick pushes the grace forward; at tick 100 it becomes 190 unlatched
            // or 106 latched.
            localMomentumAuraUntilTick = tick + (searchAuraLatched
                    ? LATCHED_AURA_FADE_TICKS : SEARCH_FLIGHT_MOMENTUM_GRACE_TICKS);
            if (velocity.m_82556_() > 1.0E-6D) localEffectDirection = velocity.m_82541_();
        }
        // Latched with no flight keys, the deadline is pulled in to at most 6 ticks ahead so the
        // aura fades quickly.
        if (searchAuraLatched && !hasFlightInput) {
            localMomentumAuraUntilTick = Math.min(localMomentumAuraUntilTick,
                    tick + LATCHED_AURA_FADE_TICKS);
        }
        // The grace keeps the trail after speed drops under the threshold, but only while Search
        // Flight is still on.
        boolean momentumGrace = !serverOwned && tick <= localMomentumAuraUntilTick
                && isSearchFlight(local);
        // Braking backwards suppresses the trail, including the momentum grace.
        boolean nativeLocalActiveNow = !brakingBackwards
                && (directNativeFlight || momentumGrace);
        localNativeActive = nativeLocalActiveNow;
        boolean localWindup = serverOwned && localEffectMode == 2;
        // The trail is driven by native Search Flight, a server-owned dash outside
        // its windup, or a still-running mode 0 effect.
        boolean localActive = localTrailsEnabled && nativeLocalActiveNow
                || serverOwned && !localWindup && localTrailsEnabled
                || localTrailsEnabled && tick <= localEffectUntilTick && localEffectMode == 0;
        Vec3 localDirection = trailDirection(local.m_19879_(), velocity);
        // Sends the native state every 5th tick and at once on any change, with a zero direction
        // when inactive, but never during a server effect.
        if (!serverOwned && (tick % 5 == 0 || nativeLocalActiveNow != lastSentActive)) {
            DeepSpaceNetwork.updateFlightTrail(nativeLocalActiveNow, nativeLocalActiveNow ? localDirection : Vec3.f_82478_);
            lastSentActive = nativeLocalActiveNow;
        } else if (serverOwned) {
            // Cleared during server effects so that a native trail starting right after one is
            // sent at once.
            lastSentActive = false;
        }

        // Needed only for the windup branch; the trail branch below checks dashAuraAllowed alone.
        boolean localDashAuraAllowed = localDashAuraEnabled && dashAuraAllowed(local);
        // Local effects are only drawn outside first person.
        boolean bodyVisible = !minecraft.f_91066_.m_92176_().m_90612_();

        // The windup aura, every 2nd tick, wins over the trail, which is drawn every 3rd tick.
        if (bodyVisible && tick % 2 == 0 && localWindup && localDashAuraAllowed) {
            renderBaseAura(level, local, tick);
        } else if (bodyVisible && tick % 3 == 0 && localActive && dashAuraAllowed(local)) {
            renderPlayerTrail(level, local, localDirection, tick);
        }

        // An explicit iterator lets expired entries be removed during the walk.
        Iterator<Map.Entry<Integer, RemoteTrail>> iterator = REMOTE_TRAILS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, RemoteTrail> entry = iterator.next();
            RemoteTrail trail = entry.getValue();
            if (tick > trail.expiresAt) {
                iterator.remove();
                continue;
            }
            Entity entity = level.m_6815_(entry.getKey());
            // Entities missing from the level, non-living ones and the local player are skipped
            // but kept until expiry.
            if (entity instanceof LivingEntity living && living != local) {
                // Mode 2 only ever draws the windup aura, never the trail.
                if (trail.mode == 2) {
                    if (trail.dashAuraEnabled && dashAuraAllowed(living) && tick % 2 == 0) {
                        renderBaseAura(level, living, tick);
                    }
                    continue;
                }
                if (trail.enabled && dashAuraAllowed(living) && tick % 3 == 0) {
                    // Same 0.0036 speed threshold as trailDirection, but read from the remote
                    // entity's own velocity.
                    Vec3 direction = living.m_20184_().m_82556_() >= 0.0036
                            ? living.m_20184_().m_82541_()
                            : trail.direction;
                    renderPlayerTrail(level, living, direction, tick);
                }
            }
        }
    }

    /**
     * Needs squared speed of at least 0.3025 (0.55 per tick) and Search Flight, plus a requested
     * aura when the config asks for one.
     */
    private static boolean isNativeFastSearchFlight(LocalPlayer player, Vec3 velocity) {
        if (velocity.m_82556_() < 0.3025) return false;
        if (NoeaClientConfig.SEARCH_FLIGHT_AURA_ONLY_WHILE_CHARGING.get() && !searchAuraRequested(player))
            return false;
        return isSearchFlight(player);
    }

    /**
     * Same speed and Search Flight test, without the charging requirement.
     */
    public static boolean isVisualSearchFlight(Player player) {
        return player != null && player.m_20184_().m_82556_() >= 0.3025
                && isSearchFlight(player);
    }

    /**
     * Search Flight means the fly skill is active and the flight mode is anything but 1; players
     * without stats data never count.
     */
    private static boolean isSearchFlight(Player player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> {
                    Skill fly = data.getSkills().getSkill("fly");
                    return fly != null && fly.isActive()
                            && data.getStatus().getFlightMode() != 1;
                })
                .orElse(false);
    }

    /**
     * The aura counts as requested while the charge key is down, while latched, or while the stats
     * show an active or permanent aura.
     */
    private static boolean searchAuraRequested(LocalPlayer player) {
        return KeyBinds.KI_CHARGE.m_90857_() || searchAuraLatched || StatsProvider
                .get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getStatus().isAuraActive() || stats.getStatus().isPermanentAura())
                .orElse(false);
    }

    /**
     * Acts on a fresh press of the charge key during Search Flight. A second press within 7 ticks
     * toggles the latch, shows a status message and resets the tap time, so a third press starts a
     * new pair. Presses at ticks 40 and 46 toggle; presses at 40 and 48 do not, and 48 becomes the
     * new first tap.
     */
    private static void updateSearchAuraLatch(LocalPlayer player) {
        boolean down = KeyBinds.KI_CHARGE.m_90857_();
        if (down && !chargeWasDown && isSearchFlight(player)) {
            if (tick - lastChargeTapTick <= DOUBLE_TAP_WINDOW_TICKS) {
                searchAuraLatched = !searchAuraLatched;
                lastChargeTapTick = Integer.MIN_VALUE / 2;
                player.m_5661_(Component.m_237113_(
                        "Search Flight aura: " + (searchAuraLatched ? "latched" : "normal")), true);
            } else {
                lastChargeTapTick = tick;
            }
        }
        // Updated every tick, even outside Search Flight, so a key held down while entering flight
        // does not count as a press.
        chargeWasDown = down;
    }

    /**
     * Blocks dash auras for client players whose EvilEyeClientRender form is 2 or more; every
     * other entity, null included, is allowed.
     */
    private static boolean dashAuraAllowed(Entity entity) {
        return !(entity instanceof AbstractClientPlayer player)
                || EvilEyeClientRender.form(player) < 2;
    }

    /**
     * Null when no level is loaded.
     */
    private static Entity entity(int entityId) {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(entityId);
    }

    /**
     * Draws one shell per resolved aura layer, with the layer index setting size and spin;
     * non-players get a single default layer.
     */
    private static void renderPlayerTrail(ClientLevel level, LivingEntity player, Vec3 direction, int age) {
        DirectionBasis basis = createBasis(direction.f_82479_, direction.f_82480_, direction.f_82481_);
        List<AuraInfo> auras = player instanceof Player actualPlayer ? resolveAuras(actualPlayer) : List.of(defaultAura());

        for (int index = 0; index < auras.size(); index++) {
            spawnHorizontalShell(level, player, basis, auras.get(index), index, age);
        }
    }

    /**
     * Each layer is a ring orbiting the entity's middle: 10 points at radius 0.64 for the first
     * layer, 6 at 0.48 for later ones. The points bob by up to 46% of the entity's height, and
     * later layers spin a little faster.
     */
    private static void renderBaseAura(ClientLevel level, LivingEntity entity, int age) {
        List<AuraInfo> auras = entity instanceof Player player
                ? resolveAuras(player) : List.of(defaultAura());
        double centerY = entity.m_20186_() + entity.m_20206_() * 0.52D;
        for (int layer = 0; layer < auras.size(); layer++) {
            AuraInfo aura = auras.get(layer);
            int points = layer == 0 ? 10 : 6;
            double radius = layer == 0 ? 0.64D : 0.48D;
            for (int index = 0; index < points; index++) {
                double angle = age * (0.22D + layer * 0.04D)
                        + index * Math.PI * 2.0D / points;
                double vertical = Math.sin(angle * 1.7D) * entity.m_20206_() * 0.46D;
                level.m_7106_(aura.particle,
                        entity.m_20185_() + Math.cos(angle) * radius,
                        centerY + vertical,
                        entity.m_20189_() + Math.sin(angle) * radius,
                        aura.rgb[0], aura.rgb[1], aura.rgb[2]);
            }
        }
    }

    /**
     * Builds at most three layers. With no stats it gives the default; with Limit Breaker active,
     * its two fixed layers. Otherwise it gives the active form's layers, or the character's own
     * color, then the stack form's. Form and character colors go through safeColor.
     */
    private static List<AuraInfo> resolveAuras(Player player) {
        ArrayList<AuraInfo> result = new ArrayList<>(3);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) {
            result.add(defaultAura());
            return result;
        }

        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        if (LimitBreakerVisuals.isActive(stats)) {
            result.add(new AuraInfo(MainParticles.AURA.get(), LimitBreakerVisuals.innerAura()));
            result.add(new AuraInfo(MainParticles.DIVINE.get(), LimitBreakerVisuals.outerAura()));
            return result;
        }

        FormConfig.FormData active = character.hasActiveForm() ? character.getActiveFormData() : null;
        if (active != null) {
            addFormAuras(result, active, character.getRgbAuraColor());
        } else {
            result.add(new AuraInfo(MainParticles.AURA.get(), safeColor(character.getRgbAuraColor(), null)));
        }

        FormConfig.FormData stack = character.hasActiveStackForm() ? character.getActiveStackFormData() : null;
        // Stack form layers are added only while there is room.
        if (stack != null && result.size() < 3) {
            addFormAuras(result, stack, character.getRgbAuraColor());
        }

        while (result.size() > 3) result.remove(result.size() - 1);
        return result;
    }

    /**
     * Adds the form's main layer and, if there is room, its extra layer; the extra color falls
     * back to the form's main color, and the main color falls back to the given fallback.
     */
    private static void addFormAuras(List<AuraInfo> result, FormConfig.FormData form, float[] fallback) {
        result.add(new AuraInfo(particleFor(form.getAuraType()), safeColor(form.getRgbAuraColor(), fallback)));
        if (form.hasExtraAura() && result.size() < 3) {
            result.add(new AuraInfo(particleFor(form.getExtraAuraType()),
                    safeColor(form.getRgbExtraAuraColor(), form.getRgbAuraColor())));
        }
    }

    /**
     * Only the type "god", in any case, selects DIVINE; every other value, null included, gives
     * AURA.
     */
    private static ParticleOptions particleFor(String type) {
        return "god".equalsIgnoreCase(type) ? MainParticles.DIVINE.get() : MainParticles.AURA.get();
    }

    private static AuraInfo defaultAura() {
        return new AuraInfo(MainParticles.AURA.get(), new float[] { 0.26F, 0.90F, 0.76F });
    }

    /**
     * Uses primary if it has at least three entries, else fallback, else a fixed default; the
     * result is always a new array clamped to 0.02..1.0, so {1.4, -0.3, 0.5} becomes {1.0, 0.02,
     * 0.5}.
     */
    private static float[] safeColor(float[] primary, float[] fallback) {
        float[] color = primary != null && primary.length >= 3
                ? primary
                : fallback;
        if (color == null || color.length < 3) {
            return new float[] { 0.26F, 0.90F, 0.76F };
        }
        return new float[] { clamp(color[0]), clamp(color[1]), clamp(color[2]) };
    }

    private static float clamp(float value) {
        return Math.max(0.02F, Math.min(1.0F, value));
    }

    /**
     * Spawns one trail shell behind the entity in the basis frame. It has a rotating ring 0.16
     * behind the body and wings of four mirrored points per step that taper over 3.85 blocks (3.05
     * for later layers). One or two random sparks follow. Later layers shrink by scale and switch
     * spin direction.
     */
    private static void spawnHorizontalShell(ClientLevel level, LivingEntity player, DirectionBasis basis,
            AuraInfo aura, int layer, int age) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double x = player.m_20185_();
        double y = player.m_20186_() + player.m_20206_() * 0.49D;
        double z = player.m_20189_();
        double scale = layer == 0 ? 1.0D : layer == 1 ? 0.72D : 0.52D;
        // Even layers turn one way at 0.28 rad per tick, odd layers the other way at 0.34.
        double phase = age * (layer % 2 == 0 ? 0.28D : -0.34D);
        int ringCount = layer == 0 ? 8 : 5;

        // Rotating ring just behind the body.
        for (int i = 0; i < ringCount; i++) {
            double angle = phase + Math.PI * 2.0D * i / ringCount;
            spawn(level, aura, x, y, z, basis, 0.16D,
                    Math.cos(angle) * 0.48D * scale, Math.sin(angle) * 0.30D * scale);
        }

        // Wings that narrow the further they trail behind.
        int lengthCount = layer == 0 ? 7 : 5;
        for (int i = 0; i < lengthCount; i++) {
            // fraction runs 0..1 along the wing; layer 0 step 3 of 7 gives 0.5, so behind = 0.32 +
            // 1.925 = 2.245 and horizontal = 0.10 + 0.155 = 0.255.
            double fraction = i / (double) Math.max(1, lengthCount - 1);
            double behind = 0.32D + fraction * (layer == 0 ? 3.85D : 3.05D);
            double remaining = 1.0D - fraction;
            double horizontal = (0.10D + remaining * 0.31D) * scale;
            double vertical = (0.05D + remaining * 0.20D) * scale;
            // Jitter fades to nothing at the tail and is shared by all four points of a step.
            double jitter = random.nextDouble(-0.045D, 0.045D) * remaining;
            spawn(level, aura, x, y, z, basis, behind, horizontal + jitter, vertical);
            spawn(level, aura, x, y, z, basis, behind, -horizontal + jitter, vertical);
            spawn(level, aura, x, y, z, basis, behind, horizontal + jitter, -vertical);
            spawn(level, aura, x, y, z, basis, behind, -horizontal + jitter, -vertical);
            // Every third step adds a centre point slightly further back.
            if (i % 3 == 0) {
                spawn(level, aura, x, y, z, basis, behind + 0.16D, jitter, 0.0D);
            }
        }

        int sparks = layer == 0 ? 2 : 1;
        for (int i = 0; i < sparks; i++) {
            double behind = 0.65D + random.nextDouble() * 3.20D;
            // Sparks spread less the further back they land, but never below 12% of full width.
            double remaining = Math.max(0.12D, 1.0D - behind / 4.10D);
            double angle = phase * 0.7D + random.nextDouble() * Math.PI * 2.0D;
            double spread = remaining * 0.47D * scale;
            spawn(level, aura, x, y, z, basis, behind,
                    Math.cos(angle) * spread, Math.sin(angle) * spread * 0.70D);
        }
    }

    /**
     * Offsets are in the basis frame: behind goes against the direction, right and up along the
     * two side axes.
     */
    private static void spawn(ClientLevel level, AuraInfo aura, double x, double y, double z,
            DirectionBasis basis, double behind, double right, double up) {
        double px = x - basis.dx * behind + basis.rx * right + basis.ux * up;
        double py = y - basis.dy * behind + basis.ry * right + basis.uy * up;
        double pz = z - basis.dz * behind + basis.rz * right + basis.uz * up;
        level.m_7106_(aura.particle, px, py, pz, aura.rgb[0], aura.rgb[1], aura.rgb[2]);
    }

    /**
     * Crosses the direction with world up, or with +Z when |dy| > 0.92, to get the right axis,
     * then crosses right with the direction for up. A zero direction gives right = +X and a zero
     * up axis. The direction is used as given, not normalised.
     */
    private static DirectionBasis createBasis(double dx, double dy, double dz) {
        double ax = 0.0D, ay = Math.abs(dy) > 0.92D ? 0.0D : 1.0D, az = Math.abs(dy) > 0.92D ? 1.0D : 0.0D;
        double rx = dy * az - dz * ay, ry = dz * ax - dx * az, rz = dx * ay - dy * ax;
        double length = Math.sqrt(rx * rx + ry * ry + rz * rz);
        if (length < 0.0001D) { rx = 1.0D; ry = 0.0D; rz = 0.0D; }
        else { rx /= length; ry /= length; rz /= length; }
        double ux = ry * dz - rz * dy, uy = rz * dx - rx * dz, uz = rx * dy - ry * dx;
        return new DirectionBasis(dx, dy, dz, rx, ry, rz, ux, uy, uz);
    }

    private record AuraInfo(ParticleOptions particle, float[] rgb) {}
    private record DirectionBasis(double dx, double dy, double dz, double rx, double ry, double rz,
                                  double ux, double uy, double uz) {}
    /**
     * expiresAt is an absolute value of tick; mode is the clamped 0..2 mode from the packet.
     */
    private record RemoteTrail(Vec3 direction, int expiresAt, int mode, boolean enabled, boolean dashAuraEnabled) {}
}
