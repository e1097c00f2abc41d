/*
 * Runs a server-side dash and clash state machine kept in three static maps that every method here
 * shares. request checks a player's skill level, mode and cooldown, resolveTarget picks a victim,
 * and begin checks the route and records a Dash in DASHES; a mob victim may then start a
 * counter-dash back at the player. At the end of each server tick, every Dash goes through a
 * wind-up and then steers along a planned arc or straight at its target until it strikes, is
 * blocked, passes a mismatched mutual dasher, times out or meets an obstacle. Two mutual dashes of
 * the same mode that close to range become one ClashHold stored under both entities in HOLDS,
 * which pins them in place and then launches them apart. Dashes and holds end in finishDashEntity,
 * which restores the saved flags and writes the cooldown into COOLDOWNS.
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

/**
 * Server-owned Super Dash/Fly Clash state machine.
 *
 * The attacker launches toward a target (directly or along an arc); when two
 * compatible dashes meet, they lock into a brief clash in the sky.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class FlyClashService {
        /**
         * Maximum regular Super Dash locomotion distance.
         */
        private static final double MAXIMUM_DISTANCE = 104.0;
        /**
         * Commitment distance for small living beings: babies and very small
         * creatures.
         */
        private static final double SMALL_TARGET_MAXIMUM_DISTANCE = 9.0;
        /**
         * Direct route validation ends this far short of the target's eyes.
         */
        private static final double DIRECT_ROUTE_STANDOFF = 2.15;
        /**
         * Also treat the player's current opponent as a lower-priority local
         * combat lock whenever they are in this short approach range.
         */
        private static final double COMBAT_LOCK_DISTANCE = 24.0;
        /**
         * Alignment at or above which a candidate counts as clearly aimed at.
         */
        private static final double CLEAR_LOOK_ALIGNMENT = 0.965;
        /**
         * Timing in level ticks counted from the dash's start tick. Ticks 0 to 9 are the
         * stationary wind-up. Movement begins at tick 10. tickDash stops a dash once more than 58
         * ticks have passed, which leaves about 48 movement ticks. A clash hold keeps both
         * fighters pinned for 10 ticks.
         */
        private static final int WINDUP_TICKS = 10, MAX_DASH_TICKS = WINDUP_TICKS + 48,
                        CLASH_HOLD_TICKS = 10;
        /**
         * Active dashes keyed by the dasher's UUID, so an entity has at most one; begin refuses to
         * add a second. tickDash and passEachOther compare the stored value by identity to detect
         * a Dash that has already been replaced or removed.
         */
        private static final Map<UUID, Dash> DASHES = new HashMap<>();
        /**
         * The same ClashHold instance is stored under both participants' UUIDs. onServerTick
         * gathers the values into a HashSet, so the two entries collapse into one and each hold is
         * ticked once per server tick.
         */
        private static final Map<UUID, ClashHold> HOLDS = new HashMap<>();
        /**
         * Maps a UUID to the cooldown deadline, read on cooldownClock. finishDashEntity writes
         * clock plus 18. Expired entries are dropped lazily by cooldownRemaining and in bulk every
         * 20 server ticks.
         */
        private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();

        /**
         * Holds only static state and static event handlers, so it is never instantiated.
         */
        private FlyClashService() {
        }

        /**
         * True from begin until the dash is stopped, and for the whole clash hold that may follow
         * it. A null entity counts as not committed.
         */
        public static boolean isCommitted(Entity entity) {
                return entity != null && (DASHES.containsKey(entity.m_20148_())
                                || HOLDS.containsKey(entity.m_20148_()));
        }

        /** Non-zero full-cooldown end tick; zero means the dash is ready. */
        public static long cooldownEnds(Entity entity) {
                // Adds the remaining cooldown to the entity's own level clock to give an end tick.
                // For example, 5 ticks remaining at level time 1000 returns 1005. No entry, or an
                // expired one, returns 0.
                if (entity == null) return 0L;
                long remaining = cooldownRemaining(entity);
                return remaining <= 0L ? 0L : entity.m_9236_().m_46467_() + remaining;
        }

        /** Removes only the local combat cooldown. */
        public static void clearCooldownForTesting(ServerPlayer player) {
                // Besides removing the entry, it re-sends the ability status so the client sees
                // the dash as ready straight away.
                if (player == null) return;
                COOLDOWNS.remove(player.m_20148_());
                DeepSpaceNetwork.syncCombatAbilityStatus(player);
        }

        /**
         * A missing entry defaults to deadline 0, and SuperDashCooldownPolicy turns the deadline
         * and the current clock into the ticks left. Reading an expired cooldown also deletes it,
         * so this query has a side effect on COOLDOWNS.
         */
        private static long cooldownRemaining(Entity entity) {
                long deadline = COOLDOWNS.getOrDefault(entity.m_20148_(), 0L);
                long remaining = SuperDashCooldownPolicy.remaining(deadline,
                                cooldownClock(entity));
                if (remaining <= 0L) COOLDOWNS.remove(entity.m_20148_());
                return remaining;
        }

        /**
         * Cooldowns are measured on the overworld clock whenever a server is
         * available, otherwise on the entity's own level.
         */
        private static long cooldownClock(Entity entity) {
                // Reading from the server's m_129783_ level means a cooldown set in one dimension
                // is judged on the same clock after the entity changes dimension.
                MinecraftServer server = entity.m_20194_();
                return server == null ? entity.m_9236_().m_46467_()
                                : server.m_129783_().m_46467_();
        }

        /**
         * Entry point for a player's dash request. Each rejection re-syncs the combat ability
         * status so the client can refresh its display. A null mode is treated as STRAIGHT. A
         * missing stats capability gives skill level 0 and is rejected like an untrained skill.
         */
        public static void request(ServerPlayer player, int targetEntityId, SuperDashMode mode) {
                if (mode == null) mode = SuperDashMode.STRAIGHT;
                StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
                int dashLevel = stats == null ? 0 : stats.getSkills().getSkillLevel("superdash");
                // Dash is an acquired skill: without a trained level it is
                // unavailable.
                if (dashLevel < 1) {
                        DeepSpaceNetwork.syncCombatAbilityStatus(player);
                        return;
                }
                // Disabled modes are rejected before the cooldown is checked.
                if (mode.isDisabled()) {
                        DeepSpaceNetwork.syncCombatAbilityStatus(player);
                        return;
                }
                // Despite its name, this holds the ticks left on the cooldown, not a time.
                long now = cooldownRemaining(player);
                if (now > 0) {
                        DeepSpaceNetwork.syncCombatAbilityStatus(player);
                        return;
                }
                // May return a different entity than targetEntityId, or null when nothing in range
                // fits the aim rules.
                LivingEntity target = resolveTarget(player, targetEntityId, mode, dashLevel);
                if (target == null) {
                        DeepSpaceNetwork.syncCombatAbilityStatus(player);
                        return;
                }
                // Recorded before begin so that a counter-dash is only started when this call
                // created a new dash. If the player was already dashing, begin returns early but
                // DASHES still holds the key, and without this flag every repeated request could
                // trigger another counter.
                boolean wasDashing = DASHES.containsKey(player.m_20148_());
                begin(player, target, true, mode);
                DeepSpaceNetwork.syncCombatAbilityStatus(player);
                // The counter is started with requested=false and the same mode, aimed back at the
                // player. tickDash then sees mutual dashes of one mode, which can turn into a
                // clash hold.
                if (!wasDashing && DASHES.containsKey(player.m_20148_())
                                && target instanceof Mob mob && shouldCounter(mob, player))
                        begin(mob, player, false, mode);
        }

        /**
         * Chooses the dash target in a fixed priority order: the requested entity when it is well
         * aimed, a requested Blind Side target with a plannable arc, whatever the look ray hits,
         * and finally the best entity in the aim cone.
         */
        private static LivingEntity resolveTarget(ServerPlayer player, int entityId, SuperDashMode mode,
                        int dashLevel) {
                // A negative id means the client requested no particular entity.
                Entity requested = entityId < 0 ? null : player.m_9236_().m_6815_(entityId);
                LivingEntity sparring = SparringMatchService.activeOpponent(player);

                // The look ray runs MAXIMUM_DISTANCE from the eyes and is cut at the first
                // collider block, so the ray test below cannot pick an entity behind a wall.
                Vec3 eye = player.m_146892_();
                Vec3 look = player.m_20154_().m_82541_();
                Vec3 intendedEnd = eye.m_82549_(look.m_82490_(MAXIMUM_DISTANCE));
                BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(eye, intendedEnd,
                                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                Vec3 unobstructedEnd = blockHit.m_6662_() == HitResult.Type.MISS
                                ? intendedEnd : blockHit.m_82450_();
                // The search box is the player's box grown by 104 in every direction, so its
                // corners reach further than 104. validTarget's distance check inside the filter
                // still caps candidates at 104, or at 9 for small targets.
                List<LivingEntity> candidates = player.m_9236_().m_6443_(LivingEntity.class,
                                player.m_20191_().m_82400_(MAXIMUM_DISTANCE),
                                entity -> entity != player && visibleTarget(player, entity));

                // A requested target is honoured only while it is visible and
                // roughly in front of the player.
                if (requested instanceof LivingEntity aimedTarget
                                && candidates.contains(aimedTarget)
                                && aimAlignment(eye, look, aimedTarget) >= 0.90D) {
                        // The 0.90 threshold is a cosine between the look direction and the
                        // direction to the target's eyes, about 26 degrees off-axis at most.
                        return aimedTarget;
                }

                // Blind Side may use the requested target when aim is close
                // enough and an arc can actually be planned.
                if (mode.isBlindSide() && dashLevel >= 2
                                && requested instanceof LivingEntity blindSideTarget
                                && validTarget(player, blindSideTarget)
                                && aimAlignment(eye, look, blindSideTarget) >= 0.82D
                                && player.m_9236_() instanceof ServerLevel level) {
                        // Even low UUID bits give side +1 and odd ones give -1, the same rule
                        // begin uses. This branch needs only validTarget, not line of sight, so a
                        // target behind cover is accepted when planArc can find a clear curved
                        // corridor to it.
                        double side = (player.m_20148_().getLeastSignificantBits() & 1L) == 0L
                                        ? 1D : -1D;
                        if (planArc(level, player, blindSideTarget, mode, side) != null) {
                                return blindSideTarget;
                        }
                }

                // Prefer whatever the look ray actually passes through, using
                // slightly inflated hitboxes.
                LivingEntity rayTarget = null;
                // Each candidate's hitbox is grown by 0.35 and tested against the ray segment, and
                // the candidate whose entry point is closest to the eyes wins. Distances are only
                // compared with one another here.
                double rayTargetDistance = Double.MAX_VALUE;
                for (LivingEntity candidate : candidates) {
                        Optional<Vec3> intersection = candidate.m_20191_()
                                        .m_82400_(0.35D)
                                        .m_82371_(eye, unobstructedEnd);
                        if (intersection.isEmpty()) continue;
                        double hitDistance = eye.m_82557_(intersection.get());
                        if (hitDistance < rayTargetDistance) {
                                rayTarget = candidate;
                                rayTargetDistance = hitDistance;
                        }
                }
                if (rayTarget != null) return rayTarget;

                // Otherwise pick from the aim cone: a clearly aimed target
                // first, then the sparring opponent, then the nearest combat
                // opponent, then the best cone score.
                LivingEntity clearlyAimed = null;
                // Three results are tracked in one pass: the best clearly aimed candidate, the
                // nearest combat opponent within 24 blocks, and the best weighted cone score. They
                // are then returned in that priority, with the sparring opponent checked between
                // the first two.
                double clearlyAimedScore = Double.MAX_VALUE;
                LivingEntity best = null;
                double bestScore = Double.MAX_VALUE;
                LivingEntity closestCombatLock = null;
                double closestCombatDistance = Double.MAX_VALUE;
                for (LivingEntity candidate : candidates) {
                        // alignment is the cosine between the look vector and the unit vector to
                        // the candidate's eyes. The 0.001 floor avoids division by zero when the
                        // eyes coincide.
                        Vec3 delta = candidate.m_146892_().m_82546_(eye);
                        double distance = delta.m_82553_();
                        double alignment = look.m_82526_(delta.m_82490_(
                                        1D / Math.max(0.001D, distance)));
                        // Combat locks are recorded before the 0.82 cone filter, so an opponent
                        // beside or behind the player can still be chosen if it is within 24
                        // blocks.
                        if (isCurrentCombatOpponent(player, candidate, sparring)
                                        && distance <= COMBAT_LOCK_DISTANCE
                                        && distance < closestCombatDistance) {
                                closestCombatLock = candidate;
                                closestCombatDistance = distance;
                        }
                        // Hides only far-off-screen incidental targets.
                        if (alignment < 0.82D) continue;

                        // Distance of the candidate's eyes from the look line, by Pythagoras:
                        // squared length minus squared projection. The max with zero absorbs small
                        // negative rounding errors.
                        double perpendicularDistance = Math.sqrt(Math.max(0D,
                                        delta.m_82556_()
                                                        - Math.pow(delta.m_82526_(look), 2D)));
                        // Lateral offset is weighted 400 times more than range. A candidate 20
                        // blocks ahead and 1 block off the line scores 8 + 0.4 = 8.4, while one 40
                        // blocks ahead and 0.5 off scores 4 + 0.8 = 4.8 and wins.
                        double aimedScore = perpendicularDistance * 8D + distance * 0.02D;
                        if (alignment >= CLEAR_LOOK_ALIGNMENT
                                        && aimedScore < clearlyAimedScore) {
                                clearlyAimed = candidate;
                                clearlyAimedScore = aimedScore;
                        }

                        // Distance is scaled by how far off-axis the candidate is. At 10 blocks, a
                        // candidate dead ahead scores 10 and one at the 0.82 edge scores 11.8.
                        double score = distance * (2.0D - alignment);
                        if (isCurrentCombatOpponent(player, candidate, sparring)) {
                                // A fighter or hostile actively pursuing this
                                // player deserves a strong tie-break over a
                                // bystander without overriding aim itself.
                                score *= 0.22D;
                        }
                        // With the 0.22 factor, a combat opponent at 10 blocks dead ahead scores
                        // 2.2, so it beats a bystander at 3 blocks (3.0).
                        if (score < bestScore) {
                                bestScore = score;
                                best = candidate;
                        }
                }
                // A clearly aimed candidate, one within about 15 degrees (cosine 0.965), overrides
                // the sparring opponent and combat locks. The sparring opponent is used only if it
                // passed the candidate filter.
                if (clearlyAimed != null) return clearlyAimed;
                if (sparring != null && candidates.contains(sparring)) return sparring;
                if (closestCombatLock != null) return closestCombatLock;
                return best;
        }

        /**
         * Same cosine as in the cone loop. When the eyes are within 0.001 it returns 1, so a
         * target at the eye point counts as perfectly aimed.
         */
        private static double aimAlignment(Vec3 eye, Vec3 look, LivingEntity target) {
                Vec3 delta = target.m_146892_().m_82546_(eye);
                double distance = delta.m_82553_();
                return distance < 0.001D ? 1D : look.m_82526_(delta.m_82490_(1D / distance));
        }

        /**
         * Rejects a target that fails either of its first two state checks, is in another level,
         * or is a protected master. It then applies the 9-block limit to small targets and the
         * 104-block limit to everything else. begin repeats this check, so a target that changes
         * state between request and begin is still refused.
         */
        private static boolean validTarget(LivingEntity source, LivingEntity target) {
                if (!target.m_6084_() || target.m_5833_()
                                || source.m_9236_() != target.m_9236_()) return false;
                // Protected masters are never dash targets.
                if (isProtectedMaster(target)) return false;
                double distance = source.m_20270_(target);
                if (isSmallTarget(target)
                                && distance > SMALL_TARGET_MAXIMUM_DISTANCE) return false;
                return distance <= MAXIMUM_DISTANCE;
        }

        /**
         * Adds the line-of-sight check to validTarget; candidate lists in resolveTarget are
         * filtered through this.
         */
        private static boolean visibleTarget(LivingEntity source, LivingEntity target) {
                return validTarget(source, target) && source.m_142582_(target);
        }

        /**
         * Counts as small when the first check is true or when the value compared against 0.85 is
         * at most 0.85. Such targets are only reachable within SMALL_TARGET_MAXIMUM_DISTANCE.
         */
        private static boolean isSmallTarget(LivingEntity target) {
                return target.m_6162_() || target.m_20206_() <= 0.85F;
        }

        private static boolean isCurrentCombatOpponent(ServerPlayer player,
                        LivingEntity candidate, LivingEntity sparring) {
                // The candidate counts as an opponent if it is the sparring opponent, carries a
                // fighter tag, is a Mob whose m_5448_ is the player, or matches either of the two
                // relations checked on the last line.
                if (candidate == sparring) return true;
                // Sparring and spectate fighters always count as opponents.
                if (candidate.m_19880_().contains("noeabosses.sparring_enemy")
                                || candidate.m_19880_().contains("noeabosses.spectate_fighter"))
                        return true;
                // This covers a mob currently fighting the player. The final line checks both
                // directions of recent combat between the player and the candidate.
                if (candidate instanceof Mob mob && mob.m_5448_() == player) return true;
                return player.m_21214_() == candidate || candidate.m_21188_() == player;
        }

        /**
         * Masters and the tournament announcer are protected, except while
         * they act as sparring or spectate fighters.
         */
        private static boolean isProtectedMaster(LivingEntity target) {
                // The fighter tags are checked first, so a tagged master can be targeted during
                // sparring or spectate fights while an untagged one is always refused.
                if (target.m_19880_().contains("noeabosses.sparring_enemy")
                                || target.m_19880_().contains("noeabosses.spectate_fighter")) {
                        return false;
                }
                return target instanceof MastersEntity
                                || target.m_19880_().contains("noeabosses.tournament_announcer");
        }

        /**
         * Only mobs that FlyClashNpcPolicy accepts may counter. Tagged fighters and mobs already
         * targeting the attacker always counter; any other eligible mob counters on a random roll
         * below 0.42, about 42 percent of the time.
         */
        private static boolean shouldCounter(Mob mob, LivingEntity attacker) {
                if (!canAutonomousFlyClash(mob)) return false;
                // Tournament fighters and mobs already hunting the attacker
                // always counter; anything else only sometimes.
                return mob.m_19880_().contains("noeabosses.sparring_enemy")
                                || mob.m_19880_().contains("noeabosses.spectate_fighter")
                                || mob.m_5448_() == attacker
                                || mob.m_217043_().m_188501_() < 0.42F;
        }

        /**
         * Classifies the mob into three flags for FlyClashNpcPolicy. The first flags animal-like
         * mobs, including any class under the animal entity package; the second flags saga and
         * alien inhabitant entities; the third flags tagged fighters. The vanilla counter setting
         * is passed alongside, and the policy makes the final decision.
         */
        private static boolean canAutonomousFlyClash(Mob mob) {
                String className = mob.getClass().getName();
                return FlyClashNpcPolicy.isCombatFighter(
                                mob instanceof Animal
                                                || mob instanceof WaterAnimal
                                                || className.startsWith("com.dragonminez.common.init.entities.animal."),
                                mob instanceof DBSagasEntity || mob instanceof AlienInhabitantEntity,
                                mob.m_19880_().contains("noeabosses.sparring_enemy")
                                                || mob.m_19880_().contains("noeabosses.spectate_fighter"),
                                FlyClashSettings.allowVanillaMobCounters());
        }

        /**
         * Starts a dash from source to target, or returns silently when any rule fails. The rules
         * are an invalid target; either side busy in close-range combat, Hakai grab or grab; the
         * source already dashing; or either side in a clash hold. The target may itself be
         * dashing, which is how mutual dashes arise.
         */
        private static void begin(LivingEntity source, LivingEntity target, boolean requested,
                        SuperDashMode mode) {
                if (!validTarget(source, target) || CloseRangeCombatService.isCommitted(source)
                                || CloseRangeCombatService.isCommitted(target)
                                || HakaiGrabService.busy(source)
                                || HakaiGrabService.busy(target)
                                || GrabService.isBusy(source)
                                || GrabService.isBusy(target)
                                || DASHES.containsKey(source.m_20148_())
                                || HOLDS.containsKey(source.m_20148_())
                                || HOLDS.containsKey(target.m_20148_())) return;
                // The start tick is read from the source's level, the same level tickDash later
                // resolves through the saved dimension, so elapsed ticks stay consistent.
                long now = source.m_9236_().m_46467_();
                // Counter-dashes and NPC approaches reach begin without going through request, so
                // the cooldown is checked again here.
                if (cooldownRemaining(source) > 0L) return;
                Vec3 origin = source.m_146892_();
                // Lateral side from the parity of the UUID's low bits, stored in Dash.side to bend
                // the unarced part of Blind Side dashes.
                double side = (source.m_20148_().getLeastSignificantBits() & 1L) == 0 ? 1.0D : -1.0D;
                ArcRoute arc = null;
                // A STRAIGHT route is validated only up to the standoff point in front of the
                // target's eyes. Other modes use their real destination, which for Blind Side lies
                // behind the target.
                Vec3 routeEnd = mode == SuperDashMode.STRAIGHT
                                ? directValidationDestination(origin, source, target)
                                : dashDestination(origin, source, target, mode);

                // The direct route is clear only with line of sight, on a ServerLevel, and with
                // both the block ray and the box sweep free.
                boolean directClear = source.m_142582_(target)
                                && source.m_9236_() instanceof ServerLevel level
                                && directFlightClear(level, source, routeEnd);
                // directClear is computed for every mode but only decides STRAIGHT dashes; other
                // modes need a plannable arc instead.
                if (mode == SuperDashMode.STRAIGHT) {
                        // Straight dashes need a clear direct route and never
                        // fall back to an arc.
                        if (!directClear) return;
                } else {
                        // Arc planning reads terrain and collisions, so it needs a ServerLevel.
                        if (!(source.m_9236_() instanceof ServerLevel level)) return;
                        // Only Blind Side may start without line of sight.
                        if (!mode.isBlindSide() && !source.m_142582_(target)) {
                                return;
                        }
                        arc = planArc(level, source, target, mode, side);
                        if (arc == null) return;
                }
                // A counter-dash reuses the incoming dash's arc so both meet.
                Dash incoming = DASHES.get(target.m_20148_());
                // This applies when the target is already dashing at this source in the same mode
                // with an arc. The source then takes the incoming arc's control point and travel
                // time, replacing its own plan. Its own start and destination must still give a
                // clear curve through that control point, or no dash starts.
                if (incoming != null && incoming.target().equals(source.m_20148_())
                                && incoming.mode() == mode && incoming.arcControl() != null
                                && source.m_9236_() instanceof ServerLevel sharedLevel) {
                        Vec3 sharedEnd = dashDestination(origin, source, target, mode);
                        if (!curvedCorridorClear(sharedLevel, source, origin,
                                        incoming.arcControl(), sharedEnd)) return;
                        arc = new ArcRoute(incoming.arcControl(), incoming.arcTravelTicks());
                }
                // These saga flying flags are saved before setFlying(true) below changes them, so
                // finishDashEntity can restore the values from before the dash.
                boolean sagaFlying = source instanceof DBSagasEntity saga && saga.isFlying();
                boolean sagaFlyingFast = source instanceof DBSagasEntity saga
                                && saga.isFlyingFast();

                // The Dash records the pre-dash no-gravity and no-physics values, the start tick,
                // origin and lateral side, the arc control point and travel ticks (null and 0 for
                // a direct route), and the saga flags.
                Dash dash = new Dash(source.m_20148_(), target.m_20148_(),
                                source.m_9236_().m_46472_(), now, source.m_20068_(),
                                source.f_19794_, requested, mode, origin, side,
                                arc == null ? null : arc.control(),
                                arc == null ? 0 : arc.travelTicks(),
                                sagaFlying, sagaFlyingFast);
                DASHES.put(source.m_20148_(), dash);
                // These flags stay overridden for the whole dash; finishDashEntity puts back the
                // values saved in the Dash.
                source.m_20242_(true);
                source.f_19794_ = false;
                // A Mob has m_26573_ called on its m_21573_ and its target set to the dash target.
                // Saga entities are also switched to flying.
                if (source instanceof Mob mob) {
                        mob.m_21573_().m_26573_();
                        mob.m_6710_(target);
                        if (mob instanceof DBSagasEntity saga) saga.setFlying(true);
                }
                // Velocity is zeroed so the wind-up starts from rest.
                source.m_20256_(Vec3.f_82478_);
                source.f_19864_ = true;
                faceDashEntity(source, target.m_146892_());

                // Effect code 2 is broadcast once here. tickDash sends code 1 at launch and on
                // every movement tick, and finishDashEntity sends the end with false.
                DeepSpaceNetwork.broadcastDashEffect(source, true, 2, target.m_146892_().m_82546_(source.m_146892_()));
                source.m_9236_().m_5594_(null, source.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1F, 0.72F);
        }

        /**
         * Runs only in the END phase. Every 20 server ticks it prunes expired cooldowns on the
         * m_129783_ level clock and gives idle NPCs a chance to dash. Both loops iterate over
         * copies because tickDash, beginClashHold and finishClashHold remove map entries while
         * they run.
         */
        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
                if (event.phase != TickEvent.Phase.END) return;
                MinecraftServer server = event.getServer();
                if (server.m_129921_() % 20 == 0) {
                        long now = server.m_129783_().m_46467_();
                        COOLDOWNS.entrySet().removeIf(entry ->
                                        SuperDashCooldownPolicy.remaining(entry.getValue(), now) <= 0L);
                        startNpcApproaches(server);
                }
                for (Dash dash : List.copyOf(DASHES.values())) tickDash(server, dash);
                for (ClashHold hold : new HashSet<>(HOLDS.values())) tickClashHold(server, hold);
        }

        /**
         * For each player, searches the same 104-block box for eligible mobs that have a target
         * and are not already dashing or holding. A mob near two players may be scanned twice, but
         * the filter runs per query, so once it starts dashing it is excluded from later queries.
         */
        private static void startNpcApproaches(MinecraftServer server) {
                for (ServerLevel level : server.m_129785_()) {
                        for (ServerPlayer player : level.m_6907_()) {
                                AABB area = player.m_20191_().m_82400_(MAXIMUM_DISTANCE);
                                for (Mob mob : level.m_6443_(Mob.class, area,
                                                candidate -> canAutonomousFlyClash(candidate) && candidate.m_5448_() != null
                                                && candidate.m_6084_() && !DASHES.containsKey(candidate.m_20148_())
                                                && !HOLDS.containsKey(candidate.m_20148_()))) {
                                        // A sparring opponent takes precedence over the mob's own
                                        // target.
                                        LivingEntity target = SparringMatchService.activeOpponent(mob);
                                        if (target == null) target = mob.m_5448_();
                                        if (target == null
                                                        || !validTarget(mob, target)) continue;
                                        // An 18 percent chance per eligible mob per 20-tick pass,
                                        // always as a STRAIGHT dash, so route checks in begin may
                                        // still reject it.
                                        if (mob.m_217043_().m_188501_() < 0.18F) begin(mob, target, false, SuperDashMode.STRAIGHT);
                                }
                        }
                }
        }

        /**
         * Advances one dash by one tick. The order of checks decides outcomes: wind-up, then
         * launch effects, then clash, Blind Side block, pass-by, and finally steering with strike
         * or obstacle checks.
         */
        private static void tickDash(MinecraftServer server, Dash dash) {
                // Skips a Dash that was removed or replaced earlier this tick, for example by a
                // clash started from its partner's tick.
                if (DASHES.get(dash.source()) != dash) return;
                ServerLevel level = server.m_129880_(dash.dimension());
                Entity sourceEntity = level == null ? null : level.m_8791_(dash.source());
                Entity targetEntity = level == null ? null : level.m_8791_(dash.target());
                // A missing level or entity, a failed m_6084_ check on either side, or passing
                // MAX_DASH_TICKS ends the dash. An unresolvable source is passed as null, so only
                // the map entry is removed and no flags or cooldown are written.
                if (!(sourceEntity instanceof LivingEntity source) || !(targetEntity instanceof LivingEntity target)
                                || !source.m_6084_() || !target.m_6084_() || level.m_46467_() - dash.startedAt() > MAX_DASH_TICKS) {
                        stop(sourceEntity instanceof LivingEntity living ? living : null, dash);
                        return;
                }
                // The dash is mutual when the target is itself dashing at this source; the modes
                // must match for the two to clash.
                Dash counter = DASHES.get(target.m_20148_());
                boolean mutual = counter != null && counter.target().equals(source.m_20148_());
                boolean compatibleCounter = mutual && dash.mode() == counter.mode();
                double distance = source.m_20270_(target);
                long elapsed = level.m_46467_() - dash.startedAt();

                // For elapsed ticks 0 to 9 the dasher is held still and turned to face the target;
                // particles appear on elapsed 0, 4 and 8.
                if (elapsed < WINDUP_TICKS) {
                        source.m_20256_(Vec3.f_82478_);
                        source.f_19864_ = true;
                        source.f_19789_ = 0F;
                        // Hold still and keep facing the target during wind-up.
                        faceDashEntity(source, target.m_146892_());
                        if ((elapsed & 3L) == 0L) {
                                level.m_8767_(ParticleTypes.f_123810_, source.m_20185_(), source.m_20186_() + source.m_20206_() * 0.52D,
                                                source.m_20189_(), 5, 0.42D, 0.7D, 0.42D, 0.025D);
                        }
                        return;
                }
                // Exactly at tick 10 the launch effects play once, and saga entities switch to
                // fast flight.
                if (elapsed == WINDUP_TICKS) {
                        if (source instanceof DBSagasEntity saga) saga.setFlyingFast(true);
                        DeepSpaceNetwork.broadcastDashEffect(source, true, 1, target.m_146892_().m_82546_(source.m_146892_()));
                        level.m_8767_(ParticleTypes.f_123747_, source.m_20185_(), source.m_20186_() + source.m_20206_() * 0.5D, source.m_20189_(), 1, 0, 0, 0, 0);
                        level.m_5594_(null, source.m_20183_(), SoundEvents.f_11932_, SoundSource.PLAYERS, 1.45F, 0.72F);
                }

                // Either partner's tick can start the clash. beginClashHold removes both dashes,
                // so the other one is skipped when its turn comes.
                if (compatibleCounter && distance <= 6.2D) {
                        beginClashHold(level, source, target, dash, counter);
                        return;
                }

                // A blocking target stops a Blind Side dash at close range.
                if (dash.mode().isBlindSide() && distance <= 3.35D && isBlocking(target)) {
                        // A target that counts as blocking, within 3.35 blocks, bounces a Blind
                        // Side dasher back. This check comes before the pass-by and strike checks.
                        blockBlindSideDash(level, source, target, dash);
                        return;
                }

                // Mutual dashes of different modes do not clash. Within 4.2 blocks both dashes end
                // and the dashers keep flying on their headings.
                if (mutual && !compatibleCounter && distance <= 4.2D) {
                        passEachOther(source, target, dash, counter);
                        return;
                }

                // While movementTicks is below the arc's travel ticks the dasher follows the
                // curve. After that it falls through to the direct steering below.
                long movementTicks = elapsed - WINDUP_TICKS;
                boolean followingArc = dash.arcControl() != null
                                && movementTicks < dash.arcTravelTicks();
                Vec3 aimPoint;
                if (followingArc) {
                        Vec3 routeEnd = dashDestination(dash.origin(), source, target,
                                        dash.mode());
                        // The end point is recomputed each tick from the target's current position
                        // while the control point stays fixed, so the curve follows a moving
                        // target. Progress runs one tick ahead of the current tick: with 20 travel
                        // ticks, movement tick 10 aims at 11/20 = 0.55.
                        double progress = (movementTicks + 1D) / dash.arcTravelTicks();
                        aimPoint = sampleArc(dash.origin(), dash.arcControl(), routeEnd,
                                        progress);
                } else if (compatibleCounter) {
                        // A compatible counter aims straight at the partner's eyes so both close
                        // the 6.2-block clash range.
                        aimPoint = target.m_146892_();
                } else if (dash.mode().isBlindSide()) {
                        // Once any arc is finished, Blind Side aims at the point behind the
                        // target, shifted sideways by 2.8 times side at movement tick 0, 1.4 at
                        // tick 9 and nothing from tick 18 on.
                        Vec3 approach = approachDirection(dash.origin(), source, target);
                        Vec3 behind = dashDestination(dash.origin(), source, target, dash.mode());
                        Vec3 lateral = new Vec3(-approach.f_82481_, 0D, approach.f_82479_);
                        // The lateral curve fades out over the first 18
                        // movement ticks, leaving a direct route to the rear.
                        double curve = Math.max(0D, 1D - movementTicks / 18D) * 2.8D * dash.side();
                        // The strike fires when the eyes come within 1.8 blocks of the rear point
                        // (3.24 is 1.8 squared). In the last two ticks before the limit, elapsed
                        // 56 or more, it also fires within 4 blocks of the target itself.
                        aimPoint = behind.m_82549_(lateral.m_82490_(curve));
                        if (source.m_146892_().m_82557_(behind) <= 3.24D
                                        || elapsed >= MAX_DASH_TICKS - 2L && distance <= 4D) {
                                impact(source, target);
                                stop(source, dash);
                                return;
                        }
                } else {
                        // Plain steering aims at the target's eyes and strikes once within 2.4
                        // blocks. This branch also covers STRAIGHT dashes and any non-Blind Side
                        // mode whose arc has finished.
                        aimPoint = target.m_146892_();
                        if (distance <= 2.4D) {
                                impact(source, target);
                                stop(source, dash);
                                return;
                        }
                }

                // When the aim point is practically reached, the tick does nothing rather than
                // normalizing a near-zero vector.
                Vec3 aim = aimPoint.m_82546_(source.m_146892_());
                if (aim.m_82556_() < 1.0e-5D) return;
                // Speed per tick is capped by the remaining distance so the dasher does not
                // overshoot. With speed 2.65 and the aim 1.5 blocks away, the velocity is 1.5. A
                // compatible counter moves slightly faster, at 2.75.
                double dashSpeed = compatibleCounter ? 2.75D : 2.65D;
                Vec3 velocity = aim.m_82541_().m_82490_(Math.min(dashSpeed, aim.m_82553_()));
                // resolveObstacleMotion returns either the desired velocity unchanged or zero, and
                // zero ends the dash without an impact.
                velocity = resolveObstacleMotion(level, source, velocity, dash);
                if (velocity.m_82556_() < 1.0e-5D) {
                        stop(source, dash);
                        return;
                }
                source.m_20256_(velocity);
                source.f_19864_ = true;
                source.f_19789_ = 0F;
                faceDashEntity(source, aimPoint);
                DeepSpaceNetwork.broadcastDashEffect(source, true, 1, velocity);
                // Trail particles spawn on even level ticks only.
                if (level.m_46467_() % 2L == 0L) {
                        level.m_8767_(ParticleTypes.f_123796_, source.m_20185_(), source.m_20186_() + 0.8D, source.m_20189_(), 4, 0.3D, 0.3D, 0.3D, 0.02D);
                        level.m_8767_(ParticleTypes.f_175830_, source.m_20185_(), source.m_20186_() + 0.8D, source.m_20189_(), 2, 0.25D, 0.25D, 0.25D, 0.08D);
                }
        }

        /**
         * A target blocks when it is using a blocking item or its stats
         * report that it is guarding.
         */
        private static boolean isBlocking(LivingEntity target) {
                // Either check is enough. A missing stats capability counts as not guarding.
                if (target.m_21254_()) return true;
                return StatsProvider.get(StatsCapability.INSTANCE, target)
                                .map(data -> data.getStatus().isBlocking())
                                .orElse(false);
        }

        /**
         * Non-players are turned with the eye-anchor helper. A ServerPlayer gets a yaw computed
         * from the horizontal delta through Mth.m_14136_, converted by 180/pi, minus 90, written
         * to both m_5616_ and f_20883_. A zero delta leaves the player's facing unchanged.
         */
        private static void faceDashEntity(LivingEntity source, Vec3 aimPoint) {
                // Non-players look at the point; players are turned through
                // their head and body yaw.
                if (!(source instanceof ServerPlayer)) {
                        source.m_7618_(EntityAnchorArgument.Anchor.EYES, aimPoint);
                        source.m_5616_(source.m_146908_());
                        return;
                }
                Vec3 delta = aimPoint.m_82546_(source.m_146892_());
                if (delta.m_82556_() < 1.0E-6D) return;
                float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * (180D / Math.PI)) - 90F;
                source.m_5616_(yaw);
                source.f_20883_ = yaw;
        }

        /**
         * A guarded Blind Side bounces the attacker back and ends its dash.
         */
        private static void blockBlindSideDash(ServerLevel level, LivingEntity source,
                        LivingEntity target, Dash dash) {
                // The rebound points from the target to the source. If the two stand at the same
                // spot, it falls back to the reverse of the target's look vector. It is then
                // normalized to 1.45 with 0.28 added upward.
                Vec3 rebound = source.m_20182_().m_82546_(target.m_20182_());
                if (rebound.m_82556_() < 1.0e-5D) rebound = target.m_20154_().m_82490_(-1D);
                source.m_20256_(rebound.m_82541_().m_82490_(1.45D)
                                .m_82520_(0D, 0.28D, 0D));
                source.f_19864_ = true;
                // Effects play at the midpoint between the two pairs of eyes.
                Vec3 impact = source.m_146892_().m_82549_(target.m_146892_()).m_82490_(0.5D);
                level.m_8767_(ParticleTypes.f_123747_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                                1, 0, 0, 0, 0);
                level.m_8767_(ParticleTypes.f_175830_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                                24, 0.65D, 0.65D, 0.65D, 0.24D);
                level.m_5594_(null, BlockPos.m_274446_(impact), SoundEvents.f_12346_,
                                SoundSource.PLAYERS, 1.5F, 0.68F);
                stop(source, dash);
        }

        /**
         * Non-Blind Side modes end at the target's eyes. Blind Side ends 1.85 blocks past the eyes
         * along the line from the dash origin.
         */
        private static Vec3 dashDestination(Vec3 origin, LivingEntity source, LivingEntity target,
                        SuperDashMode mode) {
                if (!mode.isBlindSide()) return target.m_146892_();
                // Blind Side ends just beyond the target along the approach.
                return target.m_146892_().m_82549_(approachDirection(origin, source, target)
                                .m_82490_(1.85D));
        }

        /**
         * Straight dashes are validated up to a short standoff in front of
         * the target's eyes rather than into the target itself.
         */
        private static Vec3 directValidationDestination(Vec3 origin, LivingEntity source,
                        LivingEntity target) {
                // The standoff is 2.15 but never more than the distance minus 0.25. At distance 10
                // the end sits 2.15 short of the eyes; at 1 it sits 0.75 short; at 0.2 the end is
                // the eyes themselves.
                Vec3 approach = approachDirection(origin, source, target);
                double distance = origin.m_82554_(target.m_146892_());
                double standoff = Math.min(DIRECT_ROUTE_STANDOFF,
                                Math.max(0D, distance - 0.25D));
                return target.m_146892_().m_82546_(approach.m_82490_(standoff));
        }

        private static Vec3 approachDirection(Vec3 origin, LivingEntity source,
                        LivingEntity target) {
                // The direction goes from origin to the target's eyes. If that is shorter than
                // about 0.003 it falls back to the vector between the two entities' positions, and
                // then to the source's look vector, so the result can always be normalized.
                Vec3 approach = target.m_146892_().m_82546_(origin);
                if (approach.m_82556_() < 1.0e-5D) {
                        approach = target.m_20182_().m_82546_(source.m_20182_());
                }
                if (approach.m_82556_() < 1.0e-5D) {
                        approach = source.m_20154_();
                }
                return approach.m_82541_();
        }

        /**
         * The block ray checks the centre line. The entity's box is then moved along the path at
         * no fewer than 4 evenly spaced points, about two per block, so a 10-block route tests 20
         * positions including the end, each through m_45756_.
         */
        private static boolean directFlightClear(ServerLevel level, LivingEntity source,
                        Vec3 end) {
                Vec3 start = source.m_146892_();
                BlockHitResult hit = level.m_45547_(new ClipContext(start, end,
                                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
                if (hit.m_6662_() != HitResult.Type.MISS) return false;

                AABB startingBox = source.m_20191_();
                Vec3 displacement = end.m_82546_(start);
                int samples = Math.max(4, Mth.m_14165_(displacement.m_82553_() * 2D));
                for (int step = 1; step <= samples; step++) {
                        double progress = step / (double) samples;
                        AABB sampleBox = startingBox.m_82383_(displacement.m_82490_(progress));
                        if (!level.m_45756_(source, sampleBox)) return false;
                }
                return true;
        }

        /**
         * Plans a single curved route and returns the first clear one, or null. Routes whose
         * horizontal extent is under 1 block are refused. The returned ArcRoute carries the
         * control point and SuperDashArcPath's travel ticks for the approximate length.
         */
        private static ArcRoute planArc(ServerLevel level, LivingEntity source,
                        LivingEntity target, SuperDashMode mode, double preferredSide) {
                Vec3 start = source.m_146892_();
                Vec3 end = dashDestination(start, source, target, mode);
                Vec3 horizontal = new Vec3(end.f_82479_ - start.f_82479_, 0D, end.f_82481_ - start.f_82481_);
                double horizontalDistance = horizontal.m_82553_();
                if (horizontalDistance < 1D) return null;

                // lateral is the horizontal forward vector turned 90 degrees, used to push the
                // control point sideways.
                Vec3 forward = horizontal.m_82541_();
                Vec3 lateral = new Vec3(-forward.f_82481_, 0D, forward.f_82479_);
                // Modes without a lateral sign use a zero-offset path; others
                // bend sideways, wider for longer routes.
                double curveWidth = mode.lateralSign() == 0D
                                ? 0D : Math.min(20D, 4.5D + horizontalDistance * 0.20D);
                // Exactly one side is tried: the mode's lateral sign, or 0 when the curve width is
                // zero. The width is 4.5 plus 0.2 per block, capped at 20: 30 blocks gives 10.5,
                // and from 77.5 blocks on it is 20.
                double[] sides = curveWidth > 0D ? new double[] { mode.lateralSign() } : new double[] { 0D };
                double minimumApex;
                double[] clearances;
                if (mode.isLateralArc()) {
                        // A lateral wrap keeps the control point at the mean
                        // height of start and end.
                        minimumApex = (start.f_82480_ + end.f_82480_) * 0.5D;
                        // A lateral arc tries one height only, so if that corridor is blocked
                        // planning fails.
                        clearances = new double[] { 0D };
                } else {
                        // Sample the terrain under the route and give the
                        // control point enough clearance above it.
                        int terrainSamples = Math.max(8, Mth.m_14165_(horizontalDistance / 2D));
                        // Terrain is sampled at evenly spaced points along the straight line, at
                        // least 8 intervals or one per 2 blocks, using the
                        // MOTION_BLOCKING_NO_LEAVES heightmap. Leaves therefore do not raise the
                        // apex.
                        double highestTerrain = Math.max(start.f_82480_, end.f_82480_);
                        for (int sample = 0; sample <= terrainSamples; sample++) {
                                double progress = sample / (double) terrainSamples;
                                int x = Mth.m_14107_(Mth.m_14139_(progress, start.f_82479_, end.f_82479_));
                                int z = Mth.m_14107_(Mth.m_14139_(progress, start.f_82481_, end.f_82481_));
                                highestTerrain = Math.max(highestTerrain, level.m_6924_(
                                                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
                        }
                        // The minimum apex clears the highest sampled column by the source's value
                        // from m_20206_ plus 1.25, and is never below the higher endpoint.
                        minimumApex = Math.max(Math.max(start.f_82480_, end.f_82480_),
                                        highestTerrain + source.m_20206_() + 1.25D);
                        // Clearances are tried from lowest to highest, so the flattest clear arc
                        // wins.
                        clearances = new double[] { 2.0D, 5.0D, 9.0D, 14.0D, 20.0D };
                }
                for (double clearance : clearances) {
                        double apex = minimumApex + clearance;
                        // Apexes within 2 of the level's m_151558_ bound are skipped.
                        if (apex >= level.m_151558_() - 2D) continue;
                for (double side : sides) {
                // The control point sits above the midpoint of start and end, shifted sideways by
                // side times the curve width. Its height comes from
                // SuperDashArcPath.controlHeight, except for a lateral arc, which uses the apex
                // directly.
                Vec3 midpoint = start.m_82549_(end).m_82490_(0.5D).m_82549_(lateral.m_82490_(side * curveWidth));
                        Vec3 control = new Vec3(midpoint.f_82479_,
                                        mode.isLateralArc() ? apex
                                                        : SuperDashArcPath.controlHeight(start.f_82480_, end.f_82480_, apex),
                                        midpoint.f_82481_);
                        double length = approximateArcLength(start, control, end);
                        // Arcs longer than 122 blocks (MAXIMUM_DISTANCE plus 18) are skipped
                        // before the costlier corridor check.
                        if (length > MAXIMUM_DISTANCE + 18D) continue;
                        if (!curvedCorridorClear(level, source, start, control, end)) continue;
                        return new ArcRoute(control, SuperDashArcPath.travelTicks(length));
                }
                }
                return null;
        }

        /**
         * Walks the curve in 32 steps at progress step/34, so the last sample is at 32/34, about
         * 0.94, short of the end point. Each step needs a free block ray from the previous sample
         * and a free collision box at the sample, offset from the entity's current box by the
         * distance moved from start.
         */
        private static boolean curvedCorridorClear(ServerLevel level, LivingEntity source,
                        Vec3 start, Vec3 control, Vec3 end) {
                AABB startingBox = source.m_20191_();
                Vec3 previous = start;
                for (int step = 1; step <= 32; step++) {
                        double progress = step / 34D;
                        Vec3 point = sampleArc(start, control, end, progress);
                        BlockHitResult hit = level.m_45547_(new ClipContext(previous, point,
                                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
                        if (hit.m_6662_() != HitResult.Type.MISS) return false;
                        if (!level.m_45756_(source, startingBox.m_82383_(point.m_82546_(start)))) return false;
                        previous = point;
                }
                return true;
        }

        /**
         * Sums 32 straight segments along the curve from progress 0 to 1. It slightly
         * underestimates a curved length, and planArc and the travel ticks both use this value.
         */
        private static double approximateArcLength(Vec3 start, Vec3 control, Vec3 end) {
                double length = 0D;
                Vec3 previous = start;
                for (int step = 1; step <= 32; step++) {
                        Vec3 point = sampleArc(start, control, end, step / 32D);
                        length += previous.m_82554_(point);
                        previous = point;
                }
                return length;
        }

        /**
         * Converts to and from SuperDashArcPath.Point so the curve is evaluated by
         * SuperDashArcPath.sample for the given progress.
         */
        private static Vec3 sampleArc(Vec3 start, Vec3 control, Vec3 end, double progress) {
                SuperDashArcPath.Point point = SuperDashArcPath.sample(
                                new SuperDashArcPath.Point(start.f_82479_, start.f_82480_, start.f_82481_),
                                new SuperDashArcPath.Point(control.f_82479_, control.f_82480_, control.f_82481_),
                                new SuperDashArcPath.Point(end.f_82479_, end.f_82480_, end.f_82481_),
                                progress);
                return new Vec3(point.x(), point.y(), point.z());
        }

        private static Vec3 resolveObstacleMotion(ServerLevel level, LivingEntity source,
                        Vec3 desired, Dash dash) {
                // Collision stays on while dashing.
                source.f_19794_ = false;
                // Looks 1.12 times the step ahead with a block ray from the eyes, and checks the
                // box at the full step offset with m_45756_. Either failure returns zero velocity,
                // which tickDash treats as the end of the dash.
                Vec3 start = source.m_146892_();
                Vec3 end = start.m_82549_(desired.m_82490_(1.12D));
                BlockHitResult hit = level.m_45547_(new ClipContext(start, end,
                                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
                if (hit.m_6662_() == HitResult.Type.MISS
                                && level.m_45756_(source, source.m_20191_().m_82383_(desired))) {
                        return desired;
                }

                // Blocked motion ends the dash.
                return Vec3.f_82478_;
        }

        /**
         * Resolves a strike: damage, knockback and effects. Entities that are neither a Mob nor a
         * ServerPlayer deal no damage but still knock the target back.
         */
        private static void impact(LivingEntity source, LivingEntity target) {
                playImpactAnimation(source);
                if (source instanceof Mob mob) {
                        AttributeInstance attack = mob.m_21051_(Attributes.f_22281_);
                        // Clamp so very large attack values cannot become
                        // Infinity when cast to float.
                        double damage = attack == null ? 1.0D : Math.max(1.0D, attack.m_22135_() * 1.05D);
                        // Damage is the attack attribute times 1.05, at least 1; an attribute
                        // value of 8 gives 8.4, and a mob without the attribute deals 1.
                        target.m_6469_(mob.m_269291_().m_269333_(mob),
                                        (float) Math.min(Float.MAX_VALUE, damage));
                } else if (source instanceof ServerPlayer player) {
                        // Players use the same rule, 1.05 times their attack value with a floor of
                        // 1, and a damage source built from the player.
                        double damage = Math.max(1.0D, player.m_21133_(Attributes.f_22281_) * 1.05D);
                        DamageSource damageSource = player.m_269291_().m_269075_(player);
                        target.m_6469_(damageSource, (float) Math.min(Float.MAX_VALUE, damage));
                }
                // Knockback points from source to target, normalized to 2.1 with 0.38 added
                // upward. If both stand at the same position, the source's look vector is used
                // instead.
                Vec3 away = target.m_20182_().m_82546_(source.m_20182_());
                if (away.m_82556_() < 1.0e-5D) away = source.m_20154_();
                away = away.m_82541_();
                target.m_20256_(away.m_82490_(2.1D).m_82520_(0D, 0.38D, 0D));
                target.f_19864_ = true;
                if (source.m_9236_() instanceof ServerLevel level) {
                        Vec3 impact = target.m_146892_().m_82549_(source.m_146892_()).m_82490_(0.5D);
                        level.m_8767_(ParticleTypes.f_123747_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 2, 0D, 0D, 0D, 0D);
                        level.m_8767_(ParticleTypes.f_123813_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 5, 0.45D, 0.45D, 0.45D, 0.08D);
                        level.m_8767_(ParticleTypes.f_175830_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 32, 1.0D, 1.0D, 1.0D, 0.38D);
                        level.m_5594_(null, BlockPos.m_274446_(impact), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.6F, 0.88F);
                        level.m_5594_(null, BlockPos.m_274446_(impact), SoundEvents.f_12314_, SoundSource.PLAYERS, 1.8F, 0.62F);
                }
        }

        /**
         * Players get an alternating punch/kick animation sent to trackers;
         * every dasher also swings its main hand.
         */
        private static void playImpactAnimation(LivingEntity source) {
                // Alternates between kick and punch by the parity of level time plus the UUID's
                // low bits. At a given tick, two players whose UUID bits differ in parity
                // therefore get different animations.
                if (source instanceof ServerPlayer player) {
                        boolean kick = ((source.m_9236_().m_46467_() + source.m_20148_().getLeastSignificantBits()) & 1L) == 0L;
                        String animation = kick ? "combat.gutkick_right" : "combat.one_handed_punch_right";
                        NetworkHandler.sendToTrackingEntityAndSelf(
                                        new MeleeAnimationS2C(player.m_19879_(), animation, false, 1.25F), player);
                        player.m_21011_(InteractionHand.MAIN_HAND, true);
                } else {
                        source.m_21011_(InteractionHand.MAIN_HAND, true);
                }
        }

        /**
         * Replaces two mutual dashes with one hold. The dashes are removed from DASHES without
         * finishDashEntity: their saved flags travel inside the ClashHold and are restored when it
         * ends. The early return keeps either entity from joining a second hold.
         */
        private static void beginClashHold(ServerLevel level, LivingEntity first, LivingEntity second,
                        Dash firstDash, Dash secondDash) {
                if (HOLDS.containsKey(first.m_20148_()) || HOLDS.containsKey(second.m_20148_())) return;
                DASHES.remove(firstDash.source());
                DASHES.remove(secondDash.source());
                // The fighters are pinned 0.82 on either side of their midpoint, 1.64 apart. first
                // stays on the side it came from, since direction points from second to first.
                Vec3 midpoint = first.m_20182_().m_82549_(second.m_20182_()).m_82490_(0.5D);
                Vec3 direction = first.m_20182_().m_82546_(second.m_20182_());
                if (direction.m_82556_() < 1.0e-5D) direction = first.m_20154_();
                direction = direction.m_82541_();
                Vec3 firstPosition = midpoint.m_82549_(direction.m_82490_(0.82D));
                Vec3 secondPosition = midpoint.m_82549_(direction.m_82490_(-0.82D));
                ClashHold hold = new ClashHold(first.m_20148_(), second.m_20148_(), level.m_46472_(),
                                firstPosition, secondPosition, direction, level.m_46467_() + CLASH_HOLD_TICKS,
                                firstDash, secondDash);
                // The hold is stored under both UUIDs so isCommitted and the begin checks see each
                // fighter as busy.
                HOLDS.put(first.m_20148_(), hold);
                HOLDS.put(second.m_20148_(), hold);
                freezeAt(first, firstPosition, second);
                freezeAt(second, secondPosition, first);
                playImpactAnimation(first);
                playImpactAnimation(second);
                DeepSpaceNetwork.broadcastDashEffect(first, false, 1, Vec3.f_82478_);
                DeepSpaceNetwork.broadcastDashEffect(second, false, 1, Vec3.f_82478_);
                playClashBurst(level, midpoint.m_82520_(0D, 1.0D, 0D));
        }

        /**
         * Acts only while both map entries still refer to this hold. If either fighter cannot be
         * resolved as a LivingEntity or fails m_6084_, the hold ends without the launch.
         */
        private static void tickClashHold(MinecraftServer server, ClashHold hold) {
                if (HOLDS.get(hold.first()) != hold || HOLDS.get(hold.second()) != hold) return;
                ServerLevel level = server.m_129880_(hold.dimension());
                Entity firstEntity = level == null ? null : level.m_8791_(hold.first());
                Entity secondEntity = level == null ? null : level.m_8791_(hold.second());
                if (!(firstEntity instanceof LivingEntity first) || !(secondEntity instanceof LivingEntity second)
                                || !first.m_6084_() || !second.m_6084_()) {
                        finishClashHold(level, firstEntity instanceof LivingEntity firstLiving ? firstLiving : null,
                                        secondEntity instanceof LivingEntity secondLiving ? secondLiving : null,
                                        hold, false);
                        return;
                }
                // Re-pinning every tick cancels any motion gained between ticks, so neither
                // fighter drifts during the hold.
                freezeAt(first, hold.firstPosition(), second);
                freezeAt(second, hold.secondPosition(), first);
                if ((level.m_46467_() & 1L) == 0L) {
                        Vec3 midpoint = hold.firstPosition().m_82549_(hold.secondPosition()).m_82490_(0.5D).m_82520_(0D, 1.0D, 0D);
                        level.m_8767_(ParticleTypes.f_175830_, midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_, 14, 0.55D, 0.55D, 0.55D, 0.22D);
                }
                // The hold ends on the first tick at or past endsAt, 10 ticks after it began, and
                // then launches the pair.
                if (level.m_46467_() >= hold.endsAt()) {
                        finishClashHold(level, first, second, hold, true);
                }
        }

        /**
         * Teleports to the fixed spot through m_6021_, zeroes velocity, forces the flag later
         * restored from the saved originalNoGravity, and turns the entity toward the opponent's
         * eyes.
         */
        private static void freezeAt(LivingEntity entity, Vec3 position, LivingEntity opponent) {
                entity.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
                entity.m_20256_(Vec3.f_82478_);
                entity.m_20242_(true);
                entity.f_19864_ = true;
                entity.f_19789_ = 0F;
                entity.m_7618_(EntityAnchorArgument.Anchor.EYES, opponent.m_146892_());
                entity.m_5616_(entity.m_146908_());
        }

        /**
         * Removes both map entries first, so later ticks skip this hold. With launch set and both
         * fighters present, first flies along the saved direction and second the opposite way,
         * each at 1.65 plus 0.42 upward. Both dashes are then finished, which restores flags and
         * starts cooldowns.
         */
        private static void finishClashHold(ServerLevel level, LivingEntity first, LivingEntity second,
                        ClashHold hold, boolean launch) {
                HOLDS.remove(hold.first());
                HOLDS.remove(hold.second());
                if (launch && first != null && second != null) {
                        Vec3 direction = hold.direction();
                        first.m_20256_(direction.m_82490_(1.65D).m_82520_(0D, 0.42D, 0D));
                        second.m_20256_(direction.m_82490_(-1.65D).m_82520_(0D, 0.42D, 0D));
                        first.f_19864_ = true;
                        second.f_19864_ = true;
                        if (level != null) {
                                Vec3 midpoint = hold.firstPosition().m_82549_(hold.secondPosition()).m_82490_(0.5D)
                                                .m_82520_(0D, 1.0D, 0D);
                                level.m_5594_(null, BlockPos.m_274446_(midpoint), SoundEvents.f_11913_,
                                                SoundSource.PLAYERS, 2.0F, 0.78F);
                        }
                }
                finishDashEntity(first, hold.firstDash());
                finishDashEntity(second, hold.secondDash());
        }

        private static void playClashBurst(ServerLevel level, Vec3 midpoint) {
                // The burst plays at the pinned midpoint raised by 1 block.
                level.m_8767_(ParticleTypes.f_123747_, midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_, 3, 0, 0, 0, 0);
                level.m_8767_(ParticleTypes.f_123812_, midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_, 2, 0.8D, 0.8D, 0.8D, 0.0D);
                level.m_8767_(ParticleTypes.f_175830_, midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_, 90, 3.5D, 3.5D, 3.5D, 0.55D);
                level.m_5594_(null, BlockPos.m_274446_(midpoint), SoundEvents.f_11913_, SoundSource.PLAYERS, 3.0F, 0.52F);
                level.m_5594_(null, BlockPos.m_274446_(midpoint), SoundEvents.f_12089_, SoundSource.PLAYERS, 2.2F, 0.72F);
                for (ServerPlayer viewer : level.m_6907_()) {
                        // Only viewers within 160 blocks get the screen effect.
                        if (viewer.m_20238_(midpoint) <= 25_600.0D) {
                                // 25,600 is 160 squared, compared against the viewer's squared
                                // distance, which gives the 160-block radius.
                                DeepSpaceNetwork.visualEffect(viewer, 4, midpoint, 1F);
                        }
                }
        }

        /**
         * Removes the map entry even when source is null. finishDashEntity then does nothing for a
         * null source, so no cooldown is written.
         */
        private static void stop(LivingEntity source, Dash dash) {
                DASHES.remove(dash.source());
                finishDashEntity(source, dash);
        }

        private static void passEachOther(LivingEntity first, LivingEntity second, Dash firstDash, Dash secondDash) {
                // Only when both dashes are still the active ones.
                if (DASHES.get(firstDash.source()) != firstDash || DASHES.get(secondDash.source()) != secondDash) {
                        // Another tick may already have ended or replaced one of the dashes, and
                        // then the pass-by is skipped.
                        return;
                }
                DASHES.remove(firstDash.source());
                DASHES.remove(secondDash.source());
                // Velocities are read before the dashes are finished, so the headings used below
                // are the ones the dashers had while dashing.
                Vec3 firstMotion = first.m_20184_();
                Vec3 secondMotion = second.m_20184_();
                finishDashEntity(first, firstDash);
                finishDashEntity(second, secondDash);
                // Keep each dasher's heading so they fly past each other
                // instead of stopping in a face-off.
                if (firstMotion.m_82556_() > 1.0E-5D) {
                        // Each dasher keeps its direction but is reset to 1.85 per tick; a dasher
                        // with no measurable motion is left as it is.
                        first.m_20256_(firstMotion.m_82541_().m_82490_(1.85D));
                        first.f_19864_ = true;
                }
                if (secondMotion.m_82556_() > 1.0E-5D) {
                        second.m_20256_(secondMotion.m_82541_().m_82490_(1.85D));
                        second.f_19864_ = true;
                }
        }

        /**
         * Single place where a dash's overrides end. It restores no-gravity, no-physics and the
         * saga flying flags to their pre-dash values, sets the cooldown to 18 ticks on
         * cooldownClock, broadcasts the end of the dash effect and re-syncs a player's status.
         * Does nothing for a null source.
         */
        private static void finishDashEntity(LivingEntity source, Dash dash) {
                if (source == null) return;
                source.m_20242_(dash.originalNoGravity());
                source.f_19794_ = dash.originalNoPhysics();
                if (source instanceof DBSagasEntity saga) {
                        saga.setFlying(dash.originalSagaFlying());
                        saga.setFlyingFast(dash.originalSagaFlyingFast());
                }
                COOLDOWNS.put(source.m_20148_(), cooldownClock(source) + 18L);
                DeepSpaceNetwork.broadcastDashEffect(source, false, 1, Vec3.f_82478_);
                if (source instanceof ServerPlayer player) {
                        DeepSpaceNetwork.syncCombatAbilityStatus(player);
                }
        }

        /**
         * Holds are finished first, and that also finishes their stored dashes. Any remaining
         * active dashes are stopped afterwards. Each step writes fresh cooldowns, which the final
         * clears discard, so no state survives into the next server start.
         */
        @SubscribeEvent
        public static void onServerStopping(ServerStoppingEvent event) {
                MinecraftServer server = event.getServer();
                for (ClashHold hold : new HashSet<>(HOLDS.values())) {
                        ServerLevel level = server.m_129880_(hold.dimension());
                        Entity first = level == null ? null : level.m_8791_(hold.first());
                        Entity second = level == null ? null : level.m_8791_(hold.second());
                        finishClashHold(level, first instanceof LivingEntity firstLiving ? firstLiving : null,
                                        second instanceof LivingEntity secondLiving ? secondLiving : null,
                                        hold, false);
                }
                for (Dash dash : List.copyOf(DASHES.values())) {
                        ServerLevel level = server.m_129880_(dash.dimension());
                        Entity source = level == null ? null : level.m_8791_(dash.source());
                        stop(source instanceof LivingEntity living ? living : null, dash);
                }
                DASHES.clear();
                HOLDS.clear();
                COOLDOWNS.clear();
        }

        /**
         * Snapshot taken by begin: who dashes at whom and in which dimension, the start tick, the
         * pre-dash no-gravity, no-physics and saga flags to restore, the mode, the fixed origin
         * eye point and lateral side, and the arc control point with its travel ticks (null and 0
         * when the dash goes direct).
         */
        private record Dash(UUID source, UUID target, ResourceKey<Level> dimension, long startedAt, boolean originalNoGravity, boolean originalNoPhysics, boolean requested, SuperDashMode mode, Vec3 origin, double side, Vec3 arcControl, int arcTravelTicks, boolean originalSagaFlying, boolean originalSagaFlyingFast) {
        }

        /**
         * A planned curve: the control point and the movement ticks taken to travel it.
         */
        private record ArcRoute(Vec3 control, int travelTicks) {
        }

        /**
         * Shared clash state: both UUIDs, the dimension, the fixed pinned positions, the unit
         * direction from second to first used for the launch, the end tick, and both finished Dash
         * records so their saved flags can be restored.
         */
        private record ClashHold(UUID first, UUID second, ResourceKey<Level> dimension, Vec3 firstPosition,
                        Vec3 secondPosition, Vec3 direction, long endsAt, Dash firstDash, Dash secondDash) {
        }
}
