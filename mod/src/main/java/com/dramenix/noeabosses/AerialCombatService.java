/*
 * Keeps each player's close-range combat state on the server and turns client inputs into light
 * strings, heavy enders, approach lunges, pursuit dashes and knockback launches. input() checks
 * the request rate and sequence, then sets Actor fields such as pending, lunge, chargeAt and the
 * buffer. The per-player tick advances those timers, calling advanceLunge, finishPursuit, impact
 * and releaseEnder when their ticks arrive, and sync pushes a state tag to the client. Impacts go
 * through the native damage path while a thread-local Damage marker lets the damage and knockback
 * listeners recognise the hit. ACTORS, LAUNCHES and CONTACTS are plain HashMaps shared by these
 * handlers and cleared on logout, death, dimension change and server stop.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.raid.RaidBrolyEntity;
import com.dramenix.noeabosses.raid.RaidService;
import com.dramenix.noeabosses.sense.SensePowerResolver;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skill;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side state for close-range combat: light strings, heavy enders, lunges, pursuits and launches. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class AerialCombatService {
    /**
     * Per-player combat state. Tick fields use -1 or -100 to mean unset, so checks such as now -
     * contextAt <= 15 fail until a real tick is stored.
     */
    static final class Actor {
        UUID target = UniverseCombatNetwork.NONE;
        String dimension = "";
        /**
         * sequence starts at -1, so the first accepted input only needs a sequence of 0 or more.
         * lastSync starts at -1, so the first sync always sends. readyAt, expires and hitAt start
         * at 0.
         */
        long sequence = -1L, contextAt = -100L, readyAt, expires, hitAt, chargeAt = -1L, lastSync = -1L;
        /**
         * The *Down flags make each held button act once per press. pursuitTap and rear remember
         * the previous pursuit tap for double-tap detection. confirmed counts connected lights in
         * the current string. pending is the branch of the scheduled strike, or -1 when none is
         * scheduled.
         */
        boolean lightDown, rightDown, heavyDown, pursuitDown, guardFallback; long pursuitTap = -100L, pursuitAt = -1L; boolean rear; int confirmed, pending = -1, variant;
        /**
         * Tick of the last connected hit, sent to the client with contactStage and contactBranch.
         */
        long contactAt = -100L;
        int contactStage, contactBranch = -1;
        /**
         * requestTick and requests count the inputs received in one tick for the rate limit in
         * input().
         */
        long requestTick = -1L;
        int requests;
        /**
         * Copied from nextLunge each time a dash starts, so the client can tell one dash from the
         * next.
         */
        long lungeSerial;
        /**
         * finisherUntil is the deadline for a heavy ender queued behind the light string.
         * finisherFlags are the input flags to replay for it, and finisherContacts is the
         * confirmed count at which it fires.
         */
        long finisherUntil = -1L; int finisherFlags, finisherContacts;
        /**
         * charge is the ratio from a held heavy, and it scales damage and launch. result is the
         * status text sent by sync.
         */
        double charge; String result = ""; Lunge lunge;
        /**
         * Light presses that arrive while the actor is busy, taken once it is free.
         */
        final AerialCombatPolicy.InputBuffer buffer = new AerialCombatPolicy.InputBuffer();

        /**
         * Clears only the in-flight strike state. Target, dimension, sequence, button flags,
         * readyAt, expires and result survive, so callers that need a full stop also clear
         * contextAt and the button flags themselves.
         */
        void reset() {
            confirmed = 0;
            pending = -1;
            chargeAt = -1L;
            variant = 0;
            lunge = null;
            pursuitAt = -1L;
            finisherUntil = -1L;
            buffer.clear();
            contactAt = -100L;
        }
    }

    /**
     * A dash toward the target, captured when it starts and stepped each tick by advanceLunge.
     */
    private static final class Lunge {
        final Vec3 direction;
        final Vec3 start;
        final boolean ground;
        /**
         * branch is the strike to schedule on arrival. last is the position seen on the previous
         * tick, and travelled is the total distance covered so far.
         */
        final long until; final int branch; Vec3 last; double travelled;

        Lunge(ServerPlayer player, LivingEntity target, int branch, long now) {
            this.ground = CombatLungeMotion.grounded(player);
            // start and last both begin at the current position, so the first advanceLunge
            // measures from here.
            this.start = this.last = player.m_20182_(); this.branch = branch;
            // Vector from the player's box centre to the target's box centre.
            Vec3 desired = target.m_20191_().m_82399_().m_82546_(player.m_20191_().m_82399_());
            // A ground lunge drops the vertical part before normalising, so it stays level. A
            // target stacked almost straight above then gives a tiny vector, which
            // approachOrStrike rejects when its squared length is under 0.5.
            this.direction = (ground ? desired.m_82542_(1D, 0D, 1D) : desired).m_82541_();
            // Deadline is now + 13 plus f_8943_/50 clamped to 0..6. For example, f_8943_ = 120
            // adds 2 (until = now + 15), and 400 would add 8, clamped to 6 (now + 19).
            this.until = now + 7L + 6L + Math.min(6, Math.max(0, player.f_8943_ / 50));
        }
    }

    public static boolean lunging(ServerPlayer player) {
        Actor actor = ACTORS.get(player.m_20148_());
        return actor != null && actor.lunge != null;
    }

    /**
     * hitAt keeps its old value after an impact, so it is returned only while a strike is pending.
     * Otherwise the result is -1.
     */
    public static long pendingImpact(ServerPlayer player) {
        Actor actor = ACTORS.get(player.m_20148_());
        return actor != null && actor.pending >= 0 ? actor.hitAt : -1L;
    }

    /**
     * Pursuit and launch are cancelled before the actor lookup, so they stop even for a player
     * with no Actor. Everything else is cleared, including blocking, and the result is synced.
     */
    public static void disable(ServerPlayer player) {
        FlyClashService.cancelCombatPursuit(player);
        cancelLaunch(player);
        Actor actor = ACTORS.get(player.m_20148_());
        if (actor == null) return;
        actor.reset();
        actor.contextAt = -100L;
        actor.guardFallback = false;
        actor.pursuitDown = false;
        actor.heavyDown = false;
        actor.rightDown = false;
        actor.lightDown = false;
        actor.pursuitTap = -100L;
        StatsData stats = SensePowerResolver.stats(player);
        if (stats != null) stats.getStatus().setBlocking(false);
        actor.result = "";
        sync(player, actor, player.m_9236_().m_46467_());
    }

    public record LungeSnapshot(boolean active, Vec3 direction, boolean ground, double remaining) {}

    /**
     * remaining is the lunge budget minus the distance travelled, floored at 0. With no lunge, an
     * inactive snapshot with a zero vector is returned.
     */
    public static LungeSnapshot inspectLunge(ServerPlayer player) {
        Actor actor = ACTORS.get(player.m_20148_());
        Lunge lunge = actor == null ? null : actor.lunge;
        return lunge == null ? new LungeSnapshot(false, Vec3.f_82478_, false, 0D)
                : new LungeSnapshot(true, lunge.direction, lunge.ground,
                Math.max(0D, CombatLungePolicy.distance(lunge.ground) - lunge.travelled));
    }

    /**
     * speed is the length of the requested velocity, distance caps the progress along direction,
     * and until is the expiry tick.
     */
    private record Launch(String dimension, Vec3 start, Vec3 direction, double speed, double distance, long until) {}

    /**
     * Keyed by the launched entity's UUID. launch() admits at most 128 distinct entries.
     */
    private static final Map<UUID, Launch> LAUNCHES = new HashMap<>();

    /**
     * Marks the one hit now being dealt. observed is set when DamageDealtEvent reports this pair,
     * and connected when that event had positive damage that was neither blocked nor parried.
     */
    private static final class Damage {
        final UUID source, target; boolean observed, connected; double raidFactor = 1D;
        Damage(LivingEntity attacker, LivingEntity victim) { source = attacker.m_20148_(); target = victim.m_20148_(); }
    }

    /**
     * True only when stats exist and the fly skill has a level above 0 and is active.
     */
    public static boolean flying(StatsData stats) {
        Skill fly = stats == null ? null : stats.getSkills().getSkill("fly");
        return fly != null && fly.getLevel() > 0 && fly.isActive();
    }
    /**
     * True only on the thread running impact(), inside its try block, for the exact source and
     * victim of that hit.
     */
    public static boolean ownsHit(LivingEntity source, LivingEntity victim) { Damage hit = DAMAGE.get();
        return hit != null && hit.source.equals(source.m_20148_()) && hit.target.equals(victim.m_20148_()); }

    /**
     * Outside an owned hit this is 1. Inside one it is the raidFactor set in impact().
     */
    public static double raidDamageFactor(LivingEntity source, LivingEntity victim) {
        return ownsHit(source, victim) ? DAMAGE.get().raidFactor : 1D;
    }

    /**
     * Runs on every validContext call, so it runs each tick while a context is live. It requires
     * the feature and raid permission, a living non-spectator, matching f_36096_ and f_36095_
     * references, two empty hands, no ki weapon, no exclusive or locked movement, a created
     * character, a combat mode allowed for the current ground or flight state, and no stun or any
     * kind of charging.
     */
    public static boolean eligible(ServerPlayer player) { if (!ExperimentalFeatures.combat(player) || !RaidService.canAct(player)) return false;
        StatsData stats = SensePowerResolver.stats(player);
        return player.m_6084_() && !player.m_5833_() && player.f_36096_ == player.f_36095_ && !player.m_6117_()
                && player.m_21205_().m_41619_() && player.m_21206_().m_41619_() && !PlayerAttackHelper.isKiWeaponActive(player)
                && !UniverseMovement.exclusive(player) && !StepVanishService.actionLocked(player)
                && stats != null && stats.getStatus().isHasCreatedCharacter()
                && CombatLungePolicy.combatMode(CombatLungeMotion.grounded(player), flying(stats), stats.getStatus().getFlightMode())
                && !stats.getStatus().isStunned() && !stats.getStatus().isChargingKi() && !stats.getStatus().isActionCharging()
                && !stats.getTechniques().isTechniqueCharging() && !stats.getTechniques().isTechniqueChargeActive();
    }

    /**
     * Gets or creates the Actor and ties it to the player's current dimension key.
     */
    private static Actor actor(ServerPlayer player) {
        Actor actor = ACTORS.computeIfAbsent(player.m_20148_(), ignored -> new Actor());
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        // A freshly created Actor has dimension "", so it always fails this test once and is
        // replaced by one stamped with the dimension. An actor left over from another dimension is
        // thrown away whole, and its sequence restarts at -1.
        if (!dimension.equals(actor.dimension)) {
            actor = new Actor();
            actor.dimension = dimension;
            ACTORS.put(player.m_20148_(), actor);
        }
        return actor;
    }

    /**
     * Entry point for every client combat input. The order is rate limit, then sequence, then
     * sonic-flight routing, then button releases and guard handling, then eligibility, then
     * context, then strikes. Because of this order, releases clear their held flags even when the
     * player is ineligible.
     */
    public static void input(ServerPlayer player, UniverseCombatNetwork.Input input) {
        Actor actor = actor(player);
        long now = player.m_9236_().m_46467_();
        // The counter restarts when the tick changes, so the 25th input within one tick and every
        // later one in that tick are rejected.
        if (actor.requestTick != now) { actor.requestTick = now; actor.requests = 0; }
        if (++actor.requests > 24) { CombatDiagnostics.record(player, "reject", "rate-limit"); return; }
        // Sequences must rise strictly. A repeat or an older sequence is dropped. Inputs dropped
        // by the rate limit do not advance the sequence.
        if (input.sequence() < 0L || input.sequence() <= actor.sequence) { CombatDiagnostics.record(player, "reject", "duplicate-sequence"); return; }
        CombatDiagnostics.record(player, "input", input.action() + " seq=" + input.sequence() + " target=" + input.target() + " owner=pending:" + actor.pending + "/lunge:" + (actor.lunge != null));
        // Stored before dispatch, so an input that a later check rejects still uses up its
        // sequence number.
        actor.sequence = input.sequence();
        // Actions 8 to 11 belong to sonic flight.
        if (input.action() >= UniverseCombatNetwork.SONIC_CONTEXT && input.action() <= UniverseCombatNetwork.SONIC_STOP) {
            SonicFlightService.input(player, input);
            return;
        }
        // With the feature off, every non-flight input turns into a full disable.
        if (!ExperimentalFeatures.combat(player)) { disable(player); return; }
        // A light press (1) or right press (3) ends sonic flight before combat handles it.
        if (input.action() == UniverseCombatNetwork.LIGHT_DOWN || input.action() == UniverseCombatNetwork.SECONDARY_DOWN) SonicFlightService.stop(player);
        if (input.action() == UniverseCombatNetwork.TRAIN) { StepVanishService.beginLesson(player); return; }
        if (input.action() == UniverseCombatNetwork.CANCEL_LESSON) { StepVanishService.cancelLesson(player); return; }
        // Action 5 is a full cancel: strike state, context and all button flags are cleared, then
        // the result is synced.
        if (input.action() == UniverseCombatNetwork.CANCEL) { actor.reset(); actor.contextAt = -100L; actor.pursuitDown = false; actor.heavyDown = false; actor.rightDown = false; actor.lightDown = false; actor.pursuitTap = -100L; sync(player, actor, now); return; }
        if (input.action() == UniverseCombatNetwork.LIGHT_UP) { actor.lightDown = false; return; }
        // A heavy release only matters while charging, because releaseEnder returns at once
        // otherwise.
        if (input.action() == UniverseCombatNetwork.HEAVY_UP) { actor.heavyDown = false; releaseEnder(player, actor, now); return; }
        if (input.action() == UniverseCombatNetwork.PURSUIT_UP) { actor.pursuitDown = false; return; }
        if (input.action() == UniverseCombatNetwork.SECONDARY_UP) { actor.rightDown = false; actor.guardFallback = false; releaseEnder(player, actor, now);
            StatsData stats = SensePowerResolver.stats(player);
            if (stats != null) stats.getStatus().setBlocking(false); return; }
        // Right press. It tries Step Vanish when a threat exists, otherwise either guards or
        // extends the string into an ender.
        if (input.action() == UniverseCombatNetwork.SECONDARY_DOWN) {
            if (actor.rightDown) return;
            actor.rightDown = true; actor.guardFallback = false; boolean threatened = StepVanishService.hasThreat(player);
            StepVanishService.Attempt attempt = threatened ? StepVanishService.press(player, input.flags()) : StepVanishService.Attempt.NONE;
            // A successful vanish drops the current strike and allows action again next tick.
            if (attempt == StepVanishService.Attempt.VANISHED) { actor.reset(); actor.readyAt = now + 1L; actor.guardFallback = false; actor.result = "Step Vanish"; }
            else {
                // This falls back to guarding when threatened without vanishing, when the context
                // is stale, when the target differs, or when nothing exists to extend: no
                // confirmed light, no light pending and no lunge. The last three conditions are
                // joined by && and grouped together.
                if (threatened || !validContext(player, actor, now) || !actor.target.equals(input.target())
                        || actor.confirmed <= 0 && actor.pending != 0 && actor.lunge == null) {
                    // The strike state is cleared only when nothing is pending, so a hit already
                    // scheduled still lands.
                    if (actor.pending < 0) { actor.lunge = null; actor.pursuitAt = -1L; actor.buffer.clear(); actor.finisherUntil = -1L; }
                    actor.guardFallback = actor.pending < 0 && StepVanishService.canGuard(player); actor.result = "Guard";
                    StatsData stats = SensePowerResolver.stats(player);
                    if (stats != null) stats.getStatus().setBlocking(actor.guardFallback);
                    // Setting lastSync to -1 forces sync to send even if it already sent this
                    // tick.
                    actor.lastSync = -1L; sync(player, actor, now); return;
                }
                // In any other case a right press behaves like a heavy press.
                requestEnder(player, actor, input.flags(), now);
                return;
            }
            // Reached only after a vanish, where guardFallback is false, so blocking is switched
            // off.
            StatsData stats = SensePowerResolver.stats(player);
            if (stats != null) stats.getStatus().setBlocking(actor.guardFallback); actor.lastSync = -1L; sync(player, actor, now); return; }
        if (!eligible(player)) {
            StatsData stats = SensePowerResolver.stats(player);
            CombatDiagnostics.record(player, "reject", "ineligible alive=" + player.m_6084_() + " exclusive=" + UniverseMovement.exclusive(player)
                    + " locked=" + StepVanishService.actionLocked(player) + " grounded=" + CombatLungeMotion.grounded(player)
                    + " fly=" + flying(stats) + " mode=" + (stats == null ? -1 : stats.getStatus().getFlightMode()) + " loaded=" + (stats != null && stats.isDataLoaded())
                    + " created=" + (stats != null && stats.getStatus().isHasCreatedCharacter()));
            actor.reset(); actor.guardFallback = input.action() == UniverseCombatNetwork.SECONDARY_DOWN && StepVanishService.canGuard(player); sync(player, actor, now);
            return;
        }
        // Action 0 sets the lock-on. If flag bit 1 is clear, the context is dropped. Switching to
        // a different target restarts the string. The target must pass opponent() within 96, or
        // the context is dropped again.
        if (input.action() == UniverseCombatNetwork.CONTEXT) {
            if ((input.flags() & 1) == 0) { actor.reset(); actor.contextAt = -100L; return; }
            if (!actor.target.equals(input.target())) actor.reset();
            actor.target = input.target();
            actor.contextAt = now;
            if (opponent(player, actor, 96D) == null) {
                CombatDiagnostics.record(player, "reject", "invalid-target-context");
                actor.reset();
                actor.contextAt = -100L;
            }
            return;
        }
        // Strike inputs need a context refreshed within 15 ticks. Only a light or right press gets
        // feedback here; other inputs are ignored quietly.
        if (!validContext(player, actor, now)) {
            if (input.action() == UniverseCombatNetwork.LIGHT_DOWN) { actor.result = "Target unavailable: move closer or choose a fightable opponent"; sync(player, actor, now); }
            if (input.action() == UniverseCombatNetwork.SECONDARY_DOWN) { actor.guardFallback = StepVanishService.canGuard(player); sync(player, actor, now); }
            return;
        }
        // The string lapses when its expiry has passed and no strike or charge is in flight.
        if (actor.confirmed > 0 && now > actor.expires && actor.pending < 0 && actor.chargeAt < 0L) actor.confirmed = 0;
        if (input.action() == UniverseCombatNetwork.PURSUIT_DOWN) { pursuitPress(player, actor, input.flags(), now); return; }
        if (input.action() == UniverseCombatNetwork.LIGHT_DOWN) {
            if (!actor.target.equals(input.target())) { actor.reset(); return; }
            if (actor.lightDown) return;
            actor.lightDown = true;
            // No new light while a heavy is charging or a finisher is queued.
            if (actor.chargeAt >= 0L || actor.finisherUntil >= now) return;
            // An early press is buffered only within 4 ticks of readyAt. For example, readyAt =
            // now + 3 is buffered, but now + 6 is dropped.
            if (now < actor.readyAt) {
                if (actor.readyAt - now <= 4L) actor.buffer.offer(now);
                return;
            }
            // While a light or branch-1 strike is pending, or a lunge or pursuit runs, the press
            // is buffered. A pending higher-branch ender drops it.
            if (actor.pending == 0 || actor.pending == 1 || actor.lunge != null || actor.pursuitAt >= 0L) { actor.buffer.offer(now); return; }
            if (actor.pending >= 0) return;
            // After four confirmed lights, the next light uses branch 5.
            approachOrStrike(player, actor, actor.confirmed == 4 ? 5 : 0, now);
        } else if (input.action() == UniverseCombatNetwork.HEAVY_DOWN) {
            if (actor.heavyDown || !actor.target.equals(input.target())) return;
            actor.heavyDown = true;
            requestEnder(player, actor, input.flags(), now);
        }
    }

    /**
     * While charging, this does nothing. With no light pending and no lunge, it starts the heavy
     * at once, but only if fully idle and ready. Otherwise it queues a finisher behind the light
     * in flight.
     */
    private static void requestEnder(ServerPlayer player, Actor actor, int flags, long now) {
        if (actor.chargeAt >= 0L) return;
        if (actor.pending != 0 && actor.lunge == null) {
            if (actor.pending < 0 && actor.pursuitAt < 0L && now >= actor.readyAt) beginHeavy(player, actor, flags, now);
            return;
        }
        // One light is in flight, plus one more if a buffered press is waiting. For example,
        // confirmed = 2 with a buffered press gives remainingLights = 2, and the heavy fires once
        // confirmed reaches 4.
        int remainingLights = 1 + (actor.buffer.pending(now) ? 1 : 0);
        actor.finisherContacts = actor.confirmed + remainingLights;
        // The deadline allows the input age plus one light windup per light still to land.
        actor.finisherUntil = now + CombatExchangeConfig.INPUT_AGE.get()
                + remainingLights * AerialCombatPolicy.windup(0, player.f_8943_);
        actor.finisherFlags = flags; actor.lastSync = -1L; sync(player, actor, now);
    }

    /**
     * Picks the ender from the confirmed count. A negative branch means no usable string and is
     * rejected.
     */
    private static void beginHeavy(ServerPlayer player, Actor actor, int flags, long now) {
        actor.finisherUntil = -1L;
        int branch = AerialCombatPolicy.ender(actor.confirmed);
        if (branch < 0) { reject(player, actor, now, "Ender requires a light string"); return; }
        // A branch-1 ender with right or heavy still held becomes a charged slam. The tick or
        // releaseEnder later schedules it once the button is released or 20 ticks have passed.
        if (branch == 1 && (actor.rightDown || actor.heavyDown)) {
            actor.chargeAt = now;
            actor.buffer.clear();
            actor.guardFallback = false;
            SensePowerResolver.stats(player).getStatus().setBlocking(false);
            CloseRangeCombatService.playGrabAnimation(player, "combat.one_handed_slam", 0.12F);
            actor.result = "Heavy: release to strike";
            actor.lastSync = -1L; sync(player, actor, now); return;
        }
        approachOrStrike(player, actor, branch, now);
    }

    private static void releaseEnder(ServerPlayer player, Actor actor, long now) {
        if (actor.chargeAt < 0L) return;
        // chargeAt is cleared before validation so the same charge can never be released twice.
        // Even a failed context drops the charge.
        double charge = AerialCombatPolicy.charge(now - actor.chargeAt); actor.chargeAt = -1L;
        if (!validContext(player, actor, now)) { actor.reset(); sync(player, actor, now); return; }
        // The slam is scheduled directly with no lunge, so it needs the target within reach right
        // now.
        schedule(player, actor, 1, charge, now);
    }

    /**
     * Sets the result, records the reason, plays the failure effect and forces a sync.
     */
    private static void reject(ServerPlayer player, Actor actor, long now, String reason) {
        actor.result = reason; CombatDiagnostics.record(player, "reject", reason); CombatPresentation.failure(player); actor.lastSync = -1L; sync(player, actor, now);
    }

    /**
     * A pursuit needs a double tap on the same side: flag 0x20 selects rear. For example, with
     * PURSUIT_TAP_TICKS = 6, taps at ticks 100 and 104 trigger it, but taps at 100 and 107 do not.
     */
    private static void pursuitPress(ServerPlayer player, Actor actor, int flags, long now) {
        if (actor.pursuitDown) return; actor.pursuitDown = true;
        boolean rear = (flags & 0x20) != 0;
        long elapsed = now - actor.pursuitTap; boolean same = rear == actor.rear; actor.pursuitTap = now; actor.rear = rear;
        if (!same || elapsed < 1L || elapsed > CombatExchangeConfig.PURSUIT_TAP_TICKS.get()) return;
        // The pair is consumed, so a third tap starts a new pair instead of triggering again.
        actor.pursuitTap = -100L;
        if (actor.pending >= 0 || actor.pursuitAt >= 0L || now < actor.readyAt) { reject(player, actor, now, "Pursuit: strike committed"); return; }
        LivingEntity target = opponent(player, actor, CombatExchangeConfig.PURSUIT_RANGE.get());
        // FlyClashService decides whether the dash itself can start.
        if (target == null || !FlyClashService.requestCombatPursuit(player, target, rear)) { reject(player, actor, now, "Super Dash: locked, blocked, out of range or exhausted"); return; }
        actor.reset(); actor.rear = rear; SonicFlightService.stop(player); actor.result = rear ? "Super Dash: blind side" : "Super Dash: chase"; actor.lastSync = -1L; sync(player, actor, now);
    }

    /**
     * Clears pursuitAt first, so a failed route cannot trigger again next tick.
     */
    private static void finishPursuit(ServerPlayer player, Actor actor, long now) {
        actor.pursuitAt = -1L; LivingEntity target = opponent(player, actor, CombatExchangeConfig.PURSUIT_RANGE.get());
        CombatReposition.Route route = target == null ? null : CombatReposition.find(player, target, actor.rear, CombatExchangeConfig.PURSUIT_RANGE.get());
        // With no route, the buffered presses are dropped and a 3-tick cooldown is applied.
        if (route == null) { actor.buffer.clear(); actor.readyAt = now + 3L; reject(player, actor, now, "Pursuit route closed"); return; }
        // The player is moved to the route's destination and may strike in the same tick, because
        // readyAt is set to now.
        Vec3 from = player.m_20182_(); CombatReposition.arrive(player, target, route.destination()); CombatPresentation.reposition(player, target, from, route.points(), actor.rear ? 2 : 1); actor.readyAt = now; actor.result = actor.rear ? "Rear pursuit ready" : "Chase ready"; actor.lastSync = -1L;
        CombatDiagnostics.record(player, "pursuit", "route=" + route.length() + " displacement=" + from.m_82554_(player.m_20182_()) + " rear=" + actor.rear);
        sync(player, actor, now);
    }
    /**
     * Cancels a pending hit only when it matches this victim and impact tick. It then applies a
     * 2-tick cooldown and reports whether anything was cancelled.
     */
    public static boolean evadePending(ServerPlayer source, UUID victim, long impact) {
        if (!hasPendingHit(source, victim, impact)) return false; Actor actor = ACTORS.get(source.m_20148_());
        actor.reset(); actor.readyAt = source.m_9236_().m_46467_() + 2L; actor.result = "Evaded"; actor.lastSync = -1L; sync(source, actor, source.m_9236_().m_46467_()); return true;
    }

    /**
     * For example, contextAt = 100 stays valid through tick 115, provided the player is also
     * eligible.
     */
    static boolean validContext(ServerPlayer player, Actor actor, long now) {
        return now - actor.contextAt <= 15L && eligible(player);
    }

    /**
     * True while a scripted strike is pending, a lunge runs or a heavy charges, in the actor's own
     * dimension and with a live context.
     */
    public static boolean ownsNativeMelee(ServerPlayer player) {
        Actor actor = ACTORS.get(player.m_20148_());
        return actor != null && actor.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString())
                && validContext(player, actor, player.m_9236_().m_46467_())
                && (actor.pending >= 0 || actor.lunge != null || actor.chargeAt >= 0L);
    }

    /**
     * Both the victim and the exact impact tick must match, so a caller holding an old impact tick
     * gets false.
     */
    public static boolean hasPendingHit(ServerPlayer source, UUID victim, long impact) {
        Actor actor = ACTORS.get(source.m_20148_());
        return actor != null && actor.pending >= 0 && actor.target.equals(victim) && actor.hitAt == impact && validContext(source, actor, source.m_9236_().m_46467_());
    }

    private static LivingEntity target(ServerPlayer player, Actor actor, double maximum) {
        return target(player, actor, maximum, 0D);
    }

    /**
     * Base reach is 1.62 plus any follow-through. For example, impact passes 0.30, which allows a
     * surface gap of 1.92.
     */
    private static LivingEntity target(ServerPlayer player, Actor actor, double maximum, double followThrough) {
        LivingEntity target = opponent(player, actor, maximum);
        if (target == null) return null;
        double reach = 1.62D + followThrough;
        return CombatLungeMotion.surfaceGap(player, target) <= reach ? target : null;
    }

    private static LivingEntity opponent(ServerPlayer player, Actor actor, double maximum) {
        // The target is looked up by UUID in the player's level. Checks run in order, and only the
        // first failure is recorded.
        Entity entity = player.m_284548_().m_8791_(actor.target);
        String reason = !(entity instanceof LivingEntity) ? "missing-target"
                : !entity.m_6084_() ? "dead-target"
                : entity.m_5833_() || entity.m_20145_() ? "hidden-target"
                : null;
        LivingEntity target = entity instanceof LivingEntity living ? living : null;
        // The target-side checks run only after the entity checks pass, so target is non-null
        // here.
        if (reason == null) reason = UniverseMovement.exclusive(target) ? "target-exclusive-action"
                : !CloseRangeCombatService.aerialRelationship(player, target) ? "team-or-protected-target"
                : !player.m_142582_(target) ? "obstructed-line-of-sight"
                : CombatLungeMotion.surfaceGap(player, target) > maximum ? "outside-target-range" : null;
        if (reason != null) { CombatDiagnostics.record(player, "target-reject", reason); return null; }
        return target;
    }

    /**
     * Strikes at once when the target is within reach. Otherwise it starts a dash toward a target
     * up to 96 away.
     */
    private static void approachOrStrike(ServerPlayer player, Actor actor, int branch, long now) {
        if (target(player, actor, 8D) != null) { schedule(player, actor, branch, 0D, now); return; }
        LivingEntity target = opponent(player, actor, 96D);
        if (target == null) { actor.result = "Target unavailable"; sync(player, actor, now); return; }
        Lunge lunge = new Lunge(player, target, branch, now);
        // The dash is refused when its direction is degenerate or the first step would move less
        // than 0.05 (a squared length of 0.0025).
        if (lunge.direction.m_82556_() < 0.5D
                || CombatLungeMotion.step(player, lunge.direction, CombatLungePolicy.distance(lunge.ground), lunge.ground).m_82556_() < 0.0025D) {
            actor.result = "Dash blocked"; actor.readyAt = now + 3L; sync(player, actor, now); return; }
        // Pays the approach cost. An airborne dash adds a further 0.002 fraction.
        if (!CombatResources.fractions(player, "approach", CombatExchangeConfig.APPROACH_COST.get(), lunge.ground ? 0D : 0.002D)) {
            actor.result = "Not enough stamina / Ki"; sync(player, actor, now); return; }
        CombatDiagnostics.record(player, "approach-start", "requested=" + CombatLungePolicy.distance(lunge.ground) + " ground=" + lunge.ground);
        actor.lunge = lunge;
        actor.lungeSerial = ++nextLunge;
        actor.result = lunge.ground ? "Ground lunge" : "Combat dash";
        CloseRangeCombatService.playGrabAnimation(player, "base.dash_front", 1.4F);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.35F, 1.25F);
        // Forces this sync past the once-per-tick guard, so the client starts the dash right away.
        actor.lastSync = -1L;
        sync(player, actor, now);
    }

    /**
     * Measures the movement since the previous tick and decides whether to strike, keep going or
     * stop.
     */
    private static void advanceLunge(ServerPlayer player, Actor actor, long now) {
        Lunge lunge = actor.lunge;
        Vec3 travelled = player.m_20182_().m_82546_(lunge.last);
        double distance = travelled.m_82553_(), budget = CombatLungePolicy.distance(lunge.ground);
        // A step is invalid if its distance is non-finite or above 3 blocks, if clearTravel
        // rejects it, or if a ground lunge has drifted more than 1.25 vertically from its start.
        boolean invalid = !Double.isFinite(distance) || distance > 3.0D
                || !CombatLungeMotion.clearTravel(player, player.m_20191_().m_82383_(lunge.last.m_82546_(player.m_20182_())), travelled, lunge.ground)
                || lunge.ground && Math.abs(player.m_20186_() - lunge.start.f_82480_) > 1.25D;
        // The step is added before the budget check, so an overrun includes this tick's movement.
        lunge.travelled += distance; lunge.last = player.m_20182_();
        // The dash may overshoot its budget by up to 0.30 before it counts as interrupted.
        if (invalid || lunge.travelled > budget + 0.30D || opponent(player, actor, 96D) == null) {
            finishLunge(player, actor, now, "Dash interrupted"); return; }
        LivingEntity target = target(player, actor, 8D);
        if (target != null) {
            CombatDiagnostics.record(player, "approach-arrive", "actual=" + lunge.travelled + " gap=" + CombatLungeMotion.surfaceGap(player, target(player, actor, 8D)));
            // lunge is cleared before schedule, so a failed schedule does not leave a dash
            // running.
            int branch = lunge.branch; actor.lunge = null; actor.lastSync = -1L; schedule(player, actor, branch, 0D, now); return; }
        // The dash ends at its deadline, within 0.05 of the budget, or when the next step would be
        // blocked.
        if (now >= lunge.until || lunge.travelled >= budget - 0.05D
                || CombatLungeMotion.step(player, lunge.direction, budget - lunge.travelled, lunge.ground).m_82556_() < 0.0025D)
            finishLunge(player, actor, now, "Dash ended — opponent out of reach");
    }

    /**
     * Logs the distance, resets, and applies a 3-tick cooldown.
     */
    private static void finishLunge(ServerPlayer player, Actor actor, long now, String message) {
        CombatDiagnostics.record(player, "approach-end", message + " actual=" + (actor.lunge == null ? 0D : actor.lunge.travelled));
        actor.reset(); actor.readyAt = now + 3L; actor.result = message; actor.lastSync = -1L; sync(player, actor, now);
    }

    private static void schedule(ServerPlayer player, Actor actor, int branch, double charge, long now) {
        LivingEntity target = target(player, actor, 8D);
        // Needs the target within reach and resources for this branch. Otherwise the strike is
        // abandoned.
        if (target == null || !CombatResources.strike(player, branch)) {
            actor.reset();
            actor.result = "Out of reach / exhausted";
            sync(player, actor, now);
            return;
        }
        SensePowerResolver.stats(player).getStatus().setBlocking(false);
        actor.guardFallback = false;
        actor.pending = branch;
        actor.charge = charge;
        // Only branch 5 clears variant. Other branches keep whatever value is set.
        if (branch == 5) actor.variant = 0;
        // The windup depends on the branch. When the target is another player, that player's
        // CombatLatency.millis is passed in; otherwise 0.
        actor.hitAt = now + AerialCombatPolicy.windup(branch, target instanceof ServerPlayer other ? CombatLatency.millis(other) : 0);
        // For branches that can be vanished, the target is warned of the impact tick ahead of
        // time.
        if (AerialCombatPolicy.vanishable(branch)) StepVanishService.anticipate(player, target, actor.hitAt);
        // Kicks are used for branches 2, 3 and 5 and a slam for 1 and 4. Lights alternate right
        // and left by the parity of confirmed.
        String animation = branch == 2 || branch == 5 ? "combat.gutkick_right" : branch == 3 ? "combat.gutkick_left"
                : branch == 1 || branch == 4 ? "combat.one_handed_slam"
                : actor.confirmed % 2 == 0 ? "combat.one_handed_punch_right" : "combat.one_handed_punch_left";
        // Scale the animation so its contact point lines up with the impact tick.
        float authoredContact = branch == 2 || branch == 3 || branch == 5 ? 100F / 24F : 100F / 30F;
        // For example, a light with a 4-tick windup plays at (100/30)/4 ≈ 0.83 speed.
        CloseRangeCombatService.playGrabAnimation(player, animation, authoredContact / (actor.hitAt - now));
        actor.result = AerialCombatPolicy.name(branch);
        actor.lastSync = -1L;
        sync(player, actor, now);
    }

    /**
     * Runs at lowest priority so it sees the final amount and the block and parry flags for the
     * pair being struck.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(DMZEvent.DamageDealtEvent event) {
        Damage damage = DAMAGE.get();
        if (damage != null && damage.source.equals(event.getAttacker().m_20148_()) && damage.target.equals(event.getVictim().m_20148_())) {
            damage.observed = true; damage.connected = event.getAmount() > 0D && !event.isBlocked() && !event.isParried();
        }
    }

    /**
     * Positive damage from outside this service clears the victim's contact record, so the next
     * aerial hit no longer gets past hurt immunity.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void foreignDamage(LivingDamageEvent event) {
        if (DAMAGE.get() == null && event.getAmount() > 0F) CONTACTS.remove(event.getEntity().m_20148_());
    }

    /**
     * Runs at highest priority and cancels the normal knockback on the victim of an owned hit, so
     * impact() sets the motion itself.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void knockback(LivingKnockBackEvent event) {
        Damage damage = DAMAGE.get();
        if (damage != null && damage.target.equals(event.getEntity().m_20148_())) event.setCanceled(true);
    }

    /**
     * Set only for the length of dealAerialHit in impact(). It lets the listeners and ownsHit
     * recognise that one hit.
     */
    private static final ThreadLocal<Damage> DAMAGE = new ThreadLocal<>();

    /**
     * Consumes the pending branch and resolves the hit, allowing 0.30 follow-through on reach.
     */
    private static void impact(ServerPlayer player, Actor actor, long now) {
        int branch = actor.pending; actor.pending = -1;
        LivingEntity target = target(player, actor, 8D, 0.30D);
        boolean connected = false;
        // The facing is measured before damage, and it is later used to decide whether a heavy
        // launches.
        boolean frontalHeavy = target != null && StepVanishService.frontOf(player, target);
        // A target for which m_6673_ holds against the player's attack source is treated as a
        // miss.
        if (target != null && target.m_6673_(player.m_269291_().m_269075_(player))) {
            CombatDiagnostics.record(player, "contact-reject", "invulnerable");
            target = null;
        } else if (target != null && target.f_19802_ > 0
                && !(target instanceof RaidBrolyEntity)) {
            Contact contact = CONTACTS.get(target.m_20148_());
            if (contact == null || !contact.source.equals(player.m_20148_()) || now - contact.tick > 20L) {
                CombatDiagnostics.record(player, "contact-reject", "foreign-hurt-immunity");
                target = null;
            } else target.f_19802_ = 0;
        }
        if (target != null) {
            // Sum of the two health readings, compared after the hit to prove damage was applied.
            float before = target.m_21223_() + target.m_6103_();
            long raidBefore = target instanceof RaidBrolyEntity raid ? raid.acceptedContacts() : -1L;
            Damage damage = new Damage(player, target); DAMAGE.set(damage);
            // Dividing by damageRatio makes raidFactor × damageRatio equal 0.65 for lights, 1.10
            // for branch 1 and 1.35 for higher branches.
            damage.raidFactor = (branch == 0 ? 0.65D : branch == 1 ? 1.10D : 1.35D) / AerialCombatPolicy.damageRatio(branch, actor.charge);
            CombatResources.beginHit(player);
            // The finally block ends the hit and clears DAMAGE even if dealAerialHit throws.
            try {
                boolean accepted = CloseRangeCombatService.dealAerialHit(player, target, AerialCombatPolicy.damageRatio(branch, actor.charge));
                // A raid boss must register a new accepted contact. Any other target must actually
                // lose health.
                boolean paid = target instanceof RaidBrolyEntity raid ? raid.acceptedContacts() > raidBefore
                        : target.m_21223_() + target.m_6103_() < before;
                connected = accepted && damage.observed && damage.connected && paid;
                CombatDiagnostics.record(player, "native-hit", "accepted=" + accepted + " observed=" + damage.observed + " healthLost=" + (before - target.m_21223_() - target.m_6103_()));
                // Recording the contact lets this player's next hit within 20 ticks get past the
                // immunity check above.
                if (connected) CONTACTS.put(target.m_20148_(), new Contact(player.m_20148_(), now));
            } finally { CombatResources.endHit(); DAMAGE.remove(); }
        }
        CombatDiagnostics.record(player, "contact", "branch=" + branch + " confirmed=" + connected + " target=" + actor.target + " reason=" + (target == null ? "range/obstacle/relationship" : "native-result"));
        if (connected) {
            // A raid boss that is not an echo holds its position and is never moved or launched.
            boolean anchored = target instanceof RaidBrolyEntity raid && !raid.echo();
            actor.contactAt = now;
            // The fifth hit reports stage 5. Otherwise the stage is confirmed + 1.
            actor.contactStage = branch == 5 ? 5 : actor.confirmed + 1;
            actor.contactBranch = branch;
            // A heavy that launches is handled as branch 2 from here on, including sound, motion,
            // chaining and presentation.
            boolean heavyLaunch = !anchored && branch == 1 && StepVanishService.heavyLaunch(player, target, frontalHeavy);
            if (heavyLaunch) branch = 2;
            TargetHelper.onSuccessfulAttack(player, target, TargetHelper.getRelation(player, target));
            Vec3 at = target.m_20191_().m_82399_();
            player.m_284548_().m_5594_(null, target.m_20183_(), branch <= 1 ? SoundEvents.f_12316_ : SoundEvents.f_12314_, SoundSource.PLAYERS,
                    branch == 0 ? 0.40F : 0.65F, branch == 0 ? (actor.confirmed % 2 == 0 ? 1.20F : 1.05F) : branch == 1 ? 0.60F : 0.85F);
            if (branch == 0) {
                // A light scales the target's motion to 15% to keep it in place, then extends the
                // string by 36 ticks.
                target.m_20256_(target.m_20184_().m_82542_(0.15D, 0.15D, 0.15D)); target.f_19864_ = true;
                actor.confirmed++; actor.expires = now + 36L;
            } else if (anchored) {
                actor.confirmed = 0; actor.expires = now + 36L; actor.readyAt = now + 2L;
            } else if (branch == 1) {
                // The slam stops the target dead and cancels any launch it had.
                actor.confirmed = 0; actor.expires = now + 36L; actor.readyAt = now;
                cancelLaunch(target);
                target.m_20256_(Vec3.f_82478_); target.f_19864_ = true;
            } else if (branch == 3) {
                actor.confirmed = 0; actor.readyAt = now; actor.expires = now + 36L;
                cancelLaunch(target);
                target.m_20256_(Vec3.f_82478_); target.f_19864_ = true;
                float yaw = target.m_146908_() + 180F;
                if (target instanceof ServerPlayer defender) {
                    defender.m_8999_(defender.m_284548_(), defender.m_20185_(), defender.m_20186_(), defender.m_20189_(), yaw, defender.m_146909_());
                    defender.f_8906_.m_9953_();
                } else { target.m_146922_(yaw); target.f_19859_ = yaw; }
                target.m_5616_(yaw);
                target.f_20883_ = yaw;
                CombatDiagnostics.record(player, "spin", "victim=" + target.m_20148_() + " yaw=" + yaw);
            } else {
                // The push points away from the player. When the two positions nearly coincide, it
                // falls back to the player's m_20154_ vector.
                Vec3 away = target.m_20182_().m_82546_(player.m_20182_()).m_82541_();
                if (away.m_82556_() < 0.01D) {
                    away = player.m_20154_();
                }
                // For example, branch 2 with away = (1,0,0) and charge 0 gives (1.4, 0.24, 0). A
                // charge of 1 scales it by 1.2 to (1.68, 0.288, 0).
                Vec3 launch = away.m_82490_(branch >= 4 ? 1.60D : 1.40D).m_82520_(0D, 0.24D, 0D);
                launch = launch.m_82490_(1D + actor.charge * 0.20D);
                // A non-zero variant replaces this with a mostly vertical throw: 0.3 outward and
                // variant × (1.5 + 0.4 × charge) upward.
                if (actor.variant != 0) launch = away.m_82490_(0.30D).m_82520_(0D, actor.variant * (1.50D + actor.charge * 0.40D), 0D);
                launch(player.m_284548_(), target, launch, AerialCombatPolicy.launchDistance(branch, actor.charge), now);
                // Pressure is emitted only when the launch actually gave the target motion.
                if (target.m_20184_().m_82556_() > 1.0E-6D)
                    UniversePressureNetwork.emit(player, at, target.m_20184_(), 0, actor.charge);
                actor.confirmed = 0; actor.readyAt = now + 2L;
            }
            actor.result = branch == 0 ? "Light " + actor.confirmed + " confirmed"
                    : AerialCombatPolicy.name(branch) + (anchored ? " · Boss holds position" : "");
            CombatPresentation.impact(player, target, branch, actor.confirmed);
            if (!anchored) StepVanishService.connected(player, target, branch);
        } else { actor.confirmed = 0; actor.result = "Miss / guarded"; actor.readyAt = now + 4L; }
        // Any ender cancels the buffer and the queued finisher.
        if (branch > 1) { actor.buffer.clear(); actor.finisherUntil = -1L; }
        // During a queued finisher, each connected light either takes a buffered press or, once
        // finisherContacts is reached, starts the heavy. A press that has lapsed cancels the
        // finisher.
        if (connected && branch == 0 && actor.finisherUntil >= now) {
            if (actor.confirmed < actor.finisherContacts) {
                if (actor.buffer.take(now)) approachOrStrike(player, actor, actor.confirmed == 4 ? 5 : 0, now);
                else { actor.finisherUntil = -1L; actor.result = "Buffered light expired"; }
            } else beginHeavy(player, actor, actor.finisherFlags, now);
        } else if (connected && branch <= 1 && actor.buffer.take(now))
            approachOrStrike(player, actor, actor.confirmed == 4 ? 5 : 0, now);
        else if (!connected) { actor.buffer.clear(); actor.finisherUntil = -1L;
            actor.guardFallback = actor.rightDown && StepVanishService.canGuard(player); }
        actor.lastSync = -1L; sync(player, actor, now);
    }

    /**
     * Launches that other services trigger travel at most 4 along their direction.
     */
    static void launch(ServerLevel level, LivingEntity target, Vec3 desired, long now) {
        launch(level, target, desired, 4D, now);
    }

    private static void launch(ServerLevel level, LivingEntity target, Vec3 desired, double distance, long now) {
        // Near-zero requests are ignored. The first drive step runs at once, and the launch is
        // stored only if that step moved the target.
        if (desired.m_82556_() < 1.0E-6D) return;
        Launch launch = new Launch(level.m_46472_().m_135782_().toString(), target.m_20182_(), desired.m_82541_(), desired.m_82553_(), distance, now + 24L);
        // New targets are refused once 128 launches are active. A target already in the map can
        // always be relaunched.
        if ((LAUNCHES.size() < 128 || LAUNCHES.containsKey(target.m_20148_())) && driveLaunch(level, target, launch))
            LAUNCHES.put(target.m_20148_(), launch);
    }

    /**
     * Active only before its expiry tick and in the dimension it started in.
     */
    public static boolean launching(LivingEntity target) {
        Launch launch = LAUNCHES.get(target.m_20148_());
        return launch != null && launch.until > target.m_9236_().m_46467_()
                && launch.dimension.equals(target.m_9236_().m_46472_().m_135782_().toString());
    }

    public static void cancelLaunch(LivingEntity target) { LAUNCHES.remove(target.m_20148_()); }

    /**
     * Applies one tick of launch motion. It returns false when the launch should stop.
     */
    private static boolean driveLaunch(ServerLevel level, LivingEntity target, Launch launch) {
        Vec3 offset = target.m_20182_().m_82546_(launch.start);
        // Stops once the target is more than 32 blocks (1024 squared) from the start.
        if (offset.m_82556_() > 1024.0D) return false;
        // remaining is the distance still left along the direction. For example, distance 4 with 3
        // covered leaves 1, so speed 1.4 is capped to 1.
        double remaining = launch.distance - offset.m_82526_(launch.direction);
        if (remaining <= 0.05D) return false;
        // UniverseMovement.limited can shorten the step, and a result under 0.05 ends the launch.
        Vec3 velocity = UniverseMovement.limited(level, target, launch.direction.m_82490_(Math.min(launch.speed, remaining)));
        if (velocity.m_82556_() < 0.0025D) return false;
        target.m_20256_(velocity);
        target.f_19864_ = true;
        // Sets f_19789_ to 0 on every driven tick.
        target.f_19789_ = 0F;
        return true;
    }

    /**
     * Runs at the end of each server player's tick. The order is lunge, pursuit, impact, charge
     * auto-release, buffer drain, then string expiry. A lunge that arrives can therefore schedule
     * a hit in the same pass.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Actor actor = ACTORS.get(player.m_20148_());
        if (actor == null) return;
        long now = player.m_9236_().m_46467_();
        // An actor left from another dimension is dropped instead of run.
        if (!actor.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString())) { ACTORS.remove(player.m_20148_()); return; }
        if (!validContext(player, actor, now)) actor.reset();
        else {
            if (actor.lunge != null) advanceLunge(player, actor, now);
            if (actor.pursuitAt >= 0L && now >= actor.pursuitAt) finishPursuit(player, actor, now);
            if (actor.pending >= 0 && now >= actor.hitAt) impact(player, actor, now);
            // A heavy held for 20 ticks is released automatically.
            if (actor.chargeAt >= 0L && now - actor.chargeAt >= 20L) releaseEnder(player, actor, now);
            // A buffered light starts only when no strike, lunge, pursuit or charge is active and
            // the cooldown has passed.
            if (actor.pending < 0 && actor.lunge == null && actor.pursuitAt < 0L && actor.chargeAt < 0L && now >= actor.readyAt && actor.buffer.take(now))
                approachOrStrike(player, actor, actor.confirmed == 4 ? 5 : 0, now);
            if (actor.pending < 0 && actor.lunge == null && actor.chargeAt < 0L && now > actor.expires) actor.confirmed = 0;
        }
        // A state tag is sent every 5 ticks even when idle. sync still sends at most once per
        // tick.
        if (now % 5L == 0L) sync(player, actor, now);
    }

    /**
     * Expires contact records after 40 ticks and steers every active launch once per server tick.
     */
    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Age is measured against the tick of the level returned by m_129783_.
        CONTACTS.entrySet().removeIf(entry -> event.getServer().m_129783_().m_46467_() - entry.getValue().tick > 40L);
        Iterator<Map.Entry<UUID, Launch>> iterator = LAUNCHES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Launch> entry = iterator.next();
            Launch launch = entry.getValue();
            LivingEntity target = null;
            ServerLevel level = null;
            // Finds the level whose dimension key matches the launch, and the target inside it.
            for (ServerLevel candidate : event.getServer().m_129785_()) {
                if (!candidate.m_46472_().m_135782_().toString().equals(launch.dimension)) continue;
                level = candidate;
                if (candidate.m_8791_(entry.getKey()) instanceof LivingEntity living) target = living;
                break;
            }
            // A launch is dropped when the target is gone or dead, the launch has expired, or the
            // target is in an exclusive move.
            if (target == null || !target.m_6084_() || level.m_46467_() >= launch.until || UniverseMovement.exclusive(target)) {
                iterator.remove();
            } else if (!driveLaunch(level, target, launch)) {
                Vec3 motion = target.m_20184_();
                target.m_20256_(motion.m_82546_(launch.direction.m_82490_(Math.max(0D, motion.m_82526_(launch.direction)))));
                target.f_19864_ = true;
                iterator.remove();
            }
        }
    }

    /**
     * Sends at most one tag per actor per tick. Callers set lastSync to -1 to force a send after a
     * change.
     */
    static void sync(ServerPlayer player, Actor actor, long now) {
        if (actor.lastSync == now) return;
        actor.lastSync = now;
        CompoundTag data = new CompoundTag();
        data.m_128359_("Dimension", actor.dimension);
        data.m_128356_("Now", now);
        data.m_128405_("Confirmed", actor.confirmed);
        data.m_128356_("Expires", actor.expires);
        data.m_128356_("Charge", actor.chargeAt);
        data.m_128356_("Ready", actor.readyAt);
        data.m_128405_("Pending", actor.pending);
        data.m_128356_("Impact", actor.hitAt);
        data.m_128359_("Result", actor.result);
        data.m_128362_("Target", actor.target);
        data.m_128356_("ContactAt", actor.contactAt);
        data.m_128405_("ContactStage", actor.contactStage);
        data.m_128405_("ContactBranch", actor.contactBranch);
        data.m_128379_("FinisherQueued", actor.finisherUntil >= now);
        data.m_128356_("PursuitAt", actor.pursuitAt);
        data.m_128379_("GuardFallback", actor.guardFallback);
        data.m_128356_("Sequence", actor.sequence);
        data.m_128362_("Source", player.m_20148_());
        data.m_128405_("Entity", player.m_19879_());
        data.m_128356_("LungeSerial", actor.lungeSerial);
        data.m_128379_("Lunging", actor.lunge != null);
        // The lunge fields are written only while a dash is active.
        if (actor.lunge != null) {
            Lunge lunge = actor.lunge;
            data.m_128379_("LungeGround", lunge.ground);
            data.m_128347_("LungeBudget", CombatLungePolicy.distance(lunge.ground));
            data.m_128347_("LungeX", lunge.direction.f_82479_); data.m_128347_("LungeY", lunge.direction.f_82480_); data.m_128347_("LungeZ", lunge.direction.f_82481_);
            data.m_128347_("LungeStartX", lunge.start.f_82479_); data.m_128347_("LungeStartY", lunge.start.f_82480_); data.m_128347_("LungeStartZ", lunge.start.f_82481_);
        }
        UniverseCombatNetwork.state(player, data);
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { ACTORS.remove(event.getEntity().m_20148_()); LAUNCHES.remove(event.getEntity().m_20148_()); }
    /**
     * disable runs first so blocking and the client state are cleared before the actor is removed.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            disable(player);
            ACTORS.remove(player.m_20148_());
        }
    }
    /**
     * Runs for every living entity, so a dying launched mob loses its launch entry too.
     */
    @SubscribeEvent public static void died(LivingDeathEvent event) { ACTORS.remove(event.getEntity().m_20148_()); LAUNCHES.remove(event.getEntity().m_20148_()); }

    @SubscribeEvent public static void stop(ServerStoppingEvent event) { ACTORS.clear(); LAUNCHES.clear(); CONTACTS.clear(); }

    /**
     * Player UUID to combat state. It is visible within the package.
     */
    static final Map<UUID, Actor> ACTORS = new HashMap<>();
    /**
     * Victim UUID to the last attacker whose aerial hit connected, with its tick. Used to get past
     * hurt immunity on the next hit.
     */
    private static final Map<UUID, Contact> CONTACTS = new HashMap<>();
    private static long nextLunge;
    private record Contact(UUID source, long tick) {}
    /** Read-only view of a player's combat state. */
    public record Snapshot(int confirmed, int pending, long chargeAt, long readyAt, String result) {}

    /**
     * A player with no actor gets an idle snapshot: nothing confirmed, no pending branch and no
     * charge.
     */
    public static Snapshot inspect(ServerPlayer player) {
        Actor actor = ACTORS.get(player.m_20148_());
        return actor == null ? new Snapshot(0, -1, -1L, 0L, "")
                : new Snapshot(actor.confirmed, actor.pending, actor.chargeAt, actor.readyAt, actor.result);
    }
    private AerialCombatService() {}
}
