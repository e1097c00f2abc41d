/*
 * Runs server-side super dashes between living entities. A player request or a once-a-second NPC
 * roll picks a target and checks a straight or curved route, then records a Dash in DASHES.
 * onServerTick moves every dash through a wind-up and a flight, ending in an impact, a guard
 * rebound, a pass-by or a mid-flight clash. A clash turns both dashes into one ClashHold that
 * freezes the pair for a few ticks and then launches them apart. Player combat pursuits are dashes
 * that carry a Pursuit and follow a precomputed route. Every ending restores the stored gravity,
 * physics and saga flight flags, and the static maps are cleared when the server stops.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.AlienInhabitantEntity;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.MeleeAnimationS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class FlyClashService {

    /**
     * One active Dash per dashing entity, keyed by the dasher's UUID. Entries leave only through
     * stop, beginClashHold, passEachOther or onServerStopping, and tick handlers compare identity
     * against this map to skip dashes that were already removed or replaced.
     */
    private static final Map<UUID, Dash> DASHES = new HashMap<>();
    /**
     * The same ClashHold object is stored under both fighters' UUIDs, so either fighter counts as
     * held. finishClashHold removes both keys together, and onServerTick iterates a HashSet of the
     * values so a pair is ticked once.
     */
    private static final Map<UUID, ClashHold> HOLDS = new HashMap<>();
    /**
     * Absolute cooldown deadlines on the cooldown clock (overworld time when a server is
     * reachable), written only by finishDashEntity for ordinary dashes. Expired entries are
     * dropped lazily by cooldownRemaining and in bulk once a second.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
    // Wind-up before moving, total dash lifetime, and how long a mid-flight clash freezes both fighters.
    private static final int WINDUP_TICKS = 10;
    /**
     * tickDash stops a dash once elapsed exceeds 58, so movement runs from elapsed 10 to 58, which
     * is 49 ticks. The check comes before the pursuit branch, so pursuits are capped by it as
     * well.
     */
    private static final int MAX_DASH_TICKS = 58;
    /**
     * beginClashHold sets endsAt to the current level time plus this value, and tickClashHold
     * launches the pair on the first tick at or after it.
     */
    private static final int CLASH_HOLD_TICKS = 10;
    // Targets beyond this range are rejected; small targets use the shorter limit.
    private static final double MAXIMUM_DISTANCE = 104.0D;
    /**
     * Checked in validTarget with the entity-to-entity distance when isSmallTarget holds; every
     * other target uses MAXIMUM_DISTANCE.
     */
    private static final double SMALL_TARGET_MAXIMUM_DISTANCE = 9.0D;

    // A straight route is validated up to a point this far short of the target.
    private static final double DIRECT_ROUTE_STANDOFF = 2.15D;

    /**
     * Eye-to-eye limit for the fallback lock on a current combat opponent in resolveTarget,
     * applied even when the player is not looking at that opponent.
     */
    private static final double COMBAT_LOCK_DISTANCE = 24.0D;
    /**
     * Dot product of the unit look vector and the unit direction to a candidate. A candidate
     * counts as clearly aimed only at or above this value, which is stricter than the 0.82 entry
     * filter.
     */
    private static final double CLEAR_LOOK_ALIGNMENT = 0.965D;

    private FlyClashService() {
    }

    /**
     * True while the entity has either a dash or a clash hold; null is never committed. begin uses
     * the same two map checks to refuse a second dash.
     */
    public static boolean isCommitted(final Entity entity) {
        return entity != null && (DASHES.containsKey(entity.m_20148_()) || HOLDS.containsKey(entity.m_20148_()));
    }

    /**
     * Only dashes created by requestCombatPursuit carry a Pursuit, so ordinary super dashes return
     * false here.
     */
    public static boolean isCombatPursuit(final Entity entity) {
        final Dash dash = entity == null ? null : DASHES.get(entity.m_20148_());
        return dash != null && dash.pursuit() != null;
    }

    /**
     * Ordinary dashes are left running. stop restores the player's flags, and for a pursuit it
     * zeroes velocity without starting a cooldown.
     */
    public static void cancelCombatPursuit(final ServerPlayer player) {
        final Dash dash = DASHES.get(player.m_20148_());
        if (dash != null && dash.pursuit() != null) {
            stop(player, dash);
        }
    }

    /**
     * Returns true only when a pursuit was started and its resources were charged. Every gate runs
     * before CombatResources.fractions, so a refused pursuit charges nothing. Because && binds
     * tighter than ||, the skill-level requirement (2 for rear, 1 otherwise) is waived whenever
     * CombatDiagnostics.override is true.
     */
    public static boolean requestCombatPursuit(final ServerPlayer player, final LivingEntity target, final boolean rear) {
        final StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        final int dashLevel = stats == null ? 0 : stats.getSkills().getSkillLevel("superdash");
        if (!AerialCombatService.eligible(player) || isCommitted(player) || stats == null
                || dashLevel < (rear ? 2 : 1) && !CombatDiagnostics.override(player)
                || !CloseRangeCombatService.aerialRelationship(player, target)
                || !target.m_6084_() || UniverseMovement.exclusive(target)
                || CombatLungeMotion.surfaceGap(player, target) > CombatExchangeConfig.PURSUIT_RANGE.get()) {
            return false;
        }
        // The reposition route supplies both the destination and the point list that a grounded
        // rear pursuit follows; null means no usable route within pursuit range.
        final CombatReposition.Route route = CombatReposition.find(player, target, rear, CombatExchangeConfig.PURSUIT_RANGE.get());
        if (route == null) {
            return false;
        }
        final Vec3 origin = player.m_146892_();
        // The destination is at foot level, so it is raised by m_20192_ to match origin, which is
        // an eye position; tickCombatPursuit compares the player's eye against this end.
        final Vec3 end = route.destination().m_82520_(0.0D, player.m_20192_(), 0.0D);
        final boolean ground = CombatLungeMotion.grounded(player);
        // A grounded rear pursuit follows the reposition route; an airborne one
        // needs a clear blind-side curve.
        final ArcRoute arc = rear && !ground ? planArc(player.m_284548_(), player, target,
                SuperDashMode.BLIND_SIDE, 1.0D, end, CombatExchangeConfig.PURSUIT_RANGE.get() + 8.0D) : null;
        // Only an airborne rear pursuit needs an arc. Straight and grounded pursuits keep arc null
        // and move along the route directly.
        if (rear && !ground && arc == null) {
            return false;
        }
        // The length sets travel time. An arc's length comes from 32 sampled chords, so a curved
        // rear pursuit is timed by the curve rather than by the reposition route.
        final double length = arc == null ? route.length() : approximateArcLength(origin, arc.control(), end);
        // Rear pursuits cost 1.75 times the configured amount and twice the ki; a failed charge
        // returns false before any dash state is written.
        if (!CombatResources.fractions(player, rear ? "super-dash-rear" : "super-dash",
                CombatExchangeConfig.PURSUIT_COST.get() * (rear ? 1.75D : 1.0D),
                CombatExchangeConfig.PURSUIT_KI.get() * (rear ? 2 : 1))) {
            return false;
        }

        final long now = player.m_9236_().m_46467_();
        // Travel ticks use the same speeds that tickCombatPursuit moves at (3.1 rear, 2.65
        // straight), with a floor of 4. A 12-block straight route gives ceil(4.53) = 5 ticks; a
        // 12-block rear route gives ceil(3.87) = 4. The wind-up is 2 ticks for rear and 3
        // otherwise.
        final Pursuit pursuit = new Pursuit(target.m_20182_(), end, route.points(), ground, rear,
                Math.max(4, (int) Math.ceil(length / (rear ? 3.1D : 2.65D))), rear ? 2 : 3);
        // The current gravity and physics flags are captured before they are overwritten below, so
        // finishDashEntity can restore them. arcTravelTicks stores the pursuit ticks so the arc
        // and the deadline agree.
        final Dash dash = new Dash(player.m_20148_(), target.m_20148_(), player.m_9236_().m_46472_(), now,
                player.m_20068_(), player.f_19794_, true, rear ? SuperDashMode.BLIND_SIDE : SuperDashMode.STRAIGHT,
                origin, 1.0D, arc == null ? null : arc.control(), pursuit.ticks(), false, false, pursuit);
        DASHES.put(player.m_20148_(), dash);
        // The flags are switched only after the Dash is stored, and the player starts from rest;
        // f_19864_ is set after every velocity change in this class.
        player.m_20242_(true);
        player.f_19794_ = false;
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
        // The offset to the destination gives clients the launch direction for the effect.
        DeepSpaceNetwork.broadcastDashEffect(player, true, FlightTrailStateS2CPacket.SUPER_DASH_WINDUP, end.m_82546_(origin));
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS,
                0.6F, 1.1F);
        CombatDiagnostics.record(player, "super-dash-start", "rear=" + rear + " route=" + length
                + " travelTicks=" + pursuit.ticks());
        return true;
    }

    /**
     * Converts the remaining cooldown into an absolute time on the entity's own level clock, and
     * returns 0 for null or when no cooldown is left. With 5 ticks remaining at level time 1000,
     * this returns 1005.
     */
    public static long cooldownEnds(final Entity entity) {
        if (entity == null) {
            return 0L;
        }
        final long remaining = cooldownRemaining(entity);
        return remaining <= 0L ? 0L : entity.m_9236_().m_46467_() + remaining;
    }

    /**
     * Drops the deadline and resyncs the client's ability status at once rather than waiting for
     * the next status update.
     */
    public static void clearCooldownForTesting(final ServerPlayer player) {
        if (player == null) {
            return;
        }
        COOLDOWNS.remove(player.m_20148_());
        DeepSpaceNetwork.syncCombatAbilityStatus(player);
    }

    /**
     * A missing entry reads as deadline 0, and SuperDashCooldownPolicy decides what remains. Any
     * non-positive result also removes the entry, so a read can shrink COOLDOWNS.
     */
    private static long cooldownRemaining(final Entity entity) {
        final long deadline = COOLDOWNS.getOrDefault(entity.m_20148_(), 0L);
        final long remaining = SuperDashCooldownPolicy.remaining(deadline, cooldownClock(entity));
        if (remaining <= 0L) {
            COOLDOWNS.remove(entity.m_20148_());
        }
        return remaining;
    }

    /**
     * Using one server-wide clock keeps a deadline written in one dimension comparable after the
     * entity changes dimension. It falls back to the entity's own level when no server is
     * available.
     */
    private static long cooldownClock(final Entity entity) {
        final MinecraftServer server = entity.m_20194_();
        return server == null ? entity.m_9236_().m_46467_() : server.m_129783_().m_46467_();
    }

    /**
     * Entry point for a player-requested dash; a null mode falls back to STRAIGHT. Each refusal
     * (skill below 1, disabled mode, cooldown, no target) still syncs ability status so the client
     * is told the current state.
     */
    public static void request(final ServerPlayer player, final int targetEntityId, SuperDashMode mode) {
        if (mode == null) {
            mode = SuperDashMode.STRAIGHT;
        }
        final StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        final int dashLevel = stats == null ? 0 : stats.getSkills().getSkillLevel("superdash");
        if (dashLevel < 1) {
            DeepSpaceNetwork.syncCombatAbilityStatus(player);
            return;
        }
        if (mode.isDisabled()) {
            DeepSpaceNetwork.syncCombatAbilityStatus(player);
            return;
        }
        final long remainingCooldown = cooldownRemaining(player);
        if (remainingCooldown > 0L) {
            DeepSpaceNetwork.syncCombatAbilityStatus(player);
            return;
        }
        final LivingEntity target = resolveTarget(player, targetEntityId, mode, dashLevel);
        if (target == null) {
            DeepSpaceNetwork.syncCombatAbilityStatus(player);
            return;
        }
        // begin can still refuse silently (busy fighters, blocked route, cooldown), so the status
        // sync below runs either way.
        final boolean wasDashing = DASHES.containsKey(player.m_20148_());
        begin(player, target, true, mode);
        DeepSpaceNetwork.syncCombatAbilityStatus(player);
        // The counter dash is started after the player's dash is stored, so begin for the mob sees
        // an incoming dash in the same mode and can reuse its arc; a refused dash draws no counter.
        if (!wasDashing && DASHES.containsKey(player.m_20148_())
                && target instanceof Mob mob && shouldCounter(mob, player)) {
            // The targeted mob may answer with a counter dash in the same mode.
            begin(mob, player, false, mode);
        }
    }

    /**
     * Picks a target in priority order: an aligned requested entity, a Blind Side requested entity
     * reachable by an arc, the nearest candidate under the look ray, a clearly aimed candidate,
     * the sparring opponent, the nearest current opponent, then the best score. It returns null
     * when nothing qualifies, and the caller then aborts.
     */
    private static LivingEntity resolveTarget(final ServerPlayer player, final int entityId,
            final SuperDashMode mode, final int dashLevel) {
        // A negative id means the client sent no explicit target.
        final Entity requested = entityId < 0 ? null : player.m_9236_().m_6815_(entityId);
        final LivingEntity sparring = SparringMatchService.activeOpponent(player);
        final Vec3 eye = player.m_146892_();
        final Vec3 look = player.m_20154_().m_82541_();
        // The look ray reaches MAXIMUM_DISTANCE and is cut at the first colliding block, so the
        // entity ray test below cannot pick something behind a wall.
        final Vec3 intendedEnd = eye.m_82549_(look.m_82490_(MAXIMUM_DISTANCE));
        final BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(eye, intendedEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        final Vec3 unobstructedEnd = blockHit.m_6662_() == HitResult.Type.MISS
                ? intendedEnd : blockHit.m_82450_();
        // Candidates come from a box grown by 104 around the player; visibleTarget adds the
        // distance, protection and line-of-sight rules, and the player itself is excluded.
        final List<LivingEntity> candidates = player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(MAXIMUM_DISTANCE), candidate -> candidate != player
                        && visibleTarget(player, candidate));

        // A requested entity is trusted only if it is already a visible candidate and lies within
        // a 0.9 dot product of the look direction.
        if (requested instanceof LivingEntity living && candidates.contains(living)
                && aimAlignment(eye, look, living) >= 0.9D) {
            return living;
        }
        // Blind Side may take a requested target that is out of sight, as long
        // as a curved route to it can be planned.
        if (mode.isBlindSide() && dashLevel >= 2 && requested instanceof LivingEntity requestedTarget
                && validTarget(player, requestedTarget) && aimAlignment(eye, look, requestedTarget) >= 0.82D
                && player.m_9236_() instanceof ServerLevel level) {
            // The side comes from the lowest UUID bit: even gives +1, odd gives -1, so the same
            // entity always tries the same side.
            final double side = (player.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0D : -1.0D;
            if (planArc(level, player, requestedTarget, mode, side) != null) {
                return requestedTarget;
            }
        }

        LivingEntity rayTarget = null;
        double rayTargetDistance = Double.MAX_VALUE;
        // Each candidate's box is grown by 0.35 and tested against the trimmed ray; squared
        // distances are compared, which keeps the same order as true distances.
        for (final LivingEntity candidate : candidates) {
            final Optional<Vec3> intersection = candidate.m_20191_().m_82400_(0.35D)
                    .m_82371_(eye, unobstructedEnd);
            if (intersection.isEmpty()) {
                continue;
            }
            final double hitDistance = eye.m_82557_(intersection.get());
            if (hitDistance < rayTargetDistance) {
                rayTarget = candidate;
                rayTargetDistance = hitDistance;
            }
        }
        if (rayTarget != null) {
            return rayTarget;
        }

        // No direct ray hit: fall back to clear aim, the sparring opponent,
        // the nearest current opponent, then the best-scored candidate.
        LivingEntity clearlyAimed = null;
        double clearlyAimedScore = Double.MAX_VALUE;
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        LivingEntity closestCombatLock = null;
        double closestCombatDistance = Double.MAX_VALUE;
        for (final LivingEntity candidate : candidates) {
            // alignment is the cosine between look and the direction to the candidate; the divisor
            // is clamped to 0.001 so coincident eyes do not divide by zero.
            final Vec3 delta = candidate.m_146892_().m_82546_(eye);
            final double distance = delta.m_82553_();
            final double alignment = look.m_82526_(delta.m_82490_(1.0D / Math.max(0.001D, distance)));
            // The combat lock is recorded before the alignment filter, so an opponent within 24
            // blocks can win the fallback even when it is behind the player.
            if (isCurrentCombatOpponent(player, candidate, sparring)
                    && distance <= COMBAT_LOCK_DISTANCE && distance < closestCombatDistance) {
                closestCombatLock = candidate;
                closestCombatDistance = distance;
            }
            if (alignment < 0.82D) {
                continue;
            }
            // Distance from the look ray by Pythagoras: for delta (3, 0, 4) and look (0, 0, 1), 25
            // minus 4 squared leaves 9, so the result is 3.
            final double perpendicularDistance = Math.sqrt(Math.max(0.0D,
                    delta.m_82556_() - Math.pow(delta.m_82526_(look), 2.0D)));
            // A wildly perpendicular candidate must not beat a clearly aimed one
            // merely because it is closer. Preserve clear aim first; only then
            // prefer the nearest/current combat context.
            final double aimedScore = perpendicularDistance * 8.0D + distance * 0.02D;
            // Example: a candidate 0.5 off the ray at 20 blocks scores 4 + 0.4 = 4.4, which beats
            // one 1.0 off at 5 blocks with 8 + 0.1 = 8.1.
            if (alignment >= CLEAR_LOOK_ALIGNMENT && aimedScore < clearlyAimedScore) {
                clearlyAimed = candidate;
                clearlyAimedScore = aimedScore;
            }
            // The score grows with distance and misalignment, and current opponents are cut to
            // 22%. A non-opponent at 10 blocks with alignment 1 scores 10; an opponent at 20
            // blocks with alignment 0.85 scores 20 × 1.15 × 0.22 = 5.06 and wins.
            double score = distance * (2.0D - alignment);
            if (isCurrentCombatOpponent(player, candidate, sparring)) {
                score *= 0.22D;
            }
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        // best stays null when no candidate reached 0.82 alignment, so only the sparring and
        // combat-lock fallbacks can still return someone.
        if (clearlyAimed != null) {
            return clearlyAimed;
        }

        // The sparring opponent is accepted only if it passed the candidate filter, meaning valid
        // and visible.
        if (sparring != null && candidates.contains(sparring)) {
            return sparring;
        }
        if (closestCombatLock != null) {
            return closestCombatLock;
        }
        return best;
    }

    /**
     * Returns the cosine between look and the direction to the target's eye; when the eyes nearly
     * coincide it returns 1 so the target counts as aimed.
     */
    private static double aimAlignment(final Vec3 eye, final Vec3 look, final LivingEntity target) {
        final Vec3 delta = target.m_146892_().m_82546_(eye);
        final double distance = delta.m_82553_();
        return distance < 0.001D ? 1.0D : look.m_82526_(delta.m_82490_(1.0D / distance));
    }

    /**
     * A target must be alive, pass the m_5833_ check, share the source's level and not be a
     * protected master. The range is 9 for small targets and 104 otherwise, measured with m_20270_
     * between the two entities.
     */
    private static boolean validTarget(final LivingEntity source, final LivingEntity target) {
        if (!target.m_6084_() || target.m_5833_() || source.m_9236_() != target.m_9236_()) {
            return false;
        }
        if (isProtectedMaster(target)) {
            return false;
        }
        final double distance = source.m_20270_(target);
        if (isSmallTarget(target) && distance > SMALL_TARGET_MAXIMUM_DISTANCE) {
            return false;
        }
        return distance <= MAXIMUM_DISTANCE;
    }

    /**
     * Adds the m_142582_ sight check to validTarget; resolveTarget uses this for candidates, while
     * Blind Side requests use validTarget alone.
     */
    private static boolean visibleTarget(final LivingEntity source, final LivingEntity target) {
        return validTarget(source, target) && source.m_142582_(target);
    }

    /**
     * Either m_6162_ or an m_20206_ of 0.85 or less makes the target small and limits it to
     * SMALL_TARGET_MAXIMUM_DISTANCE.
     */
    private static boolean isSmallTarget(final LivingEntity target) {
        return target.m_6162_() || target.m_20206_() <= 0.85F;
    }

    /**
     * An entity is a current opponent when it is the sparring opponent, carries a sparring or
     * spectate-fighter tag, is a mob targeting the player, or when m_21214_ of the player or
     * m_21188_ of the candidate links the two.
     */
    private static boolean isCurrentCombatOpponent(final ServerPlayer player, final LivingEntity candidate,
            final LivingEntity sparring) {
        if (candidate == sparring
                || candidate.m_19880_().contains("noeabosses.sparring_enemy")
                || candidate.m_19880_().contains("noeabosses.spectate_fighter")) {
            return true;
        }
        if (candidate instanceof Mob mob && mob.m_5448_() == player) {
            return true;
        }
        return player.m_21214_() == candidate || candidate.m_21188_() == player;
    }

    /**
     * The sparring and spectate-fighter tags take precedence, so a MastersEntity or an
     * announcer-tagged entity becomes targetable while it fights in a match.
     */
    private static boolean isProtectedMaster(final LivingEntity target) {
        return !target.m_19880_().contains("noeabosses.sparring_enemy")
                && !target.m_19880_().contains("noeabosses.spectate_fighter")
                && (target instanceof MastersEntity
                || target.m_19880_().contains("noeabosses.tournament_announcer"));
    }

    /**
     * Eligibility comes first. Tournament-tagged mobs and mobs already targeting the attacker
     * always counter; any other eligible mob counters when its random float is below 0.42.
     */
    private static boolean shouldCounter(final Mob mob, final LivingEntity attacker) {
        if (!canAutonomousFlyClash(mob)) {
            return false;
        }
        return mob.m_19880_().contains("noeabosses.sparring_enemy")
                || mob.m_19880_().contains("noeabosses.spectate_fighter")
                || mob.m_5448_() == attacker || mob.m_217043_().m_188501_() < 0.42F;
    }

    /**
     * Wildlife is detected by vanilla animal types or by the DragonMineZ animal package prefix.
     * FlyClashNpcPolicy combines that with saga or alien type, tournament tags and the
     * vanilla-counter setting.
     */
    private static boolean canAutonomousFlyClash(final Mob mob) {
        final String className = mob.getClass().getName();
        final boolean wildlife = mob instanceof Animal || mob instanceof WaterAnimal
                || className.startsWith("com.dragonminez.common.init.entities.animal.");
        final boolean tournamentFighter = mob.m_19880_().contains("noeabosses.sparring_enemy")
                || mob.m_19880_().contains("noeabosses.spectate_fighter");
        return FlyClashNpcPolicy.isCombatFighter(wildlife,
                mob instanceof DBSagasEntity || mob instanceof AlienInhabitantEntity, tournamentFighter,
                FlyClashSettings.allowVanillaMobCounters());
    }

    /**
     * Starts an ordinary dash; every refusal returns without changing state. The source must be
     * free of dashes and holds, while the target must only be free of holds, so a target already
     * dashing at the source can be countered and later clash.
     */
    private static void begin(final LivingEntity source, final LivingEntity target, final boolean requested,
            final SuperDashMode mode) {
        if (!validTarget(source, target) || CloseRangeCombatService.isCommitted(source)
                || CloseRangeCombatService.isCommitted(target)
                || HakaiGrabService.busy(source) || HakaiGrabService.busy(target)
                || GrabService.isBusy(source) || GrabService.isBusy(target)
                || DASHES.containsKey(source.m_20148_()) || HOLDS.containsKey(source.m_20148_())
                || HOLDS.containsKey(target.m_20148_())) {
            return;
        }
        final long now = source.m_9236_().m_46467_();
        if (cooldownRemaining(source) > 0L) {
            return;
        }
        final Vec3 origin = source.m_146892_();
        // Same UUID-bit side rule as in resolveTarget, stored in the Dash for the Blind Side
        // curve.
        final double side = (source.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0D : -1.0D;
        ArcRoute arc = null;
        // STRAIGHT checks the route only up to the standoff point short of the target, whose own
        // box would otherwise block the sweep; other modes aim at dashDestination.
        final Vec3 routeEnd = mode == SuperDashMode.STRAIGHT
                ? directValidationDestination(origin, source, target)
                : dashDestination(origin, source, target, mode);
        // Re-check line of sight and the straight corridor on the server tick.
        final boolean directClear = source.m_142582_(target)
                && source.m_9236_() instanceof ServerLevel level && directFlightClear(level, source, routeEnd);
        // directClear is evaluated in every mode but only gates STRAIGHT; because of the && order,
        // the corridor sweep runs only when sight holds and the level is a ServerLevel.
        if (mode == SuperDashMode.STRAIGHT) {
            if (!directClear) {
                return;
            }
        } else {
            if (!(source.m_9236_() instanceof ServerLevel level)) {
                return;
            }
            // Only Blind Side may curve toward a target that is out of sight.
            if (!mode.isBlindSide() && !source.m_142582_(target)) {
                return;
            }
            // Any non-straight mode needs a planned arc; no clear curve means no dash.
            arc = planArc(level, source, target, mode, side);
            if (arc == null) {
                return;
            }
        }

        // When the target is already dashing at this source in the same mode with an arc, this
        // dash takes over that control point and travel time instead of its own plan. The corridor
        // is rechecked with this source's box from this origin.
        final Dash incoming = DASHES.get(target.m_20148_());
        if (incoming != null && incoming.target().equals(source.m_20148_()) && incoming.mode() == mode
                && incoming.arcControl() != null && source.m_9236_() instanceof ServerLevel incomingLevel) {
            // Reuse the incoming dash's curve so both fighters travel the same
            // spline; give up if that corridor is blocked from this side.
            final Vec3 sharedEnd = dashDestination(origin, source, target, mode);
            if (!curvedCorridorClear(incomingLevel, source, origin, incoming.arcControl(), sharedEnd)) {
                return;
            }
            arc = new ArcRoute(incoming.arcControl(), incoming.arcTravelTicks());
        }

        // The saga flight flags are read before setFlying(true) below, so finishDashEntity can put
        // them back.
        final boolean sagaFlying = source instanceof DBSagasEntity saga && saga.isFlying();
        final boolean sagaFlyingFast = source instanceof DBSagasEntity saga && saga.isFlyingFast();
        final Dash dash = new Dash(source.m_20148_(), target.m_20148_(), source.m_9236_().m_46472_(),
                now, source.m_20068_(), source.f_19794_, requested, mode, origin, side,
                arc == null ? null : arc.control(), arc == null ? 0 : arc.travelTicks(),
                sagaFlying, sagaFlyingFast, null);
        DASHES.put(source.m_20148_(), dash);
        source.m_20242_(true);
        source.f_19794_ = false;
        if (source instanceof Mob mob) {
            // Prevent vanilla navigation from overwriting the scripted aerial path.
            mob.m_21573_().m_26573_();
            // Making the target the mob's own target keeps the mob's AI focused on the entity
            // being dashed at.
            mob.m_6710_(target);
            if (mob instanceof DBSagasEntity saga) {
                saga.setFlying(true);
            }
        }
        // The dasher starts from rest for the wind-up, and the first effect carries the offset to
        // the target's eye.
        source.m_20256_(Vec3.f_82478_);
        source.f_19864_ = true;
        faceDashEntity(source, target.m_146892_());
        DeepSpaceNetwork.broadcastDashEffect(source, true, FlightTrailStateS2CPacket.SUPER_DASH_WINDUP, target.m_146892_().m_82546_(source.m_146892_()));
        source.m_9236_().m_5594_(null, source.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS,
                1.0F, 0.72F);
    }

    /**
     * Runs once per server tick at the END phase. Every 20 server ticks it purges cooldowns and
     * rolls NPC dashes; it then ticks copies of the dashes and holds, because tickDash and
     * tickClashHold remove entries while running.
     */
    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final MinecraftServer server = event.getServer();
        if (server.m_129921_() % 20 == 0) {
            // Once a second, purge expired cooldowns (measured on overworld time)
            // and let NPCs consider starting a dash.
            final long now = server.m_129783_().m_46467_();
            // Purging here bounds COOLDOWNS for entities that never query their cooldown again.
            COOLDOWNS.entrySet().removeIf(entry -> SuperDashCooldownPolicy.remaining(entry.getValue(), now) <= 0L);
            startNpcApproaches(server);
        }
        for (final Dash dash : List.copyOf(DASHES.values())) {
            tickDash(server, dash);
        }
        // A HashSet collapses the hold that is stored under both UUIDs into one entry, so each
        // pair is ticked once.
        for (final ClashHold hold : new HashSet<>(HOLDS.values())) {
            tickClashHold(server, hold);
        }
    }

    /**
     * Each mob is collected per nearby player, so a mob within 104 blocks of two players can be
     * visited twice in one pass. After a successful begin the second visit is refused, because
     * DASHES then contains the mob.
     */
    private static void startNpcApproaches(final MinecraftServer server) {
        for (final ServerLevel level : server.m_129785_()) {
            for (final ServerPlayer player : level.m_6907_()) {
                final AABB area = player.m_20191_().m_82400_(MAXIMUM_DISTANCE);
                for (final Mob mob : level.m_6443_(Mob.class, area,
                        candidate -> canAutonomousFlyClash(candidate) && candidate.m_5448_() != null
                                && candidate.m_6084_()
                                && !DASHES.containsKey(candidate.m_20148_()) && !HOLDS.containsKey(candidate.m_20148_()))) {
                    // In a sparring match the match opponent takes precedence over whatever the
                    // mob is targeting.
                    LivingEntity target = SparringMatchService.activeOpponent(mob);
                    if (target == null) {
                        // Outside a sparring match, use the mob's own target.
                        target = mob.m_5448_();
                    }
                    if (target == null || !validTarget(mob, target)) {
                        continue;
                    }
                    // A random roll each second keeps NPC dashes occasional.
                    if (mob.m_217043_().m_188501_() < 0.18F) {
                        // Each visit that passes has an 18% chance; NPC dashes are always STRAIGHT
                        // and unrequested, so they need a clear direct corridor.
                        begin(mob, target, false, SuperDashMode.STRAIGHT);
                    }
                }
            }
        }
    }

    /**
     * A dash that is no longer the stored one for its source is skipped, which covers dashes ended
     * earlier in this tick by a partner's clash or pass.
     */
    private static void tickDash(final MinecraftServer server, final Dash dash) {
        if (DASHES.get(dash.source()) != dash) {
            return;
        }
        // Both fighters are looked up by UUID in the dash's own dimension; a missing or dead
        // fighter, or a run past MAX_DASH_TICKS, ends the dash, and stop accepts a null source.
        final ServerLevel level = server.m_129880_(dash.dimension());
        final Entity sourceEntity = level == null ? null : level.m_8791_(dash.source());
        final Entity targetEntity = level == null ? null : level.m_8791_(dash.target());
        if (!(sourceEntity instanceof LivingEntity source) || !(targetEntity instanceof LivingEntity target)
                || !source.m_6084_() || !target.m_6084_()
                || level.m_46467_() - dash.startedAt() > MAX_DASH_TICKS) {
            stop(sourceEntity instanceof LivingEntity living ? living : null, dash);
            return;
        }

        if (dash.pursuit() != null) {
            // The cast holds because only requestCombatPursuit creates a Pursuit, always for a
            // ServerPlayer.
            tickCombatPursuit(level, (ServerPlayer) source, target, dash);
            return;
        }

        final Dash counter = DASHES.get(target.m_20148_());
        // Peers dashing at each other escalate into the mid-flight clash.
        final boolean mutual = counter != null && counter.target().equals(source.m_20148_());
        // A clash needs both dashes in the same mode; otherwise the two pass each other.
        final boolean compatibleCounter = mutual && dash.mode() == counter.mode();
        final double distance = source.m_20270_(target);
        // Elapsed counts from the dash's start on this level's clock; ticks 0 to 9 are the
        // wind-up.
        final long elapsed = level.m_46467_() - dash.startedAt();

        if (elapsed < WINDUP_TICKS) {
            // Brief charge: hold still and face the target.
            source.m_20256_(Vec3.f_82478_);
            source.f_19864_ = true;
            source.f_19789_ = 0.0F;
            faceDashEntity(source, target.m_146892_());
            // Charge particles appear on elapsed ticks 0, 4 and 8.
            if (((int) elapsed & 3) == 0) {
                level.m_8767_(ParticleTypes.f_123810_, source.m_20185_(),
                        source.m_20186_() + source.m_20206_() * 0.52D, source.m_20189_(), 5, 0.42D, 0.7D, 0.42D, 0.025D);
            }
            return;
        }
        // Launch effects and fast saga flight happen once, on the first moving tick.
        if (elapsed == WINDUP_TICKS) {
            if (source instanceof DBSagasEntity saga) {
                saga.setFlyingFast(true);
            }
            DeepSpaceNetwork.broadcastDashEffect(source, true, FlightTrailStateS2CPacket.SUPER_DASH,
                    target.m_146892_().m_82546_(source.m_146892_()));
            level.m_8767_(ParticleTypes.f_123747_, source.m_20185_(), source.m_20186_() + source.m_20206_() * 0.5D,
                    source.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.m_5594_(null, source.m_20183_(), SoundEvents.f_11932_, SoundSource.PLAYERS,
                    1.45F, 0.72F);
        }

        // The clash check comes before any movement. Whichever fighter ticks first within 6.2
        // blocks starts the hold, and beginClashHold removes both dashes, so the partner's
        // tickDash then returns at the identity check.
        if (compatibleCounter && distance <= 6.2D) {
            beginClashHold(level, source, target, dash, counter);
            return;
        }

        // A guard only stops Blind Side dashes, and only inside 3.35 blocks.
        if (dash.mode().isBlindSide() && distance <= 3.35D && isBlocking(target)) {
            blockBlindSideDash(level, source, target, dash);
            return;
        }

        // Mutual dashes in different modes never clash; within 4.2 blocks both end and keep flying
        // past each other.
        if (mutual && !compatibleCounter && distance <= 4.2D) {
            passEachOther(source, target, dash, counter);
            return;
        }

        // movementTicks is 0 on the first tick after the wind-up and drives both arc progress and
        // the Blind Side curve decay.
        final long movementTicks = elapsed - WINDUP_TICKS;
        // Once arcTravelTicks have passed, the dash drops to the later branches, which home on the
        // target or the point behind it.
        final boolean followingArc = dash.arcControl() != null && movementTicks < dash.arcTravelTicks();
        final Vec3 aimPoint;
        if (followingArc) {
            // Keep the launch control point and follow the curve toward the
            // target's current destination.
            final Vec3 routeEnd = dashDestination(dash.origin(), source, target, dash.mode());
            // The route end follows the target's current position while the control point stays
            // fixed. With arcTravelTicks 20, the first moving tick samples 0.05 and movementTicks
            // 19 samples 1.0.
            final double progress = (movementTicks + 1.0D) / dash.arcTravelTicks();
            aimPoint = sampleArc(dash.origin(), dash.arcControl(), routeEnd, progress);
        } else if (compatibleCounter) {
            aimPoint = target.m_146892_();
        } else if (dash.mode().isBlindSide()) {
            // Without an arc, Blind Side aims at the point behind the target plus a sideways
            // offset that shrinks linearly from 2.8 blocks to 0 over 18 movement ticks; at
            // movementTicks 9 it is 1.4 blocks toward the stored side.
            final Vec3 approach = approachDirection(dash.origin(), source, target);
            final Vec3 behind = dashDestination(dash.origin(), source, target, dash.mode());
            final Vec3 lateral = new Vec3(-approach.f_82481_, 0.0D, approach.f_82479_);
            final double curve = Math.max(0.0D, 1.0D - movementTicks / 18.0D) * 2.8D * dash.side();
            aimPoint = behind.m_82549_(lateral.m_82490_(curve));
            // A hit lands when the eye is within 1.8 blocks of the behind point (3.24 is 1.8
            // squared), or in the final two allowed ticks while within 4 blocks, so a nearly
            // finished dash still connects.
            if (source.m_146892_().m_82557_(behind) <= 3.24D
                    || elapsed >= MAX_DASH_TICKS - 2L && distance <= 4.0D) {
                impact(source, target);
                stop(source, dash);
                return;
            }
        } else {
            aimPoint = target.m_146892_();
            // Straight dashes, and arcs that have run out, home on the target's eye and hit inside
            // 2.4 blocks.
            if (distance <= 2.4D) {
                impact(source, target);
                stop(source, dash);
                return;
            }
        }

        final Vec3 aim = aimPoint.m_82546_(source.m_146892_());
        if (aim.m_82556_() < 1.0E-5D) {
            return;
        }
        // Mutual counters close slightly faster than a one-sided dash.
        final double dashSpeed = compatibleCounter ? 2.75D : 2.65D;
        // The step is the smaller of the dash speed and the remaining distance, so the last step
        // lands on the aim point instead of overshooting it: an aim point 1.5 blocks away yields a
        // velocity of length 1.5.
        Vec3 velocity = aim.m_82541_().m_82490_(Math.min(dashSpeed, aim.m_82553_()));
        // A blocked step comes back as zero, and the dash then ends through stop, which also
        // starts the cooldown.
        velocity = resolveObstacleMotion(level, source, velocity, dash);
        if (velocity.m_82556_() < 1.0E-5D) {
            stop(source, dash);
            return;
        }
        source.m_20256_(velocity);
        source.f_19864_ = true;
        source.f_19789_ = 0.0F;
        faceDashEntity(source, aimPoint);

        DeepSpaceNetwork.broadcastDashEffect(source, true, FlightTrailStateS2CPacket.SUPER_DASH, velocity);
        // Trail particles are spawned on even level ticks only.
        if (level.m_46467_() % 2L == 0L) {
            level.m_8767_(ParticleTypes.f_123796_, source.m_20185_(), source.m_20186_() + 0.8D, source.m_20189_(),
                    4, 0.3D, 0.3D, 0.3D, 0.02D);
            level.m_8767_(ParticleTypes.f_175830_, source.m_20185_(), source.m_20186_() + 0.8D, source.m_20189_(),
                    2, 0.25D, 0.25D, 0.25D, 0.08D);
        }
    }

    /**
     * Either m_21254_ or the guard flag in the stats capability counts; a target without stats
     * counts only through m_21254_.
     */
    private static boolean isBlocking(final LivingEntity target) {
        if (target.m_21254_()) {
            return true;
        }
        // Otherwise use the guard state tracked in the stats capability.
        return StatsProvider.get(StatsCapability.INSTANCE, target)
                .map(stats -> ((StatsData) stats).getStatus().isBlocking())
                .orElse(false);
    }

    /**
     * Advances a player combat pursuit. Any change of context cancels it: experimental combat off,
     * f_36096_ not equal to f_36095_, m_20159_, ki or technique charging, lost aerial
     * relationship, or an exclusive target. The flight checks apply only to airborne pursuits and
     * require flight mode 1. The deadline is the wind-up plus travel ticks plus 10.
     */
    private static void tickCombatPursuit(final ServerLevel level, final ServerPlayer player,
            final LivingEntity target, final Dash dash) {
        final Pursuit pursuit = dash.pursuit();
        final long elapsed = level.m_46467_() - dash.startedAt();
        final StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (!ExperimentalFeatures.combat(player) || player.f_36096_ != player.f_36095_
                || player.m_20159_() || stats == null || stats.getStatus().isChargingKi()
                || stats.getStatus().isActionCharging()
                || stats.getTechniques().isTechniqueCharging()
                || stats.getTechniques().isTechniqueChargeActive()
                || !CloseRangeCombatService.aerialRelationship(player, target)
                || UniverseMovement.exclusive(target)
                || !pursuit.ground() && (!AerialCombatService.flying(stats)
                || stats.getStatus().getFlightMode() != 1)
                || elapsed > pursuit.windup() + pursuit.ticks() + 10) {
            CombatDiagnostics.record(player, "super-dash-cancel", "context or deadline");
            stop(player, dash);
            return;
        }
        // During the pursuit wind-up the player is held at rest.
        if (elapsed < pursuit.windup()) {
            player.m_20256_(Vec3.f_82478_);
            player.f_19864_ = true;
            return;
        }

        // Shift the route by how far the target has moved since the pursuit began.
        final Vec3 shift = target.m_20182_().m_82546_(pursuit.targetStart());
        // The whole route moves with the target: if the target has moved 3 blocks east since the
        // start, the end point also moves 3 blocks east.
        final Vec3 end = pursuit.end().m_82549_(shift);
        // The pursuit is dropped once the shifted end lies more than the pursuit range plus 8
        // blocks from the origin.
        if (end.m_82554_(dash.origin()) > CombatExchangeConfig.PURSUIT_RANGE.get() + 8.0D) {
            stop(player, dash);
            return;
        }
        // Progress starts one step in and is clamped to 1. With wind-up 3 and 5 travel ticks,
        // elapsed 3 gives 0.2 and elapsed 7 gives 1.0.
        final double progress = Math.min(1.0D, (elapsed - pursuit.windup() + 1.0D) / pursuit.ticks());
        final Vec3 aim;
        if (dash.arcControl() != null) {
            aim = sampleArc(dash.origin(), dash.arcControl(), end, progress);
        } else if (pursuit.rear()) {
            final double index = progress * pursuit.points().size();
            final int at = Math.min(pursuit.points().size() - 1, (int) index);
            final Vec3 from = at == 0 ? dash.origin() : pursuit.points().get(at - 1).m_82520_(0.0D, player.m_20192_(), 0.0D);
            final Vec3 to = pursuit.points().get(at).m_82520_(0.0D, player.m_20192_(), 0.0D);
            aim = from.m_165921_(to, index - at).m_82549_(shift);
        } else {
            aim = end;
        }

        // Arrival needs full progress and the eye within 0.6 blocks of the end (0.36 is 0.6
        // squared); the feet position is checked once more before CombatReposition.arrive places
        // the player.
        if (progress >= 1.0D && player.m_146892_().m_82557_(end) < 0.36D) {
            final Vec3 feet = end.m_82492_(0.0D, player.m_20192_(), 0.0D);
            if (!UniverseMovement.clear(level, player, feet.m_82546_(player.m_20182_()))
                    || CombatLungeMotion.surfaceGap(player, target) > 1.85D) {
                CombatDiagnostics.record(player, "super-dash-cancel", "arrival obstructed or target escaped");
                stop(player, dash);
                return;
            }
            CombatReposition.arrive(player, target, feet);
            CombatDiagnostics.record(player, "super-dash-arrive", "actual=" + dash.origin().m_82554_(player.m_146892_())
                    + " rear=" + pursuit.rear());
            stop(player, dash);
            return;
        }

        final Vec3 delta = aim.m_82546_(player.m_146892_());
        // Rear pursuits move faster than straight ones.
        final double speed = pursuit.rear() ? 3.1D : 2.65D;
        // Steps longer than the mode's speed are scaled down; shorter ones are taken whole, so the
        // player can settle onto the end.
        Vec3 velocity = delta.m_82553_() > speed ? delta.m_82541_().m_82490_(speed) : delta;
        // A grounded pursuit must keep ground beneath the moved body.
        if (!UniverseMovement.clear(level, player, velocity) || pursuit.ground()
                && level.m_45756_(player, player.m_20191_().m_82383_(velocity).m_82386_(0.0D, -0.15D, 0.0D))) {
            CombatDiagnostics.record(player, "super-dash-cancel", "route obstructed");
            stop(player, dash);
            return;
        }
        player.m_20256_(velocity);
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
        faceDashEntity(player, aim);
        DeepSpaceNetwork.broadcastDashEffect(player, true, FlightTrailStateS2CPacket.SUPER_DASH, velocity);
        // The launch sound plays once, on the first moving tick.
        if (elapsed == pursuit.windup()) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11932_, SoundSource.PLAYERS,
                    0.8F, 1.1F);
        }
    }

    /**
     * Non-players are turned with m_7618_ toward the point and their head set to match. Players
     * only get a yaw: Mth.m_14136_ of (z, x) is scaled by 57.29577951308232 degrees per radian, 90
     * is subtracted, and both yaw fields are set. A near-zero offset leaves the facing unchanged.
     */
    private static void faceDashEntity(final LivingEntity source, final Vec3 aimPoint) {
        if (!(source instanceof ServerPlayer)) {
            source.m_7618_(EntityAnchorArgument.Anchor.EYES, aimPoint);
            source.m_5616_(source.m_146908_());
            return;
        }
        final Vec3 delta = aimPoint.m_82546_(source.m_146892_());
        if (delta.m_82556_() < 1.0E-6D) {
            return;
        }
        final float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.29577951308232D) - 90.0F;
        source.m_5616_(yaw);
        source.f_20883_ = yaw;
    }

    /**
     * The dasher is pushed back at 1.45 with 0.28 lift, directly away from the target, or against
     * the target's look when both stand at the same spot. stop then ends the dash and starts the
     * usual cooldown.
     */
    private static void blockBlindSideDash(final ServerLevel level, final LivingEntity source,
            final LivingEntity target, final Dash dash) {
        // A guarding target bounces the dasher back.
        Vec3 rebound = source.m_20182_().m_82546_(target.m_20182_());
        if (rebound.m_82556_() < 1.0E-5D) {
            rebound = target.m_20154_().m_82490_(-1.0D);
        }
        source.m_20256_(rebound.m_82541_().m_82490_(1.45D).m_82520_(0.0D, 0.28D, 0.0D));
        source.f_19864_ = true;
        final Vec3 impact = source.m_146892_().m_82549_(target.m_146892_()).m_82490_(0.5D);
        level.m_8767_(ParticleTypes.f_123747_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_175830_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 24, 0.65D, 0.65D, 0.65D, 0.24D);
        level.m_5594_(null, BlockPos.m_274446_(impact), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.5F, 0.68F);
        stop(source, dash);
    }

    /**
     * Non-Blind-Side modes end at the target's eye. Blind Side ends 1.85 blocks past it along the
     * approach: from an origin at x 0 to an eye at x 10, the end is at x 11.85.
     */
    private static Vec3 dashDestination(final Vec3 origin, final LivingEntity source,
            final LivingEntity target, final SuperDashMode mode) {
        if (!mode.isBlindSide()) {
            return target.m_146892_();
        }
        // Blind Side ends just behind the target, on the far side from the origin.
        return target.m_146892_().m_82549_(approachDirection(origin, source, target).m_82490_(1.85D));
    }

    /**
     * The end lies on the approach line, short of the target's eye by min(2.15, distance − 0.25),
     * clamped at 0. At 10 blocks it stops 2.15 short, at 1 block 0.75 short, and at 0.2 blocks the
     * end is the eye itself.
     */
    private static Vec3 directValidationDestination(final Vec3 origin, final LivingEntity source,
            final LivingEntity target) {
        final Vec3 approach = approachDirection(origin, source, target);
        final double distance = origin.m_82554_(target.m_146892_());
        final double standoff = Math.min(DIRECT_ROUTE_STANDOFF, Math.max(0.0D, distance - 0.25D));
        return target.m_146892_().m_82546_(approach.m_82490_(standoff));
    }

    /**
     * Falls back from the origin-to-eye direction to the feet-to-feet direction and then to the
     * source's look, so a normalised vector can always be formed.
     */
    private static Vec3 approachDirection(final Vec3 origin, final LivingEntity source, final LivingEntity target) {
        Vec3 approach = target.m_146892_().m_82546_(origin);
        if (approach.m_82556_() < 1.0E-5D) {
            approach = target.m_20182_().m_82546_(source.m_20182_());
        }
        if (approach.m_82556_() < 1.0E-5D) {
            approach = source.m_20154_();
        }
        return approach.m_82541_();
    }

    // A block ray plus a swept bounding-box check along the straight route.
    private static boolean directFlightClear(final ServerLevel level, final LivingEntity source, final Vec3 end) {
        final Vec3 start = source.m_146892_();
        final BlockHitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, source));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            return false;
        }
        final AABB startingBox = source.m_20191_();
        final Vec3 displacement = end.m_82546_(start);
        // The box is swept from the source's current box at about two samples per block, at least
        // 4: a 10-block route takes 20 samples. The loop starts at step 1, so the current position
        // itself is not rechecked.
        final int samples = Math.max(4, Mth.m_14165_(displacement.m_82553_() * 2.0D));
        for (int step = 1; step <= samples; step++) {
            final double progress = (double) step / samples;
            if (!level.m_45756_(source, startingBox.m_82383_(displacement.m_82490_(progress)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plans toward the mode's own destination with a length limit of 122 blocks.
     */
    private static ArcRoute planArc(final ServerLevel level, final LivingEntity source, final LivingEntity target,
            final SuperDashMode mode, final double preferredSide) {
        return planArc(level, source, target, mode, preferredSide, dashDestination(source.m_146892_(), source, target, mode), 122.0D);
    }

    /**
     * Returns a control point and travel ticks for the first clear curve, or null. Curves need
     * every chunk between start and end, plus one chunk of margin, to be loaded, and at least 1
     * block of horizontal distance.
     */
    private static ArcRoute planArc(final ServerLevel level, final LivingEntity source, final LivingEntity target,
            final SuperDashMode mode, final double preferredSide, final Vec3 end, final double maximumLength) {
        final Vec3 start = source.m_146892_();
        // Block coordinates are shifted right by 4 to turn them into chunk coordinates, and the
        // range is widened by one chunk on each side.
        for (int x = (Mth.m_14107_(Math.min(start.f_82479_, end.f_82479_)) >> 4) - 1; x <= (Mth.m_14107_(Math.max(start.f_82479_, end.f_82479_)) >> 4) + 1; x++) {
            for (int z = (Mth.m_14107_(Math.min(start.f_82481_, end.f_82481_)) >> 4) - 1; z <= (Mth.m_14107_(Math.max(start.f_82481_, end.f_82481_)) >> 4) + 1; z++) {
                if (!level.m_7726_().m_5563_(x, z)) {
                    // An unloaded chunk along the curve means unknown collision.
                    return null;
                }
            }
        }
        final Vec3 horizontal = new Vec3(end.f_82479_ - start.f_82479_, 0.0D, end.f_82481_ - start.f_82481_);
        final double horizontalDistance = horizontal.m_82553_();
        // Too short to curve.
        if (horizontalDistance < 1.0D) {
            return null;
        }
        final Vec3 forward = horizontal.m_82541_();
        final Vec3 lateral = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // A mode with a lateral sign bows sideways by 4.5 plus 20% of the horizontal distance,
        // capped at 20: 30 blocks gives 10.5, and 80 blocks would give 20.5 and is capped. A zero
        // sign keeps the midpoint on the straight line.
        final double curveWidth = mode.lateralSign() == 0.0D ? 0.0D : Math.min(20.0D, 4.5D + horizontalDistance * 0.20D);
        final double[] sides = curveWidth > 0.0D ? new double[] { mode.lateralSign() } : new double[] { 0.0D };

        // A lateral arc is a flat, side-offset curve with no vertical apex.
        final double minimumApex;
        final double[] clearances;
        // A lateral arc stays at mean height and is tried once; other arcs clear the highest
        // terrain on the line by the source's m_20206_ plus 1.25 and then try five rising
        // clearances.
        if (mode.isLateralArc()) {
            minimumApex = (start.f_82480_ + end.f_82480_) * 0.5D;
            clearances = new double[] { 0.0D };
        } else {
            // The heightmap is sampled at evenly spaced points along the straight line, at least 9
            // points and about one every two blocks, including both ends.
            final int terrainSamples = Math.max(8, Mth.m_14165_(horizontalDistance / 2.0D));
            double highestTerrain = Math.max(start.f_82480_, end.f_82480_);
            for (int sample = 0; sample <= terrainSamples; sample++) {
                final double progress = (double) sample / terrainSamples;
                final int x = Mth.m_14107_(Mth.m_14139_(progress, start.f_82479_, end.f_82479_));
                final int z = Mth.m_14107_(Mth.m_14139_(progress, start.f_82481_, end.f_82481_));
                highestTerrain = Math.max(highestTerrain,
                        level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
            }

            // Start just above the terrain and raise the apex step by step
            // until a clear route is found.
            minimumApex = Math.max(Math.max(start.f_82480_, end.f_82480_), highestTerrain + source.m_20206_() + 1.25D);
            clearances = new double[] { 2.0D, 5.0D, 9.0D, 14.0D, 20.0D };
        }

        for (final double clearance : clearances) {
            final double apex = minimumApex + clearance;
            // Apexes within 2 of m_151558_ are skipped, and the next higher clearance fails too,
            // so only lower apexes are usable.
            if (apex >= level.m_151558_() - 2.0D) {
                continue;
            }
            for (final double side : sides) {
                final Vec3 midpoint = start.m_82549_(end).m_82490_(0.5D).m_82549_(lateral.m_82490_(side * curveWidth));
                final Vec3 control = new Vec3(midpoint.f_82479_,
                        mode.isLateralArc() ? apex : SuperDashArcPath.controlHeight(start.f_82480_, end.f_82480_, apex),
                        midpoint.f_82481_);
                // Curves longer than maximumLength are rejected before the costlier corridor test;
                // the first curve that passes both wins, and its travel ticks come from
                // SuperDashArcPath.travelTicks.
                final double length = approximateArcLength(start, control, end);
                if (length > maximumLength) {
                    continue;
                }
                if (curvedCorridorClear(level, source, start, control, end)) {
                    return new ArcRoute(control, SuperDashArcPath.travelTicks(length));
                }
            }
        }
        return null;
    }

    /**
     * Walks 32 points of the curve at step/34, so the last point tested lies at 32/34 of the way
     * and the final stretch before end is not swept. Each segment is ray-cast from the previous
     * point, and the source's box is moved by the offset from start.
     */
    private static boolean curvedCorridorClear(final ServerLevel level, final LivingEntity source,
            final Vec3 start, final Vec3 control, final Vec3 end) {
        final AABB startingBox = source.m_20191_();
        Vec3 previous = start;
        for (int step = 1; step <= 32; step++) {
            final double progress = step / 34.0D;
            final Vec3 point = sampleArc(start, control, end, progress);
            final BlockHitResult hit = level.m_45547_(new ClipContext(previous, point,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
            if (hit.m_6662_() != HitResult.Type.MISS
                    || !level.m_45756_(source, startingBox.m_82383_(point.m_82546_(start)))) {
                return false;
            }
            previous = point;
        }
        return true;
    }

    /**
     * Sums 32 chords between points sampled at step/32 from start to end; planArc and
     * requestCombatPursuit use the result for length limits and timing.
     */
    private static double approximateArcLength(final Vec3 start, final Vec3 control, final Vec3 end) {
        double length = 0.0D;
        Vec3 previous = start;
        for (int step = 1; step <= 32; step++) {
            final Vec3 point = sampleArc(start, control, end, step / 32.0D);
            length += previous.m_82554_(point);
            previous = point;
        }
        return length;
    }

    /**
     * Converts to SuperDashArcPath points, which does the actual curve math, and back to Vec3.
     */
    private static Vec3 sampleArc(final Vec3 start, final Vec3 control, final Vec3 end, final double progress) {
        final SuperDashArcPath.Point point = SuperDashArcPath.sample(
                new SuperDashArcPath.Point(start.f_82479_, start.f_82480_, start.f_82481_),
                new SuperDashArcPath.Point(control.f_82479_, control.f_82480_, control.f_82481_),
                new SuperDashArcPath.Point(end.f_82479_, end.f_82480_, end.f_82481_), progress);
        return new Vec3(point.x(), point.y(), point.z());
    }

    private static Vec3 resolveObstacleMotion(final ServerLevel level, final LivingEntity source,
            final Vec3 desired, final Dash dash) {
        // Physics stay on during the rush; a blocked rush stops rather than
        // grinding through geometry.
        source.f_19794_ = false;
        // The eye ray reaches 12% beyond the step, so a wall just past the next position also
        // blocks; either a ray hit or a blocked moved box returns zero motion.
        final Vec3 start = source.m_146892_();
        final Vec3 end = start.m_82549_(desired.m_82490_(1.12D));
        final BlockHitResult hit = level.m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        // Check both the eye ray and the moved bounding box.
        if (hit.m_6662_() == HitResult.Type.MISS && level.m_45756_(source, source.m_20191_().m_82383_(desired))) {
            return desired;
        }
        return Vec3.f_82478_;
    }

    /**
     * Damage is the attack attribute times 1.05 with a floor of 1: an attack value of 8 deals 8.4.
     * A mob without the attribute deals 1. Only mobs and server players deal damage; any other
     * source still knocks back and shows effects.
     */
    private static void impact(final LivingEntity source, final LivingEntity target) {
        playImpactAnimation(source);
        if (source instanceof Mob mob) {
            final AttributeInstance attribute = mob.m_21051_(Attributes.f_22281_);
            final double attack = attribute == null ? 1.0D : Math.max(1.0D,
                    attribute.m_22135_() * 1.05D);
            target.m_6469_(mob.m_269291_().m_269333_(mob), (float) Math.min(Float.MAX_VALUE, attack));
        } else if (source instanceof ServerPlayer player) {
            // At least one point of damage, even when the attack attribute is lower.
            final double attack = Math.max(1.0D, player.m_21133_(Attributes.f_22281_) * 1.05D);
            final DamageSource damage = player.m_269291_().m_269075_(player);
            target.m_6469_(damage, (float) Math.min(Float.MAX_VALUE, attack));
        }
        Vec3 away = target.m_20182_().m_82546_(source.m_20182_());
        if (away.m_82556_() < 1.0E-5D) {
            away = source.m_20154_();
        }
        away = away.m_82541_();
        // Knockback uses the full 3D direction away from the source at speed 2.1, plus 0.38 of
        // lift.
        target.m_20256_(away.m_82490_(2.1D).m_82520_(0.0D, 0.38D, 0.0D));
        target.f_19864_ = true;

        // Effects are centred halfway between the two eyes.
        if (source.m_9236_() instanceof ServerLevel level) {
            final Vec3 impact = target.m_146892_().m_82549_(source.m_146892_()).m_82490_(0.5D);
            level.m_8767_(ParticleTypes.f_123747_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                    2, 0.0D, 0.0D, 0.0D, 0.0D);
            level.m_8767_(ParticleTypes.f_123813_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 5, 0.45D, 0.45D, 0.45D, 0.08D);
            level.m_8767_(ParticleTypes.f_175830_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 32, 1.0D, 1.0D, 1.0D, 0.38D);
            level.m_5594_(null, BlockPos.m_274446_(impact), SoundEvents.f_11913_,
                    SoundSource.PLAYERS, 1.6F, 0.88F);
            level.m_5594_(null, BlockPos.m_274446_(impact), SoundEvents.f_12314_,
                    SoundSource.PLAYERS, 1.8F, 0.62F);
        }
    }

    private static void playImpactAnimation(final LivingEntity source) {
        if (source instanceof ServerPlayer player) {
            // Alternate kick and punch by game time and entity.
            final boolean kick = ((source.m_9236_().m_46467_() + source.m_20148_().getLeastSignificantBits()) & 1L) == 0L;
            final String animation = kick ? "combat.gutkick_right" : "combat.one_handed_punch_right";
            NetworkHandler.sendToTrackingEntityAndSelf(
                    new MeleeAnimationS2C(player.m_19879_(), animation, false, 1.25F), player);
            player.m_21011_(InteractionHand.MAIN_HAND, true);
        } else {
            source.m_21011_(InteractionHand.MAIN_HAND, true);
        }
    }

    /**
     * Both dashes leave DASHES without finishDashEntity; their records ride in the hold, and
     * finishClashHold later restores each fighter's flags and starts the cooldowns.
     */
    private static void beginClashHold(final ServerLevel level, final LivingEntity first,
            final LivingEntity second, final Dash firstDash, final Dash secondDash) {
        if (HOLDS.containsKey(first.m_20148_()) || HOLDS.containsKey(second.m_20148_())) {
            return;
        }
        DASHES.remove(firstDash.source());
        DASHES.remove(secondDash.source());
        final Vec3 midpoint = first.m_20182_().m_82549_(second.m_20182_()).m_82490_(0.5D);
        final Vec3 direction = first.m_20182_().m_82546_(second.m_20182_());
        // The direction points from second to first, so each fighter is pinned 0.82 blocks from
        // the midpoint on its own side; if both stand on one spot, first's look is used.
        final Vec3 normalizedDirection = (direction.m_82556_() < 1.0E-5D
                ? first.m_20154_() : direction).m_82541_();
        final Vec3 firstPosition = midpoint.m_82549_(normalizedDirection.m_82490_(0.82D));
        final Vec3 secondPosition = midpoint.m_82549_(normalizedDirection.m_82490_(-0.82D));
        final ClashHold hold = new ClashHold(first.m_20148_(), second.m_20148_(), level.m_46472_(),
                firstPosition, secondPosition, normalizedDirection, level.m_46467_() + CLASH_HOLD_TICKS,
                firstDash, secondDash);
        // Keyed under both UUIDs so isCommitted and begin see either fighter as held.
        HOLDS.put(first.m_20148_(), hold);
        HOLDS.put(second.m_20148_(), hold);
        freezeAt(first, firstPosition, second);
        freezeAt(second, secondPosition, first);
        playImpactAnimation(first);
        playImpactAnimation(second);
        DeepSpaceNetwork.broadcastDashEffect(first, false, FlightTrailStateS2CPacket.SUPER_DASH, Vec3.f_82478_);
        DeepSpaceNetwork.broadcastDashEffect(second, false, FlightTrailStateS2CPacket.SUPER_DASH, Vec3.f_82478_);
        playClashBurst(level, midpoint.m_82520_(0.0D, 1.0D, 0.0D));
    }

    private static void tickClashHold(final MinecraftServer server, final ClashHold hold) {
        // The hold is skipped unless both keys still map to this object.
        if (HOLDS.get(hold.first()) != hold || HOLDS.get(hold.second()) != hold) {
            return;
        }
        final ServerLevel level = server.m_129880_(hold.dimension());
        final Entity firstEntity = level == null ? null : level.m_8791_(hold.first());
        final Entity secondEntity = level == null ? null : level.m_8791_(hold.second());
        // A missing or dead fighter ends the hold without a launch; finishClashHold accepts nulls
        // for the missing side.
        if (!(firstEntity instanceof LivingEntity first) || !(secondEntity instanceof LivingEntity second)
                || !first.m_6084_() || !second.m_6084_()) {
            finishClashHold(level, firstEntity instanceof LivingEntity firstLiving ? firstLiving : null,
                    secondEntity instanceof LivingEntity secondLiving ? secondLiving : null, hold, false);
            return;
        }
        // Both fighters are pinned again every tick so the hold position survives knockback and AI
        // movement.
        freezeAt(first, hold.firstPosition(), second);
        freezeAt(second, hold.secondPosition(), first);
        if ((level.m_46467_() & 1L) == 0L) {
            final Vec3 midpoint = hold.firstPosition().m_82549_(hold.secondPosition()).m_82490_(0.5D).m_82520_(0.0D, 1.0D, 0.0D);
            level.m_8767_(ParticleTypes.f_175830_, midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_,
                    14, 0.55D, 0.55D, 0.55D, 0.22D);
        }
        // endsAt is absolute, so the hold lasts CLASH_HOLD_TICKS on the level clock whenever it
        // started.
        if (level.m_46467_() >= hold.endsAt()) {
            finishClashHold(level, first, second, hold, true);
        }
    }

    /**
     * Places the entity at the hold position, clears velocity, switches gravity off and faces the
     * opponent's eye. Flags are not restored here; finishClashHold does that through the stored
     * dashes.
     */
    private static void freezeAt(final LivingEntity entity, final Vec3 position, final LivingEntity opponent) {
        entity.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
        entity.m_20256_(Vec3.f_82478_);
        entity.m_20242_(true);
        entity.f_19864_ = true;
        entity.f_19789_ = 0.0F;
        entity.m_7618_(EntityAnchorArgument.Anchor.EYES, opponent.m_146892_());
        entity.m_5616_(entity.m_146908_());
    }

    /**
     * Both keys are removed first, so a repeated call finds nothing. The launch needs both
     * fighters present; otherwise only their flags are restored.
     */
    private static void finishClashHold(final ServerLevel level, final LivingEntity first,
            final LivingEntity second, final ClashHold hold, final boolean launch) {
        HOLDS.remove(hold.first());
        HOLDS.remove(hold.second());
        if (launch && first != null && second != null) {
            final Vec3 direction = hold.direction();
            // First travels along the direction and second against it, each at 1.65 with 0.42 of
            // lift.
            first.m_20256_(direction.m_82490_(1.65D).m_82520_(0.0D, 0.42D, 0.0D));
            second.m_20256_(direction.m_82490_(-1.65D).m_82520_(0.0D, 0.42D, 0.0D));
            first.f_19864_ = true;
            second.f_19864_ = true;
            if (level != null) {
                final Vec3 midpoint = hold.firstPosition().m_82549_(hold.secondPosition()).m_82490_(0.5D)
                        .m_82520_(0.0D, 1.0D, 0.0D);
                level.m_5594_(null, BlockPos.m_274446_(midpoint), SoundEvents.f_11913_,
                        SoundSource.PLAYERS, 2.0F, 0.78F);
            }
        }
        finishDashEntity(first, hold.firstDash());
        finishDashEntity(second, hold.secondDash());
    }

    private static void playClashBurst(final ServerLevel level, final Vec3 midpoint) {
        level.m_8767_(ParticleTypes.f_123747_, midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_, 3, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123812_, midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_,
                2, 0.8D, 0.8D, 0.8D, 0.0D);
        level.m_8767_(ParticleTypes.f_175830_, midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_,
                90, 3.5D, 3.5D, 3.5D, 0.55D);
        level.m_5594_(null, BlockPos.m_274446_(midpoint), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 3.0F, 0.52F);
        level.m_5594_(null, BlockPos.m_274446_(midpoint), SoundEvents.f_12089_,
                SoundSource.PLAYERS, 2.2F, 0.72F);
        // Send the clash visual to players within 160 blocks of the midpoint.
        for (final ServerPlayer viewer : level.m_6907_()) {
            // Squared distances are compared: within 160 blocks means at most 25600.
            if (viewer.m_20238_(midpoint) <= 160.0D * 160.0D) {
                DeepSpaceNetwork.visualEffect(viewer, 4, midpoint, 1.0F);
            }
        }
    }

    /**
     * Removing the entry before finishing means any later tick of the same Dash fails the identity
     * check.
     */
    private static void stop(final LivingEntity source, final Dash dash) {
        DASHES.remove(dash.source());
        finishDashEntity(source, dash);
    }

    private static void passEachOther(final LivingEntity first, final LivingEntity second,
            final Dash firstDash, final Dash secondDash) {
        // Refuses unless both dashes are still the stored ones, so a pair handled earlier this
        // tick is not finished twice.
        if (DASHES.get(firstDash.source()) != firstDash || DASHES.get(secondDash.source()) != secondDash) {
            return;
        }
        DASHES.remove(firstDash.source());
        DASHES.remove(secondDash.source());
        // Motion is read before the flags are restored, then each fighter is resent along its
        // current direction at 1.85; a fighter at rest is left at rest.
        final Vec3 firstMotion = first.m_20184_();
        final Vec3 secondMotion = second.m_20184_();
        finishDashEntity(first, firstDash);
        finishDashEntity(second, secondDash);
        // Crossing bodies should not freeze. Keep each dash's direction at a
        // fixed speed.
        if (firstMotion.m_82556_() > 1.0E-5D) {
            first.m_20256_(firstMotion.m_82541_().m_82490_(1.85D));
            first.f_19864_ = true;
        }
        if (secondMotion.m_82556_() > 1.0E-5D) {
            second.m_20256_(secondMotion.m_82541_().m_82490_(1.85D));
            second.f_19864_ = true;
        }
    }

    /**
     * A null source, meaning the entity is gone, gets no restoration and no cooldown.
     */
    private static void finishDashEntity(final LivingEntity source, final Dash dash) {
        if (source == null) {
            return;
        }
        source.m_20242_(dash.originalNoGravity());
        source.f_19794_ = dash.originalNoPhysics();
        if (source instanceof DBSagasEntity saga) {
            saga.setFlying(dash.originalSagaFlying());
            saga.setFlyingFast(dash.originalSagaFlyingFast());
        }
        // Ordinary dashes set the deadline 18 ticks ahead on the cooldown clock. Pursuits get no
        // cooldown entry here and end with zero velocity.
        if (dash.pursuit() == null) {
            // A short cooldown follows every ordinary dash, however it ended.
            COOLDOWNS.put(source.m_20148_(), cooldownClock(source) + 18L);
        } else {
            // A pursuit ends at rest.
            source.m_20256_(Vec3.f_82478_);
            source.f_19864_ = true;
        }
        // Tell clients the dash effect has ended.
        DeepSpaceNetwork.broadcastDashEffect(source, false, FlightTrailStateS2CPacket.SUPER_DASH, Vec3.f_82478_);
        // Players are resynced so their client sees the new cooldown at once.
        if (source instanceof ServerPlayer player) {
            DeepSpaceNetwork.syncCombatAbilityStatus(player);
        }
    }

    /**
     * Ends holds without a launch, then stops every dash so entities get their flags back. The
     * maps are then cleared, because static state would otherwise outlive this server instance.
     */
    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        final MinecraftServer server = event.getServer();
        for (final ClashHold hold : new HashSet<>(HOLDS.values())) {
            final ServerLevel level = server.m_129880_(hold.dimension());
            final Entity first = level == null ? null : level.m_8791_(hold.first());
            final Entity second = level == null ? null : level.m_8791_(hold.second());
            finishClashHold(level, first instanceof LivingEntity firstLiving ? firstLiving : null,
                    second instanceof LivingEntity secondLiving ? secondLiving : null, hold, false);
        }
        for (final Dash dash : List.copyOf(DASHES.values())) {
            final ServerLevel level = server.m_129880_(dash.dimension());
            final Entity source = level == null ? null : level.m_8791_(dash.source());
            stop(source instanceof LivingEntity living ? living : null, dash);
        }
        DASHES.clear();
        HOLDS.clear();
        COOLDOWNS.clear();
    }

    /**
     * originalNoGravity, originalNoPhysics and the saga flags are restored by finishDashEntity.
     * side is ±1, arcControl is null for an uncurved dash, and pursuit is null for ordinary
     * dashes, which also selects the cooldown path.
     */
    private record Dash(UUID source, UUID target, ResourceKey<Level> dimension, long startedAt,
            boolean originalNoGravity, boolean originalNoPhysics, boolean requested, SuperDashMode mode,
            Vec3 origin, double side, Vec3 arcControl, int arcTravelTicks,
            boolean originalSagaFlying, boolean originalSagaFlyingFast, Pursuit pursuit) {
    }

    /**
     * targetStart is the target position at launch and is used to shift the route. end is at eye
     * height, while points are foot-level route positions. ticks is the travel time and windup is
     * the number of resting ticks before it.
     */
    private record Pursuit(Vec3 targetStart, Vec3 end, List<Vec3> points,
            boolean ground, boolean rear, int ticks, int windup) {
    }

    /**
     * A quadratic-style control point from planArc, with travel ticks derived from the sampled
     * curve length.
     */
    private record ArcRoute(Vec3 control, int travelTicks) {
    }

    /**
     * The positions stay fixed for the whole hold, direction points from second toward first,
     * endsAt is absolute level time, and both original dashes are kept for flag restoration.
     */
    private record ClashHold(UUID first, UUID second, ResourceKey<Level> dimension, Vec3 firstPosition,
            Vec3 secondPosition, Vec3 direction, long endsAt, Dash firstDash, Dash secondDash) {
    }
}
