/*
 * Runs a server-side, two-entity close-range melee sequence. A player request or a periodic NPC
 * roll checks a target, pays any cost and registers one Encounter under both participants' UUIDs
 * in OWNERS. Each server tick moves every encounter through approach, response window, mutual
 * exchange or unanswered combo, a finisher and recovery. Client pulses, or pulses made up for
 * NPCs, drive the hit beats, both entities are pinned at anchor points, and state packets go to
 * nearby players. Damage from players is scaled through a ThreadLocal read by the DMZ damage
 * event. Invalid participants, teleports, logouts, deaths, exceptions or a disabled config end the
 * encounter through finish, which restores the snapshotted flags.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.raid.RaidBrolyEntity;
import com.dramenix.noeabosses.raid.RaidService;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.MeleeAnimationS2C;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class CloseRangeCombatService {
    /**
     * Logs an error when an encounter tick throws, and a debug line with the reason each time an
     * encounter is closed.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Each active encounter is stored twice, once under the attacker's UUID and once under the
     * defender's. isCommitted tests membership here. stillOwned and the sync policy compare the
     * stored object by identity, so an encounter that was replaced or removed stops acting.
     */
    private static final Map<UUID, Encounter> OWNERS = new HashMap<>();
    /**
     * Maps a UUID to the game time before which that entity may not start an encounter. It is
     * written at begin (attacker only), by the raid-boss counter (100 ticks) and at recovery (both
     * sides). The server tick prunes it.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
    /**
     * Entities whose knockback velocity is reapplied for five ticks after a finisher separation.
     * Entries are dropped on expiry, death, logout, dimension change, arena transfer or when the
     * entity can no longer be found.
     */
    private static final Map<UUID, ForcedLaunch> FORCED_LAUNCHES = new HashMap<>();
    /**
     * Carries the ratio from dealScaledPunchDamage to onDmzDamageModify while a player's hurt call
     * is running on this thread.
     */
    private static final ThreadLocal<DamageScale> ACTIVE_DAMAGE_SCALE = new ThreadLocal<>();
    /**
     * The approach gives up if no contact is reached within this many ticks. It is also the
     * Encounter's first stateEndsAt.
     */
    private static final int APPROACH_TICKS = 12;
    /**
     * Finisher timeline: the heavy hit lands at elapsed 4, the pair separates by elapsed 8, and
     * recovery starts at elapsed 12.
     */
    private static final int FINISHER_TICKS = 12;
    /**
     * A side whose last accepted pulse is more than 28 ticks old counts as having stopped
     * pressing. This ends the response window, the exchange or the combo at the next free beat.
     */
    private static final int INPUT_GRACE_TICKS = 28;
    /**
     * Hard cap on the length of the response window, even if the attacker keeps pulsing.
     */
    private static final int RESPONSE_SAFETY_TICKS = 64;
    /**
     * Minimum spacing between visible beats. With a pulse waiting every tick, beats land at t,
     * t+3, t+6 and so on.
     */
    private static final int RAPID_VISUAL_BEAT_TICKS = 3;
    /**
     * Each source deals real damage at most once per 20 ticks. With 3-tick beats, beats at 0, 3,
     * …, 18, 21 deal damage only at 0 and 21, so one beat in seven hurts.
     */
    private static final int LIGHT_DAMAGE_INTERVAL_TICKS = 20;
    /**
     * Distance between the two entities at or below which the approach counts as direct contact.
     * It is also the threshold for swept contact between ticks.
     */
    private static final double CONTACT_DISTANCE = 2.55;
    private static final double MAXIMUM_APPROACH_SWEEP_DISTANCE = 8.0;
    /**
     * Padding added on every side of a candidate's hit box, with or without rewind, before the
     * server-side reticle ray test.
     */
    private static final double SERVER_RETICLE_INFLATION = 0.48;

    /**
     * Incremented once per begin. The id goes into every state packet and into log lines.
     */
    private static long nextEncounterId = 1L;

    private CloseRangeCombatService() {
    }

    /**
     * True in every state, RECOVERY included, while the entity is a key in OWNERS.
     * onOrdinaryAttack relies on this to cancel normal attacks for the whole encounter.
     */
    public static boolean isCommitted(Entity entity) {
        return entity != null && OWNERS.containsKey(entity.m_20148_());
    }

    /**
     * Same lookup as isCommitted, but an entity in RECOVERY counts as committed and not as in
     * flow.
     */
    public static boolean isFlowStateActive(Entity entity) {
        if (entity == null) {
            return false;
        }

        var encounter = OWNERS.get(entity.m_20148_());
        return encounter != null && encounter.state != CloseRangeCombatState.RECOVERY;
    }

    /**
     * Returns 0 when there is no entry, including entries pruned after going stale, so any
     * positive game time compares as past it.
     */
    public static long cooldownEnds(Entity entity) {
        return entity == null ? 0L : COOLDOWNS.getOrDefault(entity.m_20148_(), 0L);
    }

    /**
     * Also drops a pending forced launch, then resends the ability status so the client sees the
     * cleared cooldown at once.
     */
    public static void clearCooldownForTesting(ServerPlayer player) {
        if (player == null) {
            return;
        }

        COOLDOWNS.remove(player.m_20148_());
        FORCED_LAUNCHES.remove(player.m_20148_());
        DeepSpaceNetwork.syncCombatAbilityStatus(player);
    }

    /**
     * In APPROACH or RECOVERY no hit is in progress, so the encounter closes at once. In any other
     * state the flag makes the state handlers run a finisher at the next beat boundary. Returns
     * true whenever the entity had an encounter.
     */
    public static boolean requestSafeFinish(Entity entity) {
        if (entity == null) {
            return false;
        }

        var encounter = OWNERS.get(entity.m_20148_());
        if (encounter == null) {
            return false;
        }

        if (encounter.state == CloseRangeCombatState.APPROACH
                || encounter.state == CloseRangeCombatState.RECOVERY) {
            finish(encounter, entity.m_20194_(), "tournament cancellation");
        } else {
            encounter.safeFinishRequested = true;
        }

        return true;
    }

    /**
     * The launch is removed first so no stored velocity is pushed onto the player after the move.
     * finish then restores the snapshotted flags before the transfer happens.
     */
    public static void beforeArenaTransfer(ServerPlayer player) {
        FORCED_LAUNCHES.remove(player.m_20148_());
        var encounter = OWNERS.get(player.m_20148_());
        if (encounter != null) {
            finish(encounter, player.f_8924_, "arena transfer");
        }
    }

    /**
     * Checks run in order: flowstate skill level, config switch, cooldown, existing encounter,
     * server reticle match, raid boss, full initiation rules, then cost. Every early return still
     * sends the ability status, so the client learns that the request was refused. Resources are
     * spent only after every other check has passed.
     */
    public static void request(ServerPlayer attacker, int targetEntityId, Vec3 cameraOrigin, Vec3 cameraDirection) {
        var stats = StatsProvider.get(StatsCapability.INSTANCE, attacker).orElse(null);
        if (stats == null || stats.getSkills().getSkillLevel("flowstate") < 1) {
            DeepSpaceNetwork.syncCombatAbilityStatus(attacker);
            return;
        }
        if (!CloseRangeCombatConfig.ENABLED.get()) {
            DeepSpaceNetwork.syncCombatAbilityStatus(attacker);
            return;
        }

        // Cooldowns are compared against the game time of the attacker's own level.
        long now = attacker.m_9236_().m_46467_();
        long cooldownEnds = COOLDOWNS.getOrDefault(attacker.m_20148_(), 0L);
        if (cooldownEnds > now) {
            DeepSpaceNetwork.syncCombatAbilityStatus(attacker);
            return;
        }
        if (OWNERS.containsKey(attacker.m_20148_())) {
            DeepSpaceNetwork.syncCombatAbilityStatus(attacker);
            return;
        }

        // The client's claimed target id is honoured only if the server, re-casting the client's
        // camera ray, finds that same entity. A null result or a different entity rejects the
        // request.
        LivingEntity defender = serverReticleTarget(attacker, cameraOrigin, cameraDirection);
        if (defender == null || defender.m_19879_() != targetEntityId) {
            DeepSpaceNetwork.syncCombatAbilityStatus(attacker);
            return;
        }

        // The raid boss never enters an encounter. RaidService handles the counter, no resource
        // cost is taken, and the attacker gets a fixed 100-tick cooldown. This branch must come
        // before initiationRejection, which would otherwise refuse the boss as protected.
        if (defender instanceof RaidBrolyEntity boss) {
            RaidService.counterFlow(attacker, boss);
            COOLDOWNS.put(attacker.m_20148_(), now + 100L);
            DeepSpaceNetwork.syncCombatAbilityStatus(attacker);
            return;
        }

        // The view-cone check is on for player requests. The returned message key is not used
        // here, only its presence.
        var rejection = initiationRejection(attacker, defender, true);
        if (rejection != null) {
            DeepSpaceNetwork.syncCombatAbilityStatus(attacker);
            return;
        }
        // The cost is taken only when both stamina and energy cover it. Otherwise nothing is
        // deducted and the request is refused.
        if (!payInitiationCost(attacker)) {
            DeepSpaceNetwork.syncCombatAbilityStatus(attacker);
            return;
        }

        begin(attacker, defender, now);
        DeepSpaceNetwork.syncCombatAbilityStatus(attacker);
    }

    /**
     * Uses INITIATION_RANGE as the reach, the same distance initiationRejection later enforces.
     */
    static LivingEntity serverReticleTarget(ServerPlayer player, Vec3 origin, Vec3 direction) {
        return serverReticleTarget(player, origin, direction, CloseRangeCombatConfig.INITIATION_RANGE.get());
    }

    /**
     * Re-casts the client's camera ray on the server. The origin must be within a ping-scaled
     * distance of the eye with clear space between them, the direction must be near unit length
     * and aligned with the server look, and the ray is cut at the first block. The nearest living
     * entity whose latency-widened box the ray enters wins. Any failed check returns null.
     */
    static LivingEntity serverReticleTarget(ServerPlayer player, Vec3 origin, Vec3 direction, double reach) {
        // Packet-supplied vectors with NaN or infinite components are rejected before any
        // arithmetic uses them.
        if (origin == null || direction == null
                || !Double.isFinite(origin.f_82479_) || !Double.isFinite(origin.f_82480_)
                || !Double.isFinite(origin.f_82481_)
                || !Double.isFinite(direction.f_82479_) || !Double.isFinite(direction.f_82480_)
                || !Double.isFinite(direction.f_82481_)) {
            return null;
        }

        Vec3 eye = player.m_146892_();
        // One compensation value, from the player's latency capped by config, scales the origin
        // tolerance, the alignment minimum and the target rewind below.
        int compensationTicks = latencyCompensationTicks(player);
        double originTolerance = CloseRangeCombatLatencyPolicy.cameraOriginTolerance(compensationTicks);
        // Squared distance is compared with squared tolerance. The eye-to-origin segment must also
        // be free of blocks, so a camera origin on the far side of a wall is refused.
        if (eye.m_82557_(origin) > originTolerance * originTolerance
                || !unobstructed(player, eye, origin)) {
            return null;
        }
        // Only near-unit directions are accepted. For example, a length of 1.1 passes and is
        // rescaled to 1, while 0.5 or 1.3 returns null.
        double length = direction.m_82553_();
        if (length < 0.75 || length > 1.25) {
            return null;
        }
        direction = direction.m_82490_(1.0D / length);
        // Dot product of two unit vectors: 1 for the same direction, 0 for a right angle. The
        // minimum comes from the latency policy.
        if (player.m_20154_().m_82541_().m_82526_(direction)
                < CloseRangeCombatLatencyPolicy.minimumRayAlignment(compensationTicks)) {
            return null;
        }

        // The ray runs the full reach unless a block collider intersects it first.
        Vec3 intendedEnd = origin.m_82549_(direction.m_82490_(reach));
        var blockHit = player.m_9236_().m_45547_(new ClipContext(
                origin,
                intendedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        // Ending at the block hit keeps entities behind walls from being picked.
        Vec3 end = blockHit.m_6662_() == HitResult.Type.MISS ? intendedEnd : blockHit.m_82450_();
        LivingEntity selected = null;
        double nearest = Double.MAX_VALUE;
        double rewindDistance = CloseRangeCombatLatencyPolicy.targetRewindDistance(compensationTicks);
        // The search box spans the ray plus 1.25 and the rewind distance, so targets whose rewound
        // corridor crosses the ray are still among the candidates.
        var search = new AABB(origin, end).m_82400_(1.25D + rewindDistance);
        for (LivingEntity candidate : player.m_9236_().m_6443_(LivingEntity.class, search,
                entity -> entity != player && entity.m_6084_() && !entity.m_5833_())) {
            // clip returns the point where the segment enters the widened box. Candidates the ray
            // misses are skipped.
            var intersection = compensatedTargetBox(candidate, compensationTicks).m_82371_(origin, end);
            if (intersection.isEmpty()) {
                continue;
            }

            // Squared distance from the origin to the entry point. The smallest wins, so the front
            // entity is chosen when boxes overlap.
            double distance = origin.m_82557_(intersection.get());
            if (distance < nearest) {
                nearest = distance;
                selected = candidate;
            }
        }
        return selected;
    }

    /**
     * Builds the box a target is tested against. It is the current box plus 0.48 padding,
     * stretched back along last tick's movement when rewind applies. For example, a target that
     * moved 0.3 last tick, with 4 compensation ticks and a rewind cap of 2.0, gets min(2.0, 1.2) =
     * 1.2 blocks of corridor behind it.
     */
    private static AABB compensatedTargetBox(LivingEntity candidate, int compensationTicks) {
        var current = candidate.m_20191_();
        double maximumRewind = CloseRangeCombatLatencyPolicy.targetRewindDistance(compensationTicks);
        // With no rewind allowed, only the padded current box is used.
        if (maximumRewind <= 0.0) {
            return current.m_82400_(SERVER_RETICLE_INFLATION);
        }

        // The entity's previous-tick coordinates, read from its three old-position fields.
        Vec3 previous = new Vec3(candidate.f_19854_, candidate.f_19855_, candidate.f_19856_);
        Vec3 step = candidate.m_20182_().m_82546_(previous);
        // Movement under 0.001 blocks per tick counts as standing still, which also avoids
        // normalising a zero vector below.
        if (step.m_82556_() < 1.0E-6) {
            return current.m_82400_(SERVER_RETICLE_INFLATION);
        }

        double rewind = Math.min(maximumRewind, step.m_82553_() * compensationTicks);
        // Covers the current box and where the target stood up to the compensated latency ago.
        var historicalCorridor = current.m_82367_(current.m_82383_(step.m_82541_().m_82490_(-rewind)));
        return historicalCorridor.m_82400_(SERVER_RETICLE_INFLATION);
    }

    /**
     * A pulse needs a positive sequence number and the same empty-main-hand condition that
     * initiation checks, and the owner's state must accept pulses. acceptOrdered applies ordering
     * and the configured per-second rate limit.
     */
    public static void acceptPulse(ServerPlayer player, int sequence) {
        if (sequence <= 0 || !player.m_21205_().m_41619_()) {
            return;
        }

        var encounter = OWNERS.get(player.m_20148_());
        if (encounter == null || !encounter.state.acceptsPulses()) {
            return;
        }

        long now = player.m_9236_().m_46467_();
        var pulses = encounter.pulses(player.m_20148_());
        // Only an accepted pulse from the defender, during APPROACH or RESPONSE_WINDOW, counts as
        // an answer. That turns the encounter into a mutual exchange on a later tick. Attacker
        // pulses are only stored for beats.
        if (pulses != null
                && pulses.acceptOrdered(sequence, now, CloseRangeCombatConfig.ACCEPTED_PULSES_PER_SECOND.get())
                && player.m_20148_().equals(encounter.defenderId)
                && (encounter.state == CloseRangeCombatState.APPROACH
                || encounter.state == CloseRangeCombatState.RESPONSE_WINDOW)) {
            encounter.defenderAnswered = true;
        }
    }

    /**
     * Creates and registers an encounter. Snapshots are captured before ownForApproach changes any
     * flag, so restoreParticipant can later put back the original values.
     */
    private static void begin(LivingEntity attacker, LivingEntity defender, long now) {
        // Refuses silently if either side is already in an encounter, so an entity is never a key
        // of two encounters.
        if (OWNERS.containsKey(attacker.m_20148_()) || OWNERS.containsKey(defender.m_20148_())) {
            return;
        }

        var attackerSnapshot = ParticipantSnapshot.capture(attacker);
        var defenderSnapshot = ParticipantSnapshot.capture(defender);
        var encounter = new Encounter(nextEncounterId++, attacker, defender, attacker.m_9236_().m_46472_(),
                attackerSnapshot, defenderSnapshot, now);
        OWNERS.put(attacker.m_20148_(), encounter);
        OWNERS.put(defender.m_20148_(), encounter);
        // Only the attacker gets the initiation cooldown here. The defender gets one at recovery.
        COOLDOWNS.put(attacker.m_20148_(), now + CloseRangeCombatConfig.INITIATION_COOLDOWN_TICKS.get());
        ownForApproach(attacker, true);
        // A Mob defender is frozen at once. A player defender keeps control and gravity during the
        // approach so they can still pulse a response.
        ownForApproach(defender, defender instanceof Mob);
        // Seeds the attacker's pulse state with the start time, so the 28-tick input grace is
        // measured from the start of the encounter.
        encounter.attackerPulses.acceptInitial(now);
        attacker.m_9236_().m_5594_(null, attacker.m_20183_(), SoundEvents.f_12317_,
                SoundSource.PLAYERS, 0.8F, 1.45F);
        if (attacker.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(CloseRangeCombatParticles.DUST.get(), attacker.m_20185_(),
                    attacker.m_20186_() + 0.15D, attacker.m_20189_(), 1, 0.12D, 0.04D, 0.12D, 0.02D);
        }
        // Both UUIDs now map to this encounter, so the active broadcast is allowed.
        sync(encounter, attacker.m_20194_(), true);
        if (attacker instanceof ServerPlayer attackerPlayer) {
            DeepSpaceNetwork.syncCombatAbilityStatus(attackerPlayer);
        }
        if (defender instanceof ServerPlayer defenderPlayer) {
            DeepSpaceNetwork.syncCombatAbilityStatus(defenderPlayer);
        }
    }

    /**
     * For a frozen Mob this stops its navigation and sets the no-AI flag. Gravity is switched off
     * for non-players and for any entity when freezeMob is true, so a player defender is left
     * falling normally. f_19789_ is zeroed here as at every other forced move.
     */
    private static void ownForApproach(LivingEntity entity, boolean freezeMob) {
        if (freezeMob && entity instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_21557_(true);
        }
        if (!(entity instanceof Player) || freezeMob) {
            entity.m_20242_(true);
        }
        entity.f_19789_ = 0.0F;
    }

    /**
     * Exchange ownership applies to players as well: gravity off and mob AI frozen, because both
     * participants are pinned at anchors from now on.
     */
    private static void ownForExchange(LivingEntity entity) {
        entity.m_20242_(true);
        entity.f_19789_ = 0.0F;
        if (entity instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_21557_(true);
        }
    }

    /**
     * Without stats the cost is free only when both configured costs are zero or less. The 0.0001
     * slack lets values a float rounded just under pass: stamina 9.99995 against a cost of 10
     * succeeds. The resource sync is sent only after a successful deduction.
     */
    private static boolean payInitiationCost(ServerPlayer player) {
        var stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        double staminaCost = CloseRangeCombatConfig.STAMINA_COST.get();
        double energyCost = CloseRangeCombatConfig.ENERGY_COST.get();
        if (stats == null) {
            return staminaCost <= 0.0 && energyCost <= 0.0;
        }
        if (stats.getResources().getCurrentStamina() + 0.0001F < staminaCost
                || stats.getResources().getCurrentEnergy() + 0.0001F < energyCost) {
            return false;
        }
        if (staminaCost > 0.0) {
            stats.getResources().removeStamina((float) staminaCost);
        }
        if (energyCost > 0.0) {
            stats.getResources().removeEnergy((float) energyCost);
        }
        NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
        return true;
    }

    /**
     * The NPC path uses this with aim off, since a mob has no reticle.
     */
    private static boolean validInitiation(LivingEntity attacker, LivingEntity defender, boolean requirePlayerAim) {
        return initiationRejection(attacker, defender, requirePlayerAim) == null;
    }

    /**
     * Returns a message key for the first failed rule, or null when every rule passes. The raid
     * boss is checked first, on either side, so it always reads as protected. The remaining checks
     * are cheap ones before ray casts: basic validity, spectator, empty hand, busy in this or
     * another grab or clash service, protected master, incompatible action, range, line of sight,
     * relationship, tournament and view cone.
     */
    private static String initiationRejection(LivingEntity attacker, LivingEntity defender, boolean requirePlayerAim) {
        if (attacker instanceof RaidBrolyEntity || defender instanceof RaidBrolyEntity) {
            return "message.noeabosses.close_range_combat.protected_master";
        }
        if (attacker == defender || !attacker.m_6084_() || !defender.m_6084_()
                || attacker.m_9236_() != defender.m_9236_()) {
            return "message.noeabosses.close_range_combat.invalid_participant";
        }
        if (attacker.m_5833_() || defender.m_5833_()) {
            return "message.noeabosses.close_range_combat.spectator";
        }
        // The empty-main-hand rule applies to NPC attackers too.
        if (!attacker.m_21205_().m_41619_()) {
            return "message.noeabosses.close_range_combat.empty_hand";
        }
        if (OWNERS.containsKey(attacker.m_20148_()) || OWNERS.containsKey(defender.m_20148_())
                || FlyClashService.isCommitted(attacker) || FlyClashService.isCommitted(defender)
                || HakaiGrabService.busy(attacker) || HakaiGrabService.busy(defender)
                || GrabService.isBusy(attacker) || GrabService.isBusy(defender)) {
            return "message.noeabosses.close_range_combat.committed";
        }
        if (isProtectedMaster(defender)) {
            return "message.noeabosses.close_range_combat.protected_master";
        }
        if (incompatibleAction(attacker)) {
            return "message.noeabosses.close_range_combat.attacker_busy";
        }
        if (incompatibleAction(defender)) {
            return "message.noeabosses.close_range_combat.target_busy";
        }

        double range = CloseRangeCombatConfig.INITIATION_RANGE.get();
        // Squared comparison: a range of 6 allows squared distances up to 36.
        if (attacker.m_20280_(defender) > range * range) {
            return "message.noeabosses.close_range_combat.out_of_range";
        }
        if (!hasClearLine(attacker, defender)) {
            return "message.noeabosses.close_range_combat.blocked";
        }
        if (!legalRelationship(attacker, defender)) {
            return "message.noeabosses.close_range_combat.friendly";
        }
        // The level casts hold because only server-side callers reach this method.
        if (!CloseRangeCombatConfig.ALLOW_IN_TOURNAMENTS.get()
                && (WorldTournamentEvents.isInside((ServerLevel) attacker.m_9236_(), attacker.m_20183_())
                || WorldTournamentEvents.isInside((ServerLevel) defender.m_9236_(), defender.m_20183_()))) {
            return "message.noeabosses.close_range_combat.tournament_disabled";
        }
        if (requirePlayerAim) {
            var toDefender = defender.m_20191_()
                    .m_82399_()
                    .m_82546_(attacker.m_146892_());
            // Only player attackers get latency compensation. Anything else uses 0 ticks.
            int compensationTicks = attacker instanceof ServerPlayer player
                    ? latencyCompensationTicks(player)
                    : 0;
            // The cone check is skipped when the defender's centre lies almost at the attacker's
            // eye (squared length under 1e-5), which avoids normalising a near-zero vector.
            if (toDefender.m_82556_() >= 1.0E-5
                    && attacker.m_20154_().m_82541_().m_82526_(toDefender.m_82541_())
                    < CloseRangeCombatLatencyPolicy.minimumTargetAlignment(compensationTicks)) {
                return "message.noeabosses.close_range_combat.outside_view_cone";
            }
        }
        return null;
    }

    /**
     * True when the entity's own first engine check fires, or when a DBSagasEntity is casting or
     * stunned. It is also true when DMZ stats report stun, ki charging, action charging or
     * knockdown, or strike lock for players only. Entities without DMZ stats pass unless one of
     * the first two checks applies.
     */
    private static boolean incompatibleAction(LivingEntity entity) {
        if (entity.m_6117_()) {
            return true;
        }
        if (entity instanceof DBSagasEntity saga && (saga.isCasting() || saga.isStunned())) {
            return true;
        }
        return StatsProvider.get(StatsCapability.INSTANCE, entity)
                .map(stats -> stats.getStatus().isStunned()
                        || stats.getStatus().isChargingKi()
                        || stats.getStatus().isActionCharging()
                        || stats.getStatus().isKnockedDown()
                        || entity instanceof Player && stats.getStatus().isStrikeLocked())
                .orElse(false);
    }

    /**
     * An active sparring opponent, or a defender tagged as a sparring enemy or spectate fighter,
     * is always legal and skips every team and player check. The same test runs again on each
     * encounter tick, so a relationship that becomes illegal ends the encounter.
     */
    private static boolean legalRelationship(LivingEntity attacker, LivingEntity defender) {
        var sparringOpponent = SparringMatchService.activeOpponent(attacker);
        boolean scheduledOpponent = sparringOpponent == defender
                || defender.m_19880_().contains("noeabosses.sparring_enemy")
                || defender.m_19880_().contains("noeabosses.spectate_fighter");
        if (scheduledOpponent) {
            return true;
        }

        // Teammates may fight only when ALLOW_SAME_TEAM is on and the attacker's team, if it has
        // one, passes its own team check.
        if (attacker.m_7307_(defender)) {
            if (!CloseRangeCombatConfig.ALLOW_SAME_TEAM.get()) {
                return false;
            }

            var team = attacker.m_5647_();
            if (team != null && !team.m_6260_()) {
                return false;
            }
        }

        // The player-versus-player harm check and the DMZ friendly relation apply only when the
        // attacker is a player. NPC attackers go straight to true.
        if (attacker instanceof Player player) {
            if (defender instanceof Player otherPlayer && !player.m_7099_(otherPlayer)) {
                return false;
            }

            if (CloseRangeCombatConfig.RESPECT_DMZ_FRIENDLY_RELATIONS.get()
                    && TargetHelper.getRelation(player, defender) == TargetHelper.Relation.FRIENDLY) {
                return false;
            }
        }

        return true;
    }

    /** Whether an aerial combo may strike this target: a legal opponent that is not a protected master. */
    public static boolean aerialRelationship(ServerPlayer player, LivingEntity target) {
        return target != null && !isProtectedMaster(target) && legalRelationship(player, target);
    }

    /** One aerial combo hit at the given share of the player's punch damage; true when the hit was taken. */
    public static boolean dealAerialHit(ServerPlayer player, LivingEntity target, double ratio) {
        return dealScaledPunchDamage(player, target, aimedPunchDamage(player), ratio);
    }

    /**
     * Apart from the tagged exceptions, masters and the tournament announcer are protected from
     * both encounters and aerial hits.
     */
    public static boolean isProtectedMaster(LivingEntity target) {
        // Sparring and spectate fighters are never protected, whatever their type.
        if (target.m_19880_().contains("noeabosses.sparring_enemy")
                || target.m_19880_().contains("noeabosses.spectate_fighter")) {
            return false;
        }

        return target instanceof MastersEntity
                || target.m_19880_().contains("noeabosses.tournament_announcer");
    }

    /**
     * The engine's own line-of-sight test must pass first. Then a block ray from the source's eye
     * to either the target's eye or its box centre must be clear, so a partly covered target still
     * counts.
     */
    private static boolean hasClearLine(LivingEntity source, LivingEntity target) {
        if (!source.m_142582_(target)) {
            return false;
        }

        Vec3 start = source.m_146892_();
        Vec3 eye = target.m_146892_();
        Vec3 center = target.m_20191_().m_82399_();
        return unobstructed(source, start, eye) || unobstructed(source, start, center);
    }

    /**
     * Block colliders count and fluids are ignored. A hit within 0.2 blocks of the end (squared
     * 0.04) still counts as clear, so a ray stopping on the surface under an endpoint is not
     * treated as blocked.
     */
    private static boolean unobstructed(Entity source, Vec3 start, Vec3 end) {
        var result = source.m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        return result.m_6662_() == HitResult.Type.MISS || result.m_82450_().m_82557_(end) <= 0.04;
    }

    /**
     * Acts only in the END phase, so it runs once per tick. Order: config check, shockwaves, NPC
     * starts, encounter ticks, forced launches, cooldown pruning.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        var server = event.getServer();
        // While the config is off, every tick closes all encounters and clears shockwaves.
        // Cooldowns and forced launches are left alone.
        if (!CloseRangeCombatConfig.ENABLED.get()) {
            cleanupAll(server, "disabled by server config");
            FlowShockwaveService.clear();
            return;
        }

        FlowShockwaveService.tick(server);
        // The interval is at least 1 so the modulo never divides by zero. With 20, NPC starts are
        // tried only on tick counts divisible by 20.
        int npcCheckInterval = Math.max(1, CloseRangeCombatConfig.NPC_INITIATION_CHECK_INTERVAL_TICKS.get());
        if (server.m_129921_() % npcCheckInterval == 0) {
            startNpcEncounters(server);
        }

        // The set removes the duplicate entries (each encounter sits under two keys), and the copy
        // lets finish remove from OWNERS while the loop runs.
        var encounters = new HashSet<>(OWNERS.values());
        for (var encounter : encounters) {
            try {
                tickEncounter(server, encounter);
            } catch (Exception exception) {
                LOGGER.error("Close Range Combat encounter {} failed; releasing both participants.",
                        encounter.id, exception);
                finish(encounter, server, "exception");
            }
        }

        tickForcedLaunches(server);

        // Entries ending more than 2400 ticks before the overworld's game time are dropped. At
        // time 10000, anything ending before 7600 goes.
        long oldestUseful = server.m_129783_().m_46467_() - 2_400L;
        COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() < oldestUseful);
    }

    /**
     * Checks ownership, then the participants, then their relationship, then teleports, before
     * dispatching on state. rememberPositions runs after every handler that does not end in
     * finish, feeding next tick's teleport test and approach sweep.
     */
    private static void tickEncounter(MinecraftServer server, Encounter encounter) {
        // If either UUID now maps to another encounter or to nothing, this one is orphaned and is
        // closed.
        if (OWNERS.get(encounter.attackerId) != encounter || OWNERS.get(encounter.defenderId) != encounter) {
            finish(encounter, server, "owner mismatch");
            return;
        }

        // Both participants are looked up only in the encounter's dimension, so one that has moved
        // elsewhere reads as null and the encounter closes.
        var level = server.m_129880_(encounter.dimension);
        var attacker = entity(level, encounter.attackerId);
        var defender = entity(level, encounter.defenderId);
        if (level == null || attacker == null || defender == null || !attacker.m_6084_() || !defender.m_6084_()
                || attacker.m_5833_() || defender.m_5833_() || attacker.m_9236_() != defender.m_9236_()) {
            finish(encounter, server, "participant invalid");
            return;
        }
        if (!legalRelationship(attacker, defender)) {
            finish(encounter, server, "relationship became illegal");
            return;
        }

        long now = level.m_46467_();
        if (encounter.detectExternalTeleport(attacker, defender)) {
            finish(encounter, server, "external teleport");
            return;
        }
        // Losing the line during an exchange does not abort. It requests a safe finish that the
        // state handlers turn into a finisher at the next beat. APPROACH handles blockage itself,
        // and finishers and recovery are exempt because separation moves the pair apart.
        if (encounter.state != CloseRangeCombatState.APPROACH
                && encounter.state != CloseRangeCombatState.RECOVERY
                && !encounter.state.isFinisher()
                && !hasClearLine(attacker, defender)) {
            encounter.safeFinishRequested = true;
        }

        // Runs before the state handler, so NPC pulses added now can be used on this same tick.
        autoPulseNpc(level, encounter, attacker, defender, now);

        switch (encounter.state) {
            case APPROACH -> tickApproach(level, encounter, attacker, defender, now);
            case RESPONSE_WINDOW -> tickResponse(level, encounter, attacker, defender, now);
            case MUTUAL_EXCHANGE -> tickMutual(level, encounter, attacker, defender, now);
            case UNANSWERED_COMBO -> tickUnanswered(level, encounter, attacker, defender, now);
            case MUTUAL_FINISHER, HEAVY_KICK_FINISHER -> tickFinisher(level, encounter, attacker, defender, now);
            case RECOVERY -> {
                if (now >= encounter.stateEndsAt) {
                    finish(encounter, server, "recovery complete");
                }
            }
            // IDLE, or any state without a handler, closes the encounter.
            default -> finish(encounter, server, "illegal idle state");
        }
        encounter.rememberPositions(attacker, defender);
    }

    /**
     * Steers the attacker toward the defender each tick until contact. Contact is either direct
     * distance or swept: the two movement segments of the last tick came within CONTACT_DISTANCE,
     * which catches fast movers that passed each other between ticks. On contact the pair is
     * anchored and moves to RESPONSE_WINDOW, or straight to MUTUAL_EXCHANGE if the defender has
     * already answered.
     */
    private static void tickApproach(ServerLevel level, Encounter encounter, LivingEntity attacker,
            LivingEntity defender, long now) {
        long elapsed = now - encounter.stateStartedAt;
        // A safe-finish request during the approach closes at once, since no hit has landed yet.
        if (encounter.safeFinishRequested) {
            finish(encounter, level.m_7654_(), "cancelled during approach");
            return;
        }
        if (!hasClearLine(attacker, defender)) {
            finish(encounter, level.m_7654_(), "approach blocked or expired");
            return;
        }

        double distance = attacker.m_20270_(defender);
        boolean directContact = distance <= CONTACT_DISTANCE;
        var intercept = CloseRangeCombatIntercept.closest(encounter.lastAttackerPosition,
                attacker.m_20182_(), encounter.lastDefenderPosition, defender.m_20182_());
        boolean sweptContact = !directContact && intercept.within(CONTACT_DISTANCE);
        // A swept contact counts only if neither entity's movement over the last tick went through
        // blocks.
        if (sweptContact
                && (!approachSweepClear(level, attacker, encounter.lastAttackerPosition, attacker.m_20182_())
                || !approachSweepClear(level, defender, encounter.lastDefenderPosition, defender.m_20182_()))) {
            finish(encounter, level.m_7654_(), "blocked lag-compensated approach");
            return;
        }

        if (!directContact && !sweptContact) {
            // Expiry is tested only when there is no contact, so contact on the twelfth tick still
            // starts the exchange.
            if (elapsed >= APPROACH_TICKS) {
                finish(encounter, level.m_7654_(), "approach expired");
                return;
            }

            var delta = defender.m_146892_().m_82546_(attacker.m_146892_());
            if (delta.m_82556_() < 1.0E-5) {
                return;
            }

            // Speed is distance minus 1.85, clamped to [0.38, 1.35]. For example, distance 3.0
            // gives 1.15, distance 6 gives 1.35 and distance 2.6 gives 0.75.
            double speed = Math.min(1.35D, Math.max(0.38D, distance - 1.85D));
            var desired = delta.m_82541_().m_82490_(speed);
            // If every candidate direction is blocked, the zero vector comes back and the
            // encounter ends.
            var motion = safeApproachMotion(level, attacker, desired, encounter.side);
            if (motion.m_82556_() < 1.0E-6) {
                finish(encounter, level.m_7654_(), "new approach obstruction");
                return;
            }
            attacker.m_20256_(motion);
            attacker.f_19864_ = true;
            attacker.f_19789_ = 0.0F;
            face(attacker, defender);

            // Dust appears every fourth approach tick (elapsed 0, 4, 8), and only when ground is
            // close below.
            if ((elapsed & 3L) == 0L && nearGround(level, attacker)) {
                level.m_8767_(CloseRangeCombatParticles.DUST.get(), attacker.m_20185_(),
                        attacker.m_20186_() + 0.12D, attacker.m_20189_(), 1, 0.1D, 0.03D, 0.1D, 0.015D);
            }
            return;
        }

        // For a swept contact, anchors come from the closest-approach points rather than the
        // current positions, which may already be past each other.
        Vec3 attackerReference = directContact ? attacker.m_20182_() : intercept.attacker();
        Vec3 defenderReference = directContact ? defender.m_20182_() : intercept.defender();
        if (!prepareAnchors(level, encounter, attacker, defender, attackerReference, defenderReference)) {
            finish(encounter, level.m_7654_(), "unsafe contact positions");
            return;
        }
        ownForExchange(attacker);
        ownForExchange(defender);
        // A defender who pulsed during the approach goes straight into the mutual exchange, with
        // the catch effect.
        if (encounter.defenderAnswered) {
            responseCatch(level, encounter, attacker, defender);
            enterMutual(encounter, level, now);
        } else {
            // The window may last up to 64 ticks. The first attacker beat comes no earlier than 4
            // ticks later, and the close time stays unset until the second damage beat.
            enterState(encounter, level, CloseRangeCombatState.RESPONSE_WINDOW, now, RESPONSE_SAFETY_TICKS);
            encounter.nextBeatAt = now + 4L;
            encounter.responseClosesAt = Long.MAX_VALUE;
        }
    }

    /**
     * Tries four velocities of the same speed in turn: straight, veered to the preferred side,
     * veered to the other side, and tilted upward. The first one whose moved box is collision-free
     * and whose eye ray, 1.05 times the motion, misses blocks is returned. Otherwise the zero
     * vector is returned.
     */
    private static Vec3 safeApproachMotion(ServerLevel level, LivingEntity entity, Vec3 desired, double preferredSide) {
        Vec3 forward = desired.m_82541_();
        // A horizontal perpendicular of forward: for forward (1,0,0) this is (0,0,1).
        Vec3 lateral = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // Each veer adds 0.48 of the lateral unit, then is renormalised and rescaled to the
        // desired length, so only the direction changes.
        List<Vec3> candidates = List.of(
                desired,
                desired.m_82549_(lateral.m_82490_(0.48D * preferredSide)).m_82541_().m_82490_(desired.m_82553_()),
                desired.m_82549_(lateral.m_82490_(-0.48D * preferredSide)).m_82541_().m_82490_(desired.m_82553_()),
                desired.m_82520_(0.0D, 0.42D, 0.0D).m_82541_().m_82490_(desired.m_82553_()));
        var start = entity.m_146892_();
        for (Vec3 candidate : candidates) {
            var destination = entity.m_20191_().m_82383_(candidate);
            if (!level.m_45756_(entity, destination)) {
                continue;
            }

            var result = level.m_45547_(new ClipContext(start, start.m_82549_(candidate.m_82490_(1.05D)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            if (result.m_6662_() == HitResult.Type.MISS) {
                return candidate;
            }
        }
        return Vec3.f_82478_;
    }

    /**
     * Places both anchors 0.82 from the midpoint of the reference positions, 1.64 apart along the
     * axis. If either destination collides or the eye-level ray between them is blocked, it
     * returns false and changes nothing. On success the midpoint becomes exchangeCenter, the
     * origin that repositionExchange later moves the pair around.
     */
    private static boolean prepareAnchors(ServerLevel level, Encounter encounter, LivingEntity attacker,
            LivingEntity defender, Vec3 attackerReference, Vec3 defenderReference) {
        // Falls back to the stored axis and then the attacker's look direction when the reference
        // points coincide, so normalisation never sees a zero vector.
        var axis = defenderReference.m_82546_(attackerReference);
        if (axis.m_82556_() < 1.0E-5) {
            axis = encounter.axis;
        }
        if (axis.m_82556_() < 1.0E-5) {
            axis = attacker.m_20154_();
        }
        axis = axis.m_82541_();

        var midpoint = attackerReference.m_82549_(defenderReference).m_82490_(0.5D);
        var attackerAnchor = midpoint.m_82549_(axis.m_82490_(-0.82D));
        var defenderAnchor = midpoint.m_82549_(axis.m_82490_(0.82D));
        if (!safeDestination(level, attacker, attackerAnchor)
                || !safeDestination(level, defender, defenderAnchor)
                || !unobstructed(attacker, attackerAnchor.m_82520_(0.0D, attacker.m_20192_(), 0.0D),
                        defenderAnchor.m_82520_(0.0D, defender.m_20192_(), 0.0D))) {
            return false;
        }

        encounter.attackerAnchor = attackerAnchor;
        encounter.defenderAnchor = defenderAnchor;
        encounter.axis = axis;
        encounter.exchangeCenter = midpoint;
        lockAt(attacker, attackerAnchor, defender);
        lockAt(defender, defenderAnchor, attacker);
        return true;
    }

    /**
     * Returns false when either position is missing. The box at last tick's position, stretched by
     * the movement, must be collision-free, and the eye-level segment must be clear of blocks.
     */
    private static boolean approachSweepClear(ServerLevel level, LivingEntity entity, Vec3 previous, Vec3 current) {
        if (previous == null || current == null) {
            return false;
        }

        var movement = current.m_82546_(previous);
        // Moves the current bounding box back to where the entity stood last tick.
        var previousBox = entity.m_20191_().m_82383_(previous.m_82546_(entity.m_20182_()));
        if (!level.m_45756_(entity, previousBox.m_82369_(movement))) {
            return false;
        }

        double eyeHeight = entity.m_20192_();
        return unobstructed(
                entity,
                previous.m_82520_(0.0D, eyeHeight, 0.0D),
                current.m_82520_(0.0D, eyeHeight, 0.0D));
    }

    /**
     * Tests the entity's current box moved to the target position. Only collision is checked, not
     * whether the path there is clear.
     */
    private static boolean safeDestination(ServerLevel level, LivingEntity entity, Vec3 position) {
        var move = position.m_82546_(entity.m_20182_());
        return level.m_45756_(entity, entity.m_20191_().m_82383_(move));
    }

    /**
     * Order of priority: re-lock; a defender answer, which beats everything; the unanswered combo
     * once two damage hits landed and the grace ran out; a safe-finish request; then attacker
     * beats. A beat lands only when its time has come and an attacker pulse is consumed.
     */
    private static void tickResponse(ServerLevel level, Encounter encounter, LivingEntity attacker,
            LivingEntity defender, long now) {
        if (!lockPair(level, encounter, attacker, defender)) {
            finish(encounter, level.m_7654_(), "response position obstructed");
            return;
        }
        if (encounter.defenderAnswered) {
            responseCatch(level, encounter, attacker, defender);
            enterMutual(encounter, level, now);
            return;
        }
        // For example, a second damage beat at t=30 with 10 grace ticks turns into the unanswered
        // combo from t=40 if the defender is still silent.
        if (encounter.responseHits >= 2 && now >= encounter.responseClosesAt) {
            enterUnanswered(encounter, level, now);
            return;
        }
        if (encounter.safeFinishRequested) {
            enterFinisher(encounter, level, CloseRangeCombatState.HEAVY_KICK_FINISHER, now);
            return;
        }

        if (now >= encounter.nextBeatAt && encounter.attackerPulses.consume()) {
            boolean damageBeat = damageBeatDue(encounter, attacker, now);
            // false means the hit ended the encounter, for example through a death, so nothing
            // more is done to it.
            if (!lightHit(level, encounter, attacker, defender, false, damageBeat)) {
                return;
            }
            encounter.nextBeatAt = now + RAPID_VISUAL_BEAT_TICKS;
            if (damageBeat) {
                encounter.responseHits++;
                // Only damage beats count toward responseHits. The defender's grace window opens
                // on the second one.
                if (encounter.responseHits >= 2) {
                    encounter.responseClosesAt = now + responseGraceTicks(defender);
                }
            }
        }

        // The heavy-kick finisher follows the 64-tick cap, or an attacker idle for more than 28
        // ticks with no beat pending.
        if (now >= encounter.stateEndsAt
                || now - encounter.attackerPulses.lastPulseAt() > INPUT_GRACE_TICKS && now >= encounter.nextBeatAt) {
            enterFinisher(encounter, level, CloseRangeCombatState.HEAVY_KICK_FINISHER, now);
        }
    }

    /**
     * Both pulse clocks are refreshed so the 28-tick stop test does not fire at once on timestamps
     * from before the answer. The attacker strikes first.
     */
    private static void enterMutual(Encounter encounter, ServerLevel level, long now) {
        int duration = randomDuration(level.f_46441_,
                CloseRangeCombatConfig.EXCHANGE_MIN_TICKS.get(),
                CloseRangeCombatConfig.EXCHANGE_MAX_TICKS.get());
        encounter.attackerPulses.keepFresh(now);
        encounter.defenderPulses.keepFresh(now);
        encounter.nextBeatAt = now + RAPID_VISUAL_BEAT_TICKS;
        encounter.attackerBeat = true;
        enterState(encounter, level, CloseRangeCombatState.MUTUAL_EXCHANGE, now, duration);
    }

    /**
     * Only the attacker's clock is refreshed, because defender pulses play no part in the combo.
     */
    private static void enterUnanswered(Encounter encounter, ServerLevel level, long now) {
        int duration = randomDuration(level.f_46441_,
                CloseRangeCombatConfig.EXCHANGE_MIN_TICKS.get(),
                CloseRangeCombatConfig.EXCHANGE_MAX_TICKS.get());
        encounter.attackerPulses.keepFresh(now);
        encounter.nextBeatAt = now + RAPID_VISUAL_BEAT_TICKS;
        enterState(encounter, level, CloseRangeCombatState.UNANSWERED_COMBO, now, duration);
    }

    /**
     * Bounds given in either order are sorted. A configured range of exactly 100 to 200 is
     * replaced by 60 to 120. For min 20 and max 40 the result is 20 plus a random value in 0..20,
     * both ends included, and equal bounds return the minimum.
     */
    private static int randomDuration(RandomSource random, int configuredMin, int configuredMax) {
        int min = Math.min(configuredMin, configuredMax);
        int max = Math.max(configuredMin, configuredMax);
        if (min == 100 && max == 200) {
            min = 60;
            max = 120;
        }

        return min + (max <= min ? 0 : random.m_188503_(max - min + 1));
    }

    /**
     * Compensation ticks from the player's latency field, capped by the configured maximum.
     */
    private static int latencyCompensationTicks(ServerPlayer player) {
        return CloseRangeCombatLatencyPolicy.compensationTicks(player.f_8943_,
                CloseRangeCombatConfig.MAXIMUM_LATENCY_COMPENSATION_TICKS.get());
    }

    /**
     * Non-player defenders get the grace for 0 compensation ticks.
     */
    private static int responseGraceTicks(LivingEntity defender) {
        int compensationTicks = defender instanceof ServerPlayer player
                ? latencyCompensationTicks(player) : 0;
        return CloseRangeCombatLatencyPolicy.responseGraceTicks(compensationTicks);
    }

    /**
     * Beats alternate sides. If the side whose turn it is has no pulse stored, a pulse from the
     * other side is used and that side strikes instead. The next turn then goes to whichever side
     * did not strike. Unlike the response window, a blocked anchor here leads to a finisher rather
     * than an abort.
     */
    private static void tickMutual(ServerLevel level, Encounter encounter, LivingEntity attacker,
            LivingEntity defender, long now) {
        if (!lockPair(level, encounter, attacker, defender)) {
            enterFinisher(encounter, level, CloseRangeCombatState.MUTUAL_FINISHER, now);
            return;
        }

        if (now >= encounter.nextBeatAt) {
            boolean sourceIsAttacker = encounter.attackerBeat;
            var preferred = encounter.attackerBeat ? encounter.attackerPulses : encounter.defenderPulses;
            var other = encounter.attackerBeat ? encounter.defenderPulses : encounter.attackerPulses;
            boolean consumed = preferred.consume();
            if (!consumed && other.consume()) {
                consumed = true;
                sourceIsAttacker = !sourceIsAttacker;
            }
            if (consumed) {
                var source = sourceIsAttacker ? attacker : defender;
                var target = sourceIsAttacker ? defender : attacker;
                boolean stillActive = lightHit(level, encounter, source, target, true,
                        damageBeatDue(encounter, source, now));
                if (!stillActive) {
                    return;
                }
                // After an attacker strike attackerBeat becomes false, so the defender is
                // preferred on the next beat.
                encounter.attackerBeat = !sourceIsAttacker;
                encounter.nextBeatAt = now + RAPID_VISUAL_BEAT_TICKS;
            }
        }

        // Either side going quiet for more than 28 ticks counts as stopping.
        boolean stopped = now - encounter.attackerPulses.lastPulseAt() > INPUT_GRACE_TICKS
                || now - encounter.defenderPulses.lastPulseAt() > INPUT_GRACE_TICKS;
        // Running past stateEndsAt finishes at once. A stop or safe-finish request waits until the
        // pending beat time has passed.
        if (now >= encounter.stateEndsAt
                || (encounter.safeFinishRequested || stopped) && now >= encounter.nextBeatAt) {
            enterFinisher(encounter, level, CloseRangeCombatState.MUTUAL_FINISHER, now);
        }
    }

    /**
     * Same flow as the exchange, but only the attacker strikes and only the attacker's silence
     * counts as stopping.
     */
    private static void tickUnanswered(ServerLevel level, Encounter encounter, LivingEntity attacker,
            LivingEntity defender, long now) {
        if (!lockPair(level, encounter, attacker, defender)) {
            enterFinisher(encounter, level, CloseRangeCombatState.HEAVY_KICK_FINISHER, now);
            return;
        }
        if (now >= encounter.nextBeatAt && encounter.attackerPulses.consume()) {
            if (!lightHit(level, encounter, attacker, defender, false,
                    damageBeatDue(encounter, attacker, now))) {
                return;
            }
            encounter.nextBeatAt = now + RAPID_VISUAL_BEAT_TICKS;
        }

        boolean stopped = now - encounter.attackerPulses.lastPulseAt() > INPUT_GRACE_TICKS;
        if (now >= encounter.stateEndsAt
                || (encounter.safeFinishRequested || stopped) && now >= encounter.nextBeatAt) {
            enterFinisher(encounter, level, CloseRangeCombatState.HEAVY_KICK_FINISHER, now);
        }
    }

    /**
     * Clears the per-finisher flags before the 12-tick finisher state starts, so each finisher
     * hits and separates once.
     */
    private static void enterFinisher(Encounter encounter, ServerLevel level, CloseRangeCombatState state, long now) {
        encounter.finisherHit = false;
        encounter.separated = false;
        enterState(encounter, level, state, now, FINISHER_TICKS);
    }

    /**
     * At elapsed 4 the heavy hit lands. In MUTUAL_FINISHER both sides hit and separation follows
     * at elapsed 8. In HEAVY_KICK_FINISHER only the attacker hits and separation happens on the
     * same tick. Recovery starts at elapsed 12.
     */
    private static void tickFinisher(ServerLevel level, Encounter encounter, LivingEntity attacker,
            LivingEntity defender, long now) {
        long elapsed = now - encounter.stateStartedAt;
        // After separation the anchors are no longer enforced, so knockback can carry the pair
        // apart.
        if (!encounter.separated && !lockPair(level, encounter, attacker, defender)) {
            finish(encounter, level.m_7654_(), "finisher position obstructed");
            return;
        }

        if (!encounter.finisherHit && elapsed >= 4L) {
            encounter.finisherHit = true;
            if (encounter.state == CloseRangeCombatState.MUTUAL_FINISHER) {
                heavyHit(attacker, defender);
                // A heavy hit can kill, and the death handler then finishes the encounter, so
                // ownership is checked again before anything else touches it.
                if (!stillOwned(encounter)) {
                    return;
                }
                heavyHit(defender, attacker);
                if (!stillOwned(encounter)) {
                    return;
                }
                playCombatAnimation(attacker, encounter.beat, true);
                playCombatAnimation(defender, encounter.beat + 1, true);
            } else {
                heavyHit(attacker, defender);
                if (!stillOwned(encounter)) {
                    return;
                }
                playCombatAnimation(attacker, encounter.beat, true);
            }
            finisherBurst(level, encounter, attacker, defender);
            // The kick separates at the moment of impact. The mutual finisher waits for elapsed 8
            // below.
            if (encounter.state == CloseRangeCombatState.HEAVY_KICK_FINISHER) {
                encounter.separated = true;
                separate(level, encounter, attacker, defender);
            }
            encounter.beat++;
            encounter.revision++;
            sync(encounter, level.m_7654_(), true);
        }
        if (!encounter.separated && elapsed >= 8L) {
            encounter.separated = true;
            separate(level, encounter, attacker, defender);
        }
        // stateEndsAt is the start plus 12, so recovery begins on the twelfth finisher tick.
        if (now >= encounter.stateEndsAt) {
            enterRecovery(encounter, level, attacker, defender, now);
        }
    }

    /**
     * Each side has its own damage clock, so the two sides of a mutual exchange are rate-limited
     * separately.
     */
    private static boolean damageBeatDue(Encounter encounter, LivingEntity source, long now) {
        return source.m_20148_().equals(encounter.attackerId)
                ? now >= encounter.nextAttackerDamageAt
                : now >= encounter.nextDefenderDamageAt;
    }

    /**
     * Every beat updates the tier, may move the pair, plays the animation and may deal damage,
     * then plays effects, bumps beat and revision and syncs. A blocking target takes no damage,
     * but the damage clock still advances, so blocking spends that damage beat. Returns false when
     * the damage ended the encounter, and then skips all effects.
     */
    private static boolean lightHit(ServerLevel level, Encounter encounter, LivingEntity source,
            LivingEntity target, boolean mutual, boolean dealDamage) {
        encounter.formTier = FlowClashTierPolicy.strongest(source, target);
        repositionExchange(level, encounter);
        playCombatAnimation(source, encounter.beat, false);
        boolean blocked = isBlocking(target);
        if (dealDamage) {
            long nextDamageAt = level.m_46467_() + LIGHT_DAMAGE_INTERVAL_TICKS;
            if (source.m_20148_().equals(encounter.attackerId)) {
                encounter.nextAttackerDamageAt = nextDamageAt;
            } else {
                encounter.nextDefenderDamageAt = nextDamageAt;
            }
            if (!blocked) {
                dealScaledPunchDamage(source, target, aimedPunchDamage(source),
                        CloseRangeCombatConfig.LIGHT_HIT_RATIO.get());
            }
        }
        if (!stillOwned(encounter)) {
            return false;
        }
        var impact = source.m_146892_().m_82549_(target.m_146892_()).m_82490_(0.5D);
        // Punch particles for an unblocked one-sided hit, sparks otherwise. Mutual hits get three
        // particles with a wider spread.
        level.m_8767_(!mutual && !blocked ? CloseRangeCombatParticles.PUNCH.get() : CloseRangeCombatParticles.SPARK.get(),
                impact.f_82479_, impact.f_82480_, impact.f_82481_, mutual ? 3 : 1, mutual ? 0.14D : 0.04D,
                mutual ? 0.1D : 0.04D, mutual ? 0.14D : 0.04D, mutual ? 0.035D : 0.01D);
        // In a mutual exchange a flash is added every sixth beat.
        if (mutual && Math.floorMod(encounter.beat, 6) == 0) {
            level.m_8767_(CloseRangeCombatParticles.FLASH.get(), impact.f_82479_, impact.f_82480_, impact.f_82481_,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        if (mutual) {
            FlowLightningService.spawn(level, impact, encounter.formTier, encounter.beat);
            FlowShockwaveService.spawn(level, impact, encounter.formTier, encounter.beat);
        }
        // An extra particle every third mutual beat, or every fifth one-sided beat.
        if (Math.floorMod(encounter.beat, mutual ? 3 : 5) == 0) {
            level.m_8767_(ParticleTypes.f_235902_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        // Pitch cycles 1.18, 1.28, 1.38 with the beat modulo 3.
        level.m_5594_(null, BlockPos.m_274446_(impact),
                !mutual && !blocked ? SoundEvents.f_12316_ : SoundEvents.f_12346_,
                SoundSource.PLAYERS, !mutual && !blocked ? 0.48F : 0.58F, 1.18F + Math.floorMod(encounter.beat, 3) * 0.1F);
        encounter.beat++;
        encounter.revision++;
        sync(encounter, level.m_7654_(), true);
        return true;
    }

    /**
     * Acts only in states the enum marks as exchanges. Each beat moves the pair to a new point
     * around exchangeCenter. With side +1: beat 0 gives angle 0.55, radius 1.05, lift 0.55; beat 1
     * gives radius 1.47, lift 1.31; beat 2 gives radius 1.89, lift 2.07. If either new spot
     * collides or the line between them is blocked, the pair stays where it is for this beat.
     */
    private static void repositionExchange(ServerLevel level, Encounter encounter) {
        if (!encounter.state.isExchange()) {
            return;
        }

        var attacker = entity(level, encounter.attackerId);
        var defender = entity(level, encounter.defenderId);
        if (attacker == null || defender == null) {
            return;
        }
        var oldCenter = encounter.attackerAnchor.m_82549_(encounter.defenderAnchor).m_82490_(0.5D);
        // exchangeCenter is fixed at contact, so the positions circle one point and do not drift.
        var origin = encounter.exchangeCenter == null ? oldCenter : encounter.exchangeCenter;
        double angle = encounter.beat * 2.399963229728653D + encounter.side * 0.55D;
        double radius = 1.05D + Math.floorMod(encounter.beat, 3) * 0.42D;
        double lift = 0.55D + Math.floorMod(encounter.beat * 2, 5) * 0.38D;
        var radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
        var midpoint = origin.m_82549_(radial.m_82490_(radius)).m_82520_(0.0D, lift, 0.0D);
        // The axis is perpendicular to the radial direction, with a small vertical tilt. The
        // anchors sit 0.88 from the midpoint along it.
        var axis = new Vec3(-radial.f_82481_, 0.12D * Math.sin(angle * 2.0D), radial.f_82479_).m_82541_();
        var attackerAnchor = midpoint.m_82549_(axis.m_82490_(-0.88D));
        var defenderAnchor = midpoint.m_82549_(axis.m_82490_(0.88D));
        if (!safeDestination(level, attacker, attackerAnchor)
                || !safeDestination(level, defender, defenderAnchor)
                || !unobstructed(attacker, attackerAnchor.m_82520_(0.0D, attacker.m_20192_(), 0.0D),
                        defenderAnchor.m_82520_(0.0D, defender.m_20192_(), 0.0D))) {
            return;
        }

        // Poof particles mark both the old centre and the new midpoint.
        level.m_8767_(ParticleTypes.f_123759_, oldCenter.f_82479_, oldCenter.f_82480_ + 0.7D, oldCenter.f_82481_,
                7, 0.55D, 0.4D, 0.55D, 0.035D);
        encounter.attackerAnchor = attackerAnchor;
        encounter.defenderAnchor = defenderAnchor;
        encounter.axis = axis;
        lockAt(attacker, attackerAnchor, defender);
        lockAt(defender, defenderAnchor, attacker);
        level.m_8767_(ParticleTypes.f_123759_, midpoint.f_82479_, midpoint.f_82480_ + 0.7D, midpoint.f_82481_,
                5, 0.35D, 0.28D, 0.35D, 0.025D);
    }

    /**
     * LOWEST priority lets it scale the amount left after other listeners. It acts only when this
     * thread carries a context not yet applied and the event's attacker and victim UUIDs match it.
     * The applied flag limits scaling to once per hurt call.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDmzDamageModify(DMZEvent.DamageModifyEvent event) {
        var context = ACTIVE_DAMAGE_SCALE.get();
        if (context == null || context.applied
                || !context.sourceId.equals(event.getAttacker().m_20148_())
                || !context.targetId.equals(event.getVictim().m_20148_())) {
            return;
        }

        context.applied = true;
        event.setAmount(CloseRangeCombatDamagePolicy.scaledPunchDamage(event.getAmount(), context.ratio));
    }

    /**
     * A finisher hit uses FINISHER_HIT_RATIO of the source's punch damage.
     */
    private static void heavyHit(LivingEntity source, LivingEntity target) {
        dealScaledPunchDamage(source, target, aimedPunchDamage(source),
                CloseRangeCombatConfig.FINISHER_HIT_RATIO.get());
    }

    /**
     * For non-player sources the ratio is applied to base up front. For players the raw base is
     * requested and scaling waits for the DMZ event. The amount is kept between 0.001 and
     * Float.MAX_VALUE before the float cast. Returns the hurt call's result.
     */
    private static boolean dealScaledPunchDamage(LivingEntity source, LivingEntity target, double base, double ratio) {
        float requestedAmount = (float) Math.min(Float.MAX_VALUE,
                Math.max(0.001D, source instanceof Player
                        ? base
                        : CloseRangeCombatDamagePolicy.scaledPunchDamage(base, ratio)));
        // Player damage is scaled later, when the DMZ damage event reports the final amount.
        var context = source instanceof Player
                ? new DamageScale(source.m_20148_(), target.m_20148_(), ratio)
                : null;
        // The context is set only for player sources, which matches the deferred scaling above.
        if (context != null) {
            ACTIVE_DAMAGE_SCALE.set(context);
        }
        try {
            target.f_19802_ = 0;
            return target.m_6469_(meleeDamageSource(source), requestedAmount);
        } finally {
            if (context != null) {
                ACTIVE_DAMAGE_SCALE.remove();
            }
        }
    }

    /**
     * Uses the same light ratio as exchange beats.
     */
    static void dealGrabLightHit(LivingEntity source, LivingEntity target) {
        dealScaledPunchDamage(source, target, aimedPunchDamage(source),
                CloseRangeCombatConfig.LIGHT_HIT_RATIO.get());
    }

    /**
     * Half the light ratio, capped at 0.025: a light ratio of 0.04 gives 0.02, and 0.08 gives
     * 0.025.
     */
    static void dealGrabCrashHit(LivingEntity source, LivingEntity target) {
        dealScaledPunchDamage(source, target, aimedPunchDamage(source),
                Math.min(0.025D, CloseRangeCombatConfig.LIGHT_HIT_RATIO.get() * 0.5D));
    }

    /**
     * Players get the named animation sent to trackers and themselves plus a swing. Other entities
     * only swing.
     */
    static void playGrabAnimation(LivingEntity source, String animation, float speed) {
        if (source instanceof ServerPlayer player) {
            NetworkHandler.sendToTrackingEntityAndSelf(
                    new MeleeAnimationS2C(player.m_19879_(), animation, false, speed), player);
            player.m_21011_(InteractionHand.MAIN_HAND, true);
        } else {
            source.m_21011_(InteractionHand.MAIN_HAND, true);
        }
    }

    /**
     * Either the engine's own blocking check or DMZ status counts as blocking.
     */
    private static boolean isBlocking(LivingEntity target) {
        if (target.m_21254_()) {
            return true;
        }

        return StatsProvider.get(StatsCapability.INSTANCE, target)
                .map(stats -> stats.getStatus().isBlocking())
                .orElse(false);
    }

    /**
     * The attribute's current value, floored at 1. An entity without the attribute uses 1.
     */
    private static double aimedPunchDamage(LivingEntity source) {
        AttributeInstance attribute = source.m_21051_(Attributes.f_22281_);
        if (attribute == null) {
            return 1.0D;
        }

        return Math.max(1.0D, attribute.m_22135_());
    }

    /**
     * Chooses the damage-source factory method by type: players, then mobs, then the general
     * fallback.
     */
    private static DamageSource meleeDamageSource(LivingEntity source) {
        if (source instanceof Player player) {
            return player.m_269291_().m_269075_(player);
        }
        if (source instanceof Mob mob) {
            return mob.m_269291_().m_269333_(mob);
        }
        return source.m_269291_().m_269264_();
    }

    /**
     * Players cycle four light animations by beat modulo 4, and finishers use one fixed animation
     * at a lower speed (1.55 against 2.3). Non-players just swing.
     */
    private static void playCombatAnimation(LivingEntity source, int beat, boolean finisher) {
        if (source instanceof ServerPlayer player) {
            String[] light = {
                    "combat.one_handed_punch_right", "combat.one_handed_punch_left",
                    "combat.gutkick_right", "combat.gutkick_left"
            };
            String animation = finisher ? "combat.gutkick_right" : light[Math.floorMod(beat, light.length)];
            NetworkHandler.sendToTrackingEntityAndSelf(
                    new MeleeAnimationS2C(player.m_19879_(), animation, false, finisher ? 1.55F : 2.3F), player);
        } else {
            source.m_21011_(InteractionHand.MAIN_HAND, true);
        }
    }

    /**
     * Effects plus a beat increment only. No revision bump or sync, because enterMutual, called
     * right after, syncs.
     */
    private static void responseCatch(ServerLevel level, Encounter encounter, LivingEntity attacker,
            LivingEntity defender) {
        var impact = attacker.m_146892_().m_82549_(defender.m_146892_()).m_82490_(0.5D);
        level.m_8767_(CloseRangeCombatParticles.SPARK.get(), impact.f_82479_, impact.f_82480_, impact.f_82481_,
                1, 0.03D, 0.03D, 0.03D, 0.01D);
        level.m_8767_(CloseRangeCombatParticles.FLASH.get(), impact.f_82479_, impact.f_82480_, impact.f_82481_,
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_5594_(null, BlockPos.m_274446_(impact), SoundEvents.f_12346_,
                SoundSource.PLAYERS, 1.05F, 0.78F);
        encounter.beat++;
    }

    /**
     * Effects only. The caller bumps beat and revision and syncs.
     */
    private static void finisherBurst(ServerLevel level, Encounter encounter, LivingEntity attacker,
            LivingEntity defender) {
        var impact = attacker.m_146892_().m_82549_(defender.m_146892_()).m_82490_(0.5D);
        level.m_8767_(CloseRangeCombatParticles.KI_EXPLOSION.get(), impact.f_82479_, impact.f_82480_,
                impact.f_82481_, 1, 0.02D, 0.02D, 0.02D, 0.0D);
        level.m_8767_(CloseRangeCombatParticles.FLASH.get(), impact.f_82479_, impact.f_82480_, impact.f_82481_,
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_5594_(null, BlockPos.m_274446_(impact), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 1.45F, 0.82F);
    }

    /**
     * The stored axis is used when it is non-zero, otherwise the direction between the two current
     * positions. A mutual finisher pushes both apart 1.55 along the axis with 0.32 up. A heavy
     * kick stops the attacker and launches the defender with the policy's motion.
     */
    private static void separate(ServerLevel level, Encounter encounter, LivingEntity attacker, LivingEntity defender) {
        var axis = encounter.axis.m_82556_() > 1.0E-5
                ? encounter.axis.m_82541_()
                : defender.m_20182_().m_82546_(attacker.m_20182_()).m_82541_();
        if (encounter.state == CloseRangeCombatState.MUTUAL_FINISHER) {
            applySafeKnockback(level, attacker, axis.m_82490_(-1.55D).m_82520_(0.0D, 0.32D, 0.0D));
            applySafeKnockback(level, defender, axis.m_82490_(1.55D).m_82520_(0.0D, 0.32D, 0.0D));
        } else {
            attacker.m_20256_(Vec3.f_82478_);
            attacker.f_19864_ = true;
            applySafeKnockback(level, defender,
                    CloseRangeCombatFinisherPolicy.heavyKickMotion(attacker.m_20154_(), axis));
        }
        if (nearGround(level, attacker) || nearGround(level, defender)) {
            var midpoint = attacker.m_20182_().m_82549_(defender.m_20182_()).m_82490_(0.5D);
            level.m_8767_(CloseRangeCombatParticles.DUST.get(), midpoint.f_82479_,
                    Math.min(attacker.m_20186_(), defender.m_20186_()) + 0.15D, midpoint.f_82481_,
                    2, 0.3D, 0.05D, 0.3D, 0.03D);
        }
    }

    /**
     * The motion is accepted if the box moved by 70% of it is collision-free. Otherwise 42% of it
     * is tried, and then a straight-up push of max(0.18, half the desired y). A blocked mutual
     * push with y 0.32 becomes (0, 0.18, 0). The chosen motion is registered for five ticks of
     * reapplication.
     */
    private static void applySafeKnockback(ServerLevel level, LivingEntity entity, Vec3 desired) {
        var motion = desired;
        var projected = entity.m_20191_().m_82383_(motion.m_82490_(0.7D));
        if (!level.m_45756_(entity, projected)) {
            motion = desired.m_82490_(0.42D);
            projected = entity.m_20191_().m_82383_(motion.m_82490_(0.7D));
        }
        if (!level.m_45756_(entity, projected)) {
            motion = new Vec3(0.0D, Math.max(0.18D, desired.f_82480_ * 0.5D), 0.0D);
        }
        entity.m_20256_(motion);
        entity.f_19864_ = true;
        FORCED_LAUNCHES.put(entity.m_20148_(), new ForcedLaunch(level.m_46472_(), motion,
                level.m_46467_() + 5L));
    }

    /**
     * Iterates a copy because entries are removed inside the loop. Each tick reapplies the stored
     * motion scaled by remaining/5, floored at 0.55. A launch made at t reapplies at factor 1.0 on
     * t, 0.8 on t+1, 0.6 on t+2, 0.55 on t+3 and t+4, and is removed at t+5.
     */
    private static void tickForcedLaunches(MinecraftServer server) {
        for (var entry : new HashMap<>(FORCED_LAUNCHES).entrySet()) {
            var launch = entry.getValue();
            var level = server.m_129880_(launch.dimension());
            var candidate = level == null ? null : level.m_8791_(entry.getKey());
            // A missing level gives Long.MAX_VALUE, so the entry is treated as expired and
            // removed.
            long now = level == null ? Long.MAX_VALUE : level.m_46467_();
            if (!(candidate instanceof LivingEntity entity) || !entity.m_6084_()
                    || now >= launch.endsAt()) {
                // Removes only if the key still maps to this exact launch.
                FORCED_LAUNCHES.remove(entry.getKey(), launch);
                continue;
            }

            double remaining = Math.max(0.55D, (launch.endsAt() - now) / 5.0D);
            entity.m_20256_(launch.motion().m_82490_(remaining));
            entity.f_19864_ = true;
            entity.f_19789_ = 0.0F;
        }
    }

    /**
     * Returns false without moving anyone if either stored anchor now collides.
     */
    private static boolean lockPair(ServerLevel level, Encounter encounter, LivingEntity attacker, LivingEntity defender) {
        if (!safeDestination(level, attacker, encounter.attackerAnchor)
                || !safeDestination(level, defender, encounter.defenderAnchor)) {
            return false;
        }
        lockAt(attacker, encounter.attackerAnchor, defender);
        lockAt(defender, encounter.defenderAnchor, attacker);
        return true;
    }

    /**
     * Positions are reset only when more than about 0.003 blocks off (squared 1e-5). Velocity is
     * zeroed, gravity turned off and the entity faced toward the opponent on every call.
     */
    private static void lockAt(LivingEntity entity, Vec3 position, LivingEntity opponent) {
        if (entity.m_20182_().m_82557_(position) > 1.0E-5) {
            entity.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
        }
        entity.m_20256_(Vec3.f_82478_);
        entity.m_20242_(true);
        entity.f_19864_ = true;
        entity.f_19789_ = 0.0F;
        face(entity, opponent);
    }

    private static void face(LivingEntity entity, LivingEntity opponent) {
        var delta = opponent.m_146892_().m_82546_(entity.m_146892_());
        if (delta.m_82556_() < 1.0E-6) {
            return;
        }

        // Yaw from atan2(z, x) in degrees minus 90: a delta of (0,0,1) gives 90 − 90 = 0.
        float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * (180.0D / Math.PI)) - 90.0F;
        entity.m_146922_(yaw);
        entity.m_5616_(yaw);
        entity.f_20883_ = yaw;
        // Non-players also get a look-at call toward the opponent's eye. Players only get the yaw
        // fields.
        if (!(entity instanceof ServerPlayer)) {
            entity.m_7618_(EntityAnchorArgument.Anchor.EYES, opponent.m_146892_());
        }
    }

    /**
     * The ray starts 0.15 above the feet and ends 1.2 below them. Any block collider in between
     * counts as near ground.
     */
    private static boolean nearGround(ServerLevel level, LivingEntity entity) {
        var start = entity.m_20182_().m_82520_(0.0D, 0.15D, 0.0D);
        var hit = level.m_45547_(new ClipContext(start, start.m_82520_(0.0D, -1.35D, 0.0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        return hit.m_6662_() != HitResult.Type.MISS;
    }

    /**
     * Flags are restored at the start of recovery and controlsReleased is set so finish does not
     * restore them a second time. Both cooldowns are raised to at least the end of recovery and
     * never shortened, thanks to the max.
     */
    private static void enterRecovery(Encounter encounter, ServerLevel level, LivingEntity attacker,
            LivingEntity defender, long now) {
        restoreParticipant(attacker, encounter.attackerSnapshot);
        restoreParticipant(defender, encounter.defenderSnapshot);
        encounter.controlsReleased = true;
        int duration = randomDuration(level.f_46441_,
                CloseRangeCombatConfig.RECOVERY_MIN_TICKS.get(),
                CloseRangeCombatConfig.RECOVERY_MAX_TICKS.get());
        COOLDOWNS.put(attacker.m_20148_(), Math.max(COOLDOWNS.getOrDefault(attacker.m_20148_(), 0L), now + duration));
        COOLDOWNS.put(defender.m_20148_(), Math.max(COOLDOWNS.getOrDefault(defender.m_20148_(), 0L), now + duration));
        enterState(encounter, level, CloseRangeCombatState.RECOVERY, now, duration);
        if (attacker instanceof ServerPlayer attackerPlayer) {
            DeepSpaceNetwork.syncCombatAbilityStatus(attackerPlayer);
        }
        if (defender instanceof ServerPlayer defenderPlayer) {
            DeepSpaceNetwork.syncCombatAbilityStatus(defenderPlayer);
        }
    }

    /**
     * A negative duration is clamped to 0, so the state ends on the next check.
     */
    private static void enterState(Encounter encounter, ServerLevel level, CloseRangeCombatState state, long now, int duration) {
        encounter.state = state;
        encounter.stateStartedAt = now;
        encounter.stateEndsAt = now + Math.max(0, duration);
        encounter.revision++;
        sync(encounter, level.m_7654_(), true);
    }

    /**
     * Active packets go out only while the policy allows it for the current ownership. They reach
     * both participants and every player in the encounter's dimension within 128 blocks of the
     * anchor midpoint. Closing packets go to every online player, whatever the dimension. Start
     * and end times below 0 are clamped to 0.
     */
    private static void sync(Encounter encounter, MinecraftServer server, boolean active) {
        if (server == null) {
            return;
        }
        if (active && !CloseRangeCombatSyncPolicy.mayBroadcastActive(
                OWNERS.get(encounter.attackerId) == encounter,
                OWNERS.get(encounter.defenderId) == encounter)) {
            return;
        }

        var packet = new CloseRangeCombatStateS2CPacket(encounter.id, encounter.revision, encounter.attackerEntityId,
                encounter.defenderEntityId, encounter.state.ordinal(),
                Math.max(0L, encounter.stateStartedAt), Math.max(0L, encounter.stateEndsAt), encounter.beat,
                encounter.formTier, active);
        if (!active) {
            for (var player : server.m_6846_().m_11314_()) {
                DeepSpaceNetwork.syncCloseRangeCombat(player, packet);
            }
            return;
        }

        var level = server.m_129880_(encounter.dimension);
        if (level == null) {
            return;
        }
        var center = encounter.attackerAnchor.m_82549_(encounter.defenderAnchor).m_82490_(0.5D);
        for (var player : level.m_6907_()) {
            if (player.m_20148_().equals(encounter.attackerId)
                    || player.m_20148_().equals(encounter.defenderId)
                    || player.m_20182_().m_82557_(center) <= 128.0D * 128.0D) {
                DeepSpaceNetwork.syncCloseRangeCombat(player, packet);
            }
        }
    }

    /**
     * Identity checks in both directions. A finished or replaced encounter fails.
     */
    private static boolean stillOwned(Encounter encounter) {
        return encounter != null
                && OWNERS.get(encounter.attackerId) == encounter
                && OWNERS.get(encounter.defenderId) == encounter;
    }

    /**
     * Removes only the entries that still map to this encounter, so a newer encounter for the same
     * UUID stays. Participants are searched through the player list first, so a player who changed
     * dimension is still restored. The closing packet carries state IDLE.
     */
    private static void finish(Encounter encounter, MinecraftServer server, String reason) {
        if (encounter == null) {
            return;
        }
        OWNERS.remove(encounter.attackerId, encounter);
        OWNERS.remove(encounter.defenderId, encounter);

        var attacker = findEntity(server, encounter.dimension, encounter.attackerId);
        var defender = findEntity(server, encounter.dimension, encounter.defenderId);
        // Skipped after recovery has already restored the flags.
        if (!encounter.controlsReleased) {
            restoreParticipant(attacker, encounter.attackerSnapshot);
            restoreParticipant(defender, encounter.defenderSnapshot);
        }
        encounter.state = CloseRangeCombatState.IDLE;
        encounter.revision++;
        sync(encounter, server, false);
        if (attacker instanceof ServerPlayer attackerPlayer) {
            DeepSpaceNetwork.syncCombatAbilityStatus(attackerPlayer);
        }
        if (defender instanceof ServerPlayer defenderPlayer) {
            DeepSpaceNetwork.syncCombatAbilityStatus(defenderPlayer);
        }
        LOGGER.debug("Closed Close Range Combat encounter {}: {}", encounter.id, reason);
    }

    /**
     * Puts back the snapshotted gravity, physics and AI flags. When a mob gets its AI back and
     * still has a target, its navigation receives a follow-up call.
     */
    private static void restoreParticipant(LivingEntity entity, ParticipantSnapshot snapshot) {
        if (entity == null || snapshot == null) {
            return;
        }
        entity.m_20242_(snapshot.noGravity);
        entity.f_19794_ = snapshot.noPhysics;
        entity.f_19789_ = 0.0F;
        if (entity instanceof Mob mob) {
            mob.m_21557_(snapshot.noAi);
            if (!snapshot.noAi && mob.m_5448_() != null) {
                mob.m_21573_().m_26569_();
            }
        }
    }

    /**
     * Returns null for a missing level or for an entity that is not living.
     */
    private static LivingEntity entity(ServerLevel level, UUID id) {
        if (level == null) {
            return null;
        }
        var entity = level.m_8791_(id);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Online players are found by UUID in any dimension. Other entities are looked up only in the
     * given dimension.
     */
    private static LivingEntity findEntity(MinecraftServer server, ResourceKey<Level> dimension, UUID id) {
        if (server == null) {
            return null;
        }
        var player = server.m_6846_().m_11259_(id);
        if (player != null) {
            return player;
        }
        return entity(server.m_129880_(dimension), id);
    }

    /**
     * Finishes each encounter once, from a deduplicated copy. The final clear empties the map of
     * whatever is left.
     */
    private static void cleanupAll(MinecraftServer server, String reason) {
        for (var encounter : new HashSet<>(OWNERS.values())) {
            finish(encounter, server, reason);
        }
        OWNERS.clear();
    }

    /**
     * A logout drops any pending launch and closes the player's encounter, whichever side they
     * were on.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        FORCED_LAUNCHES.remove(event.getEntity().m_20148_());
        var encounter = OWNERS.get(event.getEntity().m_20148_());
        if (encounter != null) {
            finish(encounter, event.getEntity().m_20194_(), "logout");
        }
    }

    /**
     * A dimension change closes the encounter before the stale dimension lookup would fail on the
     * next tick.
     */
    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        FORCED_LAUNCHES.remove(event.getEntity().m_20148_());
        var encounter = OWNERS.get(event.getEntity().m_20148_());
        if (encounter != null) {
            finish(encounter, event.getEntity().m_20194_(), "dimension change");
        }
    }

    /**
     * Any teleport event for a participant, on either side, closes its encounter.
     */
    @SubscribeEvent
    public static void onTeleport(EntityTeleportEvent event) {
        var encounter = OWNERS.get(event.getEntity().m_20148_());
        if (encounter != null) {
            finish(encounter, event.getEntity().m_20194_(), "teleport");
        }
    }

    /**
     * On the server, ordinary attacks by a committed entity are cancelled in every encounter
     * state, recovery included.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onOrdinaryAttack(AttackEntityEvent event) {
        if (!event.getEntity().m_9236_().f_46443_ && isCommitted(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs after the other death listeners. The closing packet and flag restore then release the
     * surviving participant.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        FORCED_LAUNCHES.remove(event.getEntity().m_20148_());
        var encounter = OWNERS.get(event.getEntity().m_20148_());
        if (encounter != null) {
            finish(encounter, event.getEntity().m_20194_(), "death");
        }
    }

    /**
     * Clears every map so no encounter, cooldown or launch carries into the next server start.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        cleanupAll(event.getServer(), "server stop");
        COOLDOWNS.clear();
        FORCED_LAUNCHES.clear();
        FlowShockwaveService.clear();
    }

    /**
     * For each non-peaceful level, mobs near each player (range plus 8) that qualify as combat
     * NPCs, are active and lack the no-AI flag are inspected at most once per pass. A mob is
     * skipped if owned or on cooldown. It starts an encounter when a random roll is below the
     * difficulty-scaled chance and initiation is valid without aim. NPC attackers pay no cost.
     */
    private static void startNpcEncounters(MinecraftServer server) {
        double baseChance = CloseRangeCombatConfig.NPC_INITIATION_CHANCE.get();
        if (baseChance <= 0.0D) {
            return;
        }

        // Shared across all levels and players, so a mob near several players is rolled only once
        // per pass.
        var inspected = new HashSet<UUID>();
        double range = CloseRangeCombatConfig.INITIATION_RANGE.get();
        for (var level : server.m_129785_()) {
            // NPCs never start encounters in Peaceful.
            if (level.m_46791_().m_19028_() <= 0) {
                continue;
            }

            // The per-level chance depends on that level's difficulty.
            double chance = CloseRangeCombatNpcPolicy.scaledInitiationChance(baseChance,
                    CloseRangeCombatConfig.NPC_DIFFICULTY_SCALING.get(),
                    level.m_46791_().m_19028_());
            for (var nearbyPlayer : level.m_6907_()) {
                var area = nearbyPlayer.m_20191_().m_82400_(range + 8.0D);
                for (var mob : level.m_6443_(Mob.class, area,
                        candidate -> isDragonBallCombatNpc(candidate)
                                && candidate.m_6084_()
                                && !candidate.m_21525_())) {
                    // add returns false on repeats, which skips mobs already inspected near
                    // another player.
                    if (!inspected.add(mob.m_20148_()) || OWNERS.containsKey(mob.m_20148_())
                            || COOLDOWNS.getOrDefault(mob.m_20148_(), 0L) > level.m_46467_()) {
                        continue;
                    }

                    var target = npcCombatTarget(mob);
                    if (target == null) {
                        continue;
                    }
                    if (mob.m_217043_().m_188500_() < chance
                            && validInitiation(mob, target, false)) {
                        begin(mob, target, level.m_46467_());
                    }
                }
            }
        }
    }

    /**
     * DBSagasEntity instances count, as does any type registered under the namespaces noeabosses
     * or dmzsuper.
     */
    private static boolean isDragonBallCombatNpc(Mob mob) {
        if (mob instanceof DBSagasEntity) {
            return true;
        }

        var id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        if (id == null) {
            return false;
        }
        return "noeabosses".equals(id.m_135827_()) || "dmzsuper".equals(id.m_135827_());
    }

    /**
     * Tries in priority order: tournament opponent, sparring opponent, current target, then two
     * other entities the mob tracks. The first one passing validNpcTarget is returned.
     */
    private static LivingEntity npcCombatTarget(Mob mob) {
        var target = TournamentOfPowerMatchService.activeOpponent(mob);
        if (validNpcTarget(mob, target)) {
            return target;
        }

        target = SparringMatchService.activeOpponent(mob);
        if (validNpcTarget(mob, target)) {
            return target;
        }

        target = mob.m_5448_();
        if (validNpcTarget(mob, target)) {
            return target;
        }

        target = mob.m_21188_();
        if (validNpcTarget(mob, target)) {
            return target;
        }

        target = mob.m_21214_();
        return validNpcTarget(mob, target) ? target : null;
    }

    /**
     * Requires a different, live, non-spectator entity in the same level as the mob.
     */
    private static boolean validNpcTarget(Mob mob, LivingEntity target) {
        return target != null
                && target != mob
                && target.m_6084_()
                && !target.m_5833_()
                && target.m_9236_() == mob.m_9236_();
    }

    /**
     * NPC pulse interval is max(3, 6 − difficulty), so easy gives 5 ticks, normal 4, hard 3, and
     * peaceful counts as easy. An NPC defender gets one response roll per new opportunity index
     * from the policy. It answers when the roll is accepted and its pulse passes the rate limit.
     * Otherwise, during the exchange, it pulses every interval.
     */
    private static void autoPulseNpc(ServerLevel level, Encounter encounter, LivingEntity attacker,
            LivingEntity defender, long now) {
        int difficulty = Math.max(1, level.m_46791_().m_19028_());
        int interval = Math.max(3, 6 - difficulty);
        if (attacker instanceof Mob && now - encounter.attackerPulses.lastPulseAt() >= interval) {
            encounter.attackerPulses.accept(now, CloseRangeCombatConfig.ACCEPTED_PULSES_PER_SECOND.get());
        }

        if (defender instanceof Mob) {
            int opportunity = CloseRangeCombatNpcPolicy.responseOpportunity(
                    encounter.state, encounter.responseHits, encounter.stateStartedAt, now);
            // npcResponseAttempts records the highest opportunity already rolled, so each
            // opportunity is rolled once.
            if (!encounter.defenderAnswered && opportunity > encounter.npcResponseAttempts) {
                encounter.npcResponseAttempts = opportunity;
                double responseChance = CloseRangeCombatNpcPolicy.scaledResponseChance(
                        CloseRangeCombatConfig.NPC_RESPONSE_CHANCE.get(),
                        CloseRangeCombatConfig.NPC_RESPONSE_DIFFICULTY_SCALING.get(),
                        difficulty);
                if (CloseRangeCombatNpcPolicy.acceptsResponse(level.f_46441_.m_188500_(), responseChance, opportunity,
                        CloseRangeCombatConfig.NPC_GUARANTEE_FINAL_RESPONSE.get())
                        && encounter.defenderPulses.accept(now, CloseRangeCombatConfig.ACCEPTED_PULSES_PER_SECOND.get())) {
                    encounter.defenderAnswered = true;
                }
            } else if (encounter.state == CloseRangeCombatState.MUTUAL_EXCHANGE
                    && now - encounter.defenderPulses.lastPulseAt() >= interval) {
                encounter.defenderPulses.accept(now, CloseRangeCombatConfig.ACCEPTED_PULSES_PER_SECOND.get());
            }
        }
    }

    /**
     * Mutable per-pair state shared by both OWNERS entries. It is read and written only by the
     * static methods above.
     */
    private static final class Encounter {
        private final long id;
        private final UUID attackerId;
        private final UUID defenderId;
        private final int attackerEntityId;
        private final int defenderEntityId;
        private final ResourceKey<Level> dimension;
        private final ParticipantSnapshot attackerSnapshot;
        private final ParticipantSnapshot defenderSnapshot;
        /**
         * Recomputed on every light hit and sent in every packet.
         */
        private int formTier;
        private final CloseRangeCombatPulseState attackerPulses = new CloseRangeCombatPulseState();
        private final CloseRangeCombatPulseState defenderPulses = new CloseRangeCombatPulseState();
        /**
         * +1 or −1 from the low bit of the attacker's UUID, fixed for the encounter. It picks the
         * preferred veer direction and offsets the exchange angle by 0.55 radians.
         */
        private final double side;

        private CloseRangeCombatState state = CloseRangeCombatState.APPROACH;
        private long stateStartedAt;
        private long stateEndsAt;
        /**
         * Earliest game time at which the next beat may land.
         */
        private long nextBeatAt;
        private long nextAttackerDamageAt;
        private long nextDefenderDamageAt;
        /**
         * Starts at 1 and is bumped on every state change, beat and finisher hit. It is sent in
         * every packet.
         */
        private int revision = 1;
        /**
         * Counts beats and catches. It drives animation choice, effect cadence and exchange
         * positions.
         */
        private int beat;
        /**
         * Damage beats landed in the response window. Two open the defender's grace period.
         */
        private int responseHits;
        /**
         * Stays Long.MAX_VALUE until the second damage beat sets it.
         */
        private long responseClosesAt = Long.MAX_VALUE;
        private boolean defenderAnswered;
        private int npcResponseAttempts;
        /**
         * True when the attacker has the next turn in a mutual exchange.
         */
        private boolean attackerBeat;
        private boolean safeFinishRequested;
        private boolean finisherHit;
        private boolean separated;
        /**
         * Set at recovery so finish skips a second restore.
         */
        private boolean controlsReleased;
        private Vec3 attackerAnchor;
        private Vec3 defenderAnchor;
        private Vec3 axis;
        /**
         * Fixed midpoint from contact that the exchange positions move around.
         */
        private Vec3 exchangeCenter;
        /**
         * Last-tick positions, used by the teleport test and the swept-contact test.
         */
        private Vec3 lastAttackerPosition;
        private Vec3 lastDefenderPosition;

        /**
         * Anchors start at the current positions. The axis falls back to the attacker's look when
         * both positions coincide. Positions are recorded at once so the first tick's teleport
         * test compares against the starting spots.
         */
        private Encounter(long id, LivingEntity attacker, LivingEntity defender, ResourceKey<Level> dimension,
                ParticipantSnapshot attackerSnapshot, ParticipantSnapshot defenderSnapshot, long now) {
            this.id = id;
            attackerId = attacker.m_20148_();
            defenderId = defender.m_20148_();
            attackerEntityId = attacker.m_19879_();
            defenderEntityId = defender.m_19879_();
            this.dimension = dimension;
            this.attackerSnapshot = attackerSnapshot;
            this.defenderSnapshot = defenderSnapshot;
            formTier = FlowClashTierPolicy.strongest(attacker, defender);
            stateStartedAt = now;
            stateEndsAt = now + APPROACH_TICKS;
            attackerAnchor = attacker.m_20182_();
            defenderAnchor = defender.m_20182_();
            var initialAxis = defender.m_20182_().m_82546_(attacker.m_20182_());
            axis = initialAxis.m_82556_() < 1.0E-5
                    ? attacker.m_20154_().m_82541_()
                    : initialAxis.m_82541_();
            exchangeCenter = attacker.m_20182_().m_82549_(defender.m_20182_()).m_82490_(0.5D);
            side = (attacker.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0D : -1.0D;
            rememberPositions(attacker, defender);
        }

        /**
         * Returns null for an entity that belongs to neither side, and acceptPulse then ignores
         * its pulse.
         */
        private CloseRangeCombatPulseState pulses(UUID participant) {
            if (attackerId.equals(participant)) {
                return attackerPulses;
            }
            if (defenderId.equals(participant)) {
                return defenderPulses;
            }
            return null;
        }

        /**
         * More than 8 blocks of movement in one tick during the approach, or 4 in other states,
         * counts as an outside teleport. && binds tighter than ||, so each side is tested on its
         * own.
         */
        private boolean detectExternalTeleport(LivingEntity attacker, LivingEntity defender) {
            double maximumMovement = state == CloseRangeCombatState.APPROACH ? 8.0D : 4.0D;
            double maximumMovementSquared = maximumMovement * maximumMovement;
            return lastAttackerPosition != null
                    && attacker.m_20182_().m_82557_(lastAttackerPosition) > maximumMovementSquared
                    || lastDefenderPosition != null
                    && defender.m_20182_().m_82557_(lastDefenderPosition) > maximumMovementSquared;
        }

        private void rememberPositions(LivingEntity attacker, LivingEntity defender) {
            lastAttackerPosition = attacker.m_20182_();
            lastDefenderPosition = defender.m_20182_();
        }
    }

    /**
     * Per-hit scaling context. applied makes sure the ratio is used at most once per hurt call.
     */
    private static final class DamageScale {
        private final UUID sourceId;
        private final UUID targetId;
        private final double ratio;
        private boolean applied;

        private DamageScale(UUID sourceId, UUID targetId, double ratio) {
            this.sourceId = sourceId;
            this.targetId = targetId;
            this.ratio = ratio;
        }
    }

    /**
     * The three flags captured at begin, before ownership changes any of them. noAi is false for
     * anything that is not a Mob.
     */
    private record ParticipantSnapshot(boolean noGravity, boolean noPhysics, boolean noAi) {
        private static ParticipantSnapshot capture(LivingEntity entity) {
            return new ParticipantSnapshot(entity.m_20068_(), entity.f_19794_,
                    entity instanceof Mob mob && mob.m_21525_());
        }
    }

    /**
     * Dimension, motion to reapply and the game time at which the launch expires.
     */
    private record ForcedLaunch(ResourceKey<Level> dimension, Vec3 motion, long endsAt) {
    }
}
