/*
 * Runs a server-side grab mechanic in which a player holds another living entity, punches it,
 * throws it or sets it down, while the victim or its own AI pushes to break free. Client actions
 * enter through request. A successful attempt creates one Hold, stored under both the holder's and
 * the victim's UUID, and snapshots the victim's flags and status before suppressing it. At the end
 * of each server tick, onServerTick pins each held victim to an anchor in front of the holder,
 * drives throw-charge cues and automatic breakout pressure, and follows crash-capable throws until
 * they hit something or expire. Every way out of a hold goes through release, which removes both
 * map entries, restores the snapshots, applies the exit motion and syncs clients. Forge events end
 * holds on death, logout, dimension change, teleport and server stop.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Status;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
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

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class GrabService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Active holds keyed by the holder's UUID; the same Hold object is also stored in BY_VICTIM
     * under the victim's UUID. Entries are added only in attempt and removed only by release or by
     * the clear on server stop.
     */
    private static final Map<UUID, Hold> BY_HOLDER = new HashMap<>();
    /**
     * Mirror of BY_HOLDER keyed by the victim. isBusy checks both maps, and attempt and
     * validTarget refuse busy entities, so no entity is ever holder and victim at once.
     */
    private static final Map<UUID, Hold> BY_VICTIM = new HashMap<>();
    /**
     * Holder UUID mapped to the level tick until which attempt refuses. Only release writes it,
     * after a breakout; expired entries are pruned every 20 server ticks.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
    /**
     * Victims launched by a throw whose charge passes GrabThrowPolicy.causesCrash, keyed by victim
     * UUID. tickThrownFlights polls them for an impact.
     */
    private static final Map<UUID, ThrownFlight> THROWN = new HashMap<>();
    /**
     * Lock added to the holder's cooldown when the victim escapes: 300 ticks, which the countdown
     * in attempt shows as (300 + 1) / 2 = 150 tenths, that is 15.0s.
     */
    static final int BREAKOUT_COOLDOWN_TICKS = 6 * 50;
    static final int BREAKOUT_PRESSES = 8;
    /**
     * Passed, together with the chain gap below, to the breakout state's accept call, which
     * decides whether a victim's press counts.
     */
    private static final int BREAKOUT_RATE_PER_SECOND = 12;
    private static final int BREAKOUT_CHAIN_GAP_TICKS = 16;
    /**
     * Minimum ticks between two strikes of one hold. It also delays the first strike, since the
     * Hold constructor sets nextStrikeAt to now plus this value.
     */
    private static final int STRIKE_INTERVAL_TICKS = 5;
    /**
     * validTarget compares the m_20280_ value against this range squared, 3.35 × 3.35 = 11.2225.
     */
    private static final double GRAB_RANGE = 3.35;
    /**
     * Global switch changed by setEnabled and reset on server stop. While it is false, request
     * still passes BREAKOUT, and passes every other action for players whose
     * ExperimentalFeatures.grabs check returns true.
     */
    private static volatile boolean enabled;

    private GrabService() {}
    public static boolean isEnabled() { return enabled; }
    /**
     * Turning the switch off with a server given ends every current hold with the Vec3.f_82478_
     * motion; turning it on, or passing a null server, only sets the flag. The values are copied
     * to a HashSet because release removes entries from BY_HOLDER during the loop.
     */
    public static void setEnabled(MinecraftServer server, boolean value) {
        enabled = value;
        if (value || server == null) return;
        for (Hold hold : new HashSet<>(BY_HOLDER.values())) release(hold, server, Vec3.f_82478_, false, "Grab cheat disabled");
    }
    /**
     * Covers both roles. attempt and validTarget use it to refuse entities already in a grab, and
     * onOrdinaryAttack uses it to cancel their plain attacks.
     */
    public static boolean isBusy(Entity entity) {
        return entity != null && (BY_HOLDER.containsKey(entity.m_20148_())
                || BY_VICTIM.containsKey(entity.m_20148_()));
    }
    public static boolean isHolder(Entity entity) {
        return entity != null && BY_HOLDER.containsKey(entity.m_20148_());
    }
    public static boolean isHeld(Entity entity) {
        return entity != null && BY_VICTIM.containsKey(entity.m_20148_());
    }
    /**
     * Returns 0 when there is no entry. An expired entry can still be returned for up to 20 server
     * ticks, until the periodic prune removes it.
     */
    public static long cooldownEnds(Entity entity) {
        return entity == null ? 0L : COOLDOWNS.getOrDefault(entity.m_20148_(), 0L);
    }
    /**
     * The release runs before the cooldown is removed and the status is resent, so the synced
     * combat status is read after both are cleared.
     */
    public static void clearForTesting(ServerPlayer player) {
        if (player == null) return;
        releaseFor(player, "operator test reset");
        COOLDOWNS.remove(player.m_20148_());
        DeepSpaceNetwork.syncCombatAbilityStatus(player);
    }
    /**
     * Entry point for client grab actions. Null players or actions, and players failing m_6084_ or
     * passing m_5833_, are ignored. sequence is used only by BREAKOUT; the target id and camera
     * vectors are used only by ATTEMPT.
     */
    public static void request(
            ServerPlayer player,
            GrabAction action,
            int targetEntityId,
            Vec3 cameraOrigin,
            Vec3 cameraDirection,
            int sequence
    ) {
        if (player == null || action == null || !player.m_6084_() || player.m_5833_()) return;
        // With the switch off, BREAKOUT still goes through, so a victim can break out of a hold
        // that is already running.
        if (!enabled && action != GrabAction.BREAKOUT && !ExperimentalFeatures.grabs(player)) return;
        switch (action) {
            case ATTEMPT -> attempt(player, targetEntityId, cameraOrigin, cameraDirection);
            case STRIKE -> strike(player);
            // A plain THROW has no charge phase and throws with zero held ticks.
            case THROW -> throwVictim(player, 0);
            case BREAKOUT -> breakout(player, sequence);
            case THROW_START -> startThrow(player);
            case THROW_RELEASE -> releaseThrow(player);
            case RELEASE -> releaseHeld(player);
            case PLACE -> placeVictim(player);
        }
    }

    /**
     * Refuses when the m_21205_ stack is not m_41619_, or when the holder is already in a grab, a
     * Hakai grab, a committed close-range move or a fly clash. The slam animation plays before the
     * target check, so it also plays for an attempt that then finds no valid target.
     */
    private static void attempt(ServerPlayer holder, int targetEntityId, Vec3 cameraOrigin, Vec3 cameraDirection) {
        if (!holder.m_21205_().m_41619_() || isBusy(holder)
                || HakaiGrabService.busy(holder)
                || CloseRangeCombatService.isCommitted(holder)
                || FlyClashService.isCommitted(holder)) return;
        long now = holder.m_9236_().m_46467_();
        long cooldown = COOLDOWNS.getOrDefault(holder.m_20148_(), 0L);
        if (cooldown > now) {
            // Remaining cooldown is shown in tenths of a second, two ticks per tenth, rounded up.
            // For example, 1 tick left gives (1 + 1) / 2 = 1, shown as 0.1s.
            long tenths = Math.max(1L, (cooldown - now + 1L) / 2L);
            holder.m_5661_(Component.m_237113_("Grab locked for " + (tenths / 10L) + "." + (tenths % 10L) + "s"), true);
            return;
        }
        // The entry has expired by this point, so it is dropped now instead of waiting for the
        // prune in onServerTick.
        COOLDOWNS.remove(holder.m_20148_());
        CloseRangeCombatService.playGrabAnimation(holder, "combat.two_handed_slam", 1.55F);
        // The server recomputes the target from the camera ray and accepts it only if it matches
        // the entity id sent by the client and passes validTarget.
        LivingEntity target = CloseRangeCombatService.serverReticleTarget(holder, cameraOrigin, cameraDirection);
        if (target == null || target.m_19879_() != targetEntityId || !validTarget(holder, target)) return;
        // The snapshots are taken before any flag changes below, so release can put back the
        // victim's own values.
        EntitySnapshot entitySnapshot = EntitySnapshot.capture(target);
        StatusSnapshot statusSnapshot = StatusSnapshot.capture(target);
        Hold hold = new Hold(holder, target, holder.m_9236_().m_46472_(), entitySnapshot, statusSnapshot, now);
        BY_HOLDER.put(holder.m_20148_(), hold);
        BY_VICTIM.put(target.m_20148_(), hold);
        // The holder stops blocking, and the victim is stunned, loses flight and, if it is a mob,
        // has its navigation stopped and m_21557_ set. tickHold reapplies the victim steps on
        // every tick while the hold lasts.
        clearBlocking(holder);
        suppressVictim(target);
        if (target instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_21557_(true);
        }
        target.m_20242_(true);
        target.f_19794_ = true;
        target.m_20256_(Vec3.f_82478_);
        target.f_19789_ = 0.0F;
        // Stats sync reaches only ServerPlayer participants, while syncGrabState is sent for the
        // pair in either case.
        syncStats(holder);
        syncStats(target);
        DeepSpaceNetwork.syncGrabState(holder, target, true);
        holder.m_9236_().m_5594_(null, holder.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.9F, 0.78F);
    }

    /**
     * All conditions must hold: the target is a different entity, passes m_6084_, fails m_5833_,
     * is in the holder's level, is not busy in any grab, Hakai grab, close-range commitment or fly
     * clash, is within GRAB_RANGE, passes m_142582_ and is not a protected master. An m_7307_
     * target is allowed only when the holder has no m_5647_ or its m_6260_ returns true.
     */
    private static boolean validTarget(ServerPlayer holder, LivingEntity target) {
        return target != holder
                && target.m_6084_()
                && !target.m_5833_()
                && target.m_9236_() == holder.m_9236_()
                && !isBusy(target)
                && !HakaiGrabService.busy(target)
                && !CloseRangeCombatService.isCommitted(target)
                && !FlyClashService.isCommitted(target)
                && !(holder.m_20280_(target) > GRAB_RANGE * GRAB_RANGE)
                && holder.m_142582_(target)
                && !isProtectedMaster(target)
                && (!holder.m_7307_(target) || holder.m_5647_() == null || holder.m_5647_().m_6260_());
    }

    /**
     * MastersEntity instances and entities tagged noeabosses.tournament_announcer cannot be
     * grabbed. Either the sparring_enemy tag or the spectate_fighter tag in the m_19880_ set lifts
     * that protection.
     */
    private static boolean isProtectedMaster(LivingEntity target) {
        return !target.m_19880_().contains("noeabosses.sparring_enemy")
                && !target.m_19880_().contains("noeabosses.spectate_fighter")
                && (target instanceof MastersEntity
                || target.m_19880_().contains("noeabosses.tournament_announcer"));
    }

    private static boolean isBlocking(LivingEntity entity) {
        if (entity.m_21254_() || entity.m_6117_()) return true;
        return StatsProvider.get(StatsCapability.INSTANCE, entity)
                .map(data -> data.getStatus().isBlocking())
                .orElse(false);
    }

    /**
     * Used on the holder when a grab starts. The status part runs only when the entity has the
     * stats capability.
     */
    private static void clearBlocking(LivingEntity entity) {
        entity.m_5810_();
        StatsProvider.get(StatsCapability.INSTANCE, entity).ifPresent(data -> {
            data.getStatus().setBlocking(false);
            data.getStatus().setActionCharging(false);
        });
    }

    /**
     * Puts the victim's status into stunned, strike-locked and flight mode 0, with action
     * charging, ki charging and blocking off; StatusSnapshot brings the old values back on
     * release. An entity without the capability gets only the m_5810_ call.
     */
    private static void suppressVictim(LivingEntity victim) {
        victim.m_5810_();
        StatsProvider.get(StatsCapability.INSTANCE, victim).ifPresent(data -> {
            Status status = data.getStatus();
            status.setActionCharging(false);
            status.setChargingKi(false);
            status.setBlocking(false);
            status.setStunEffect(true);
            status.setStrikeLocked(true);
            status.setFlightMode(0);
        });
    }

    /**
     * Punches alternate between the hands at most once per STRIKE_INTERVAL_TICKS. A request that
     * arrives early, or while the victim cannot be found, is dropped rather than queued and does
     * not move the timer.
     */
    private static void strike(ServerPlayer holder) {
        Hold hold = BY_HOLDER.get(holder.m_20148_());
        if (hold == null) return;
        LivingEntity victim = find(holder.m_20194_(), hold.dimension, hold.victimId);
        long now = holder.m_9236_().m_46467_();
        if (victim == null || now < hold.nextStrikeAt) return;
        hold.nextStrikeAt = now + STRIKE_INTERVAL_TICKS;
        String animation = hold.rightHand
                ? "combat.one_handed_punch_right"
                : "combat.one_handed_punch_left";
        // The hand flips after the animation is chosen, so the sound below reads the next hand. A
        // right punch plays at pitch 0.96 and a left punch at 1.12.
        hold.rightHand = !hold.rightHand;
        CloseRangeCombatService.playGrabAnimation(holder, animation, 2.0F);
        CloseRangeCombatService.dealGrabLightHit(holder, victim);
        // The hit may leave the victim failing m_6084_ or the hold released, for example through
        // onDeath, so in that case f_19802_ is not reset and no particles or sound follow.
        if (!victim.m_6084_() || BY_HOLDER.get(holder.m_20148_()) != hold) return;
        victim.f_19802_ = 0;
        if (holder.m_9236_() instanceof ServerLevel level) {
            Vec3 impact = victim.m_146892_();
            level.m_8767_(CloseRangeCombatParticles.PUNCH.get(), impact.f_82479_, impact.f_82480_, impact.f_82481_, 2, 0.08, 0.08, 0.08, 0.015);
            level.m_5594_(null, BlockPos.m_274446_(impact), SoundEvents.f_12316_, SoundSource.PLAYERS, 0.8F, hold.rightHand ? 1.12F : 0.96F);
        }
    }

    /**
     * Starts the throw charge only once, because throwChargeStartedAt is -1 only before charging
     * begins. Setting nextThrowCueAt to now makes the next tickHold emit the first charge
     * particles.
     */
    private static void startThrow(ServerPlayer holder) {
        Hold hold = BY_HOLDER.get(holder.m_20148_());
        if (hold == null || hold.throwChargeStartedAt >= 0L) return;
        long now = holder.m_9236_().m_46467_();
        hold.throwChargeStartedAt = now;
        hold.nextThrowCueAt = now;
        CloseRangeCombatService.playGrabAnimation(holder, "combat.one_handed_slam", 0.42F);
    }

    private static void releaseThrow(ServerPlayer holder) {
        Hold hold = BY_HOLDER.get(holder.m_20148_());
        if (hold == null) return;
        long started = hold.throwChargeStartedAt;
        // Held time is the ticks since startThrow, or 0 if no charge started, clamped at 0. For
        // example, a charge started at tick 1000 and released at 1030 throws with 30 held ticks.
        int heldTicks = started < 0L ? 0 : (int) Math.max(0L, holder.m_9236_().m_46467_() - started);
        throwVictim(holder, heldTicks);
    }

    /**
     * The motion is the normalised look vector scaled by GrabThrowPolicy.speed(charge), plus a
     * lift of 0.16 + 0.34 × charge that is never below 0.12. For example, a charge of 0.5 adds
     * 0.33 upward. A near-zero look vector is replaced first, so normalising has a direction to
     * work with.
     */
    private static void throwVictim(ServerPlayer holder, int heldTicks) {
        Hold hold = BY_HOLDER.get(holder.m_20148_());
        if (hold == null) return;
        Vec3 look = holder.m_20154_();
        if (look.m_82556_() < 1.0E-5D) look = new Vec3(0.0D, 0.15D, 1.0D);
        double charge = GrabThrowPolicy.charge(heldTicks);
        Vec3 motion = look.m_82541_().m_82490_(GrabThrowPolicy.speed(charge))
                .m_82520_(0.0D, Math.max(0.12D, 0.16D + charge * 0.34D), 0.0D);
        LivingEntity victim = find(holder.m_20194_(), hold.dimension, hold.victimId);
        // Read before release, which may move the victim to lastSafePosition. That position is
        // also used when the victim cannot be found.
        Vec3 launchPosition = victim == null ? hold.lastSafePosition : victim.m_20182_();
        CloseRangeCombatService.playGrabAnimation(holder, "combat.one_handed_slam",
                1.35F + (float) charge * 0.85F);
        // release applies the launch motion. A ThrownFlight is registered afterwards, only for a
        // found victim whose charge passes causesCrash, and expires 14 × 5 = 70 ticks after the
        // throw.
        release(hold, holder.m_20194_(), motion, false, "throw");
        if (victim != null && GrabThrowPolicy.causesCrash(charge)) {
            THROWN.put(victim.m_20148_(), new ThrownFlight(
                    victim.m_20148_(), holder.m_20148_(), hold.dimension, charge,
                    holder.m_9236_().m_46467_() + 14L * 5L, launchPosition));
        }
    }

    private static void releaseHeld(ServerPlayer holder) {
        Hold hold = BY_HOLDER.get(holder.m_20148_());
        if (hold != null) release(hold, holder.m_20194_(), Vec3.f_82478_, false, "holder release");
    }

    /**
     * Tries to set the victim down in front of the holder. When no spot is found the victim stays
     * where it is, and in every branch the hold ends with the Vec3.f_82478_ motion.
     */
    private static void placeVictim(ServerPlayer holder) {
        Hold hold = BY_HOLDER.get(holder.m_20148_());
        if (hold == null) return;
        LivingEntity victim = find(holder.m_20194_(), hold.dimension, hold.victimId);
        if (holder.m_9236_() instanceof ServerLevel level && victim != null) {
            Vec3 placement = findGentlePlacement(level, holder, victim);
            if (placement != null) {
                victim.m_6021_(placement.f_82479_, placement.f_82480_, placement.f_82481_);
                // Keeps release from moving the victim back to an older anchor if its box at the
                // placed spot fails m_45756_.
                hold.lastSafePosition = placement;
            }
            CloseRangeCombatService.playGrabAnimation(holder, "combat.one_handed_slam", 0.55F);
            level.m_5594_(null, holder.m_20183_(), SoundEvents.f_12642_,
                    SoundSource.PLAYERS, 0.65F, 1.15F);
            release(hold, holder.m_20194_(), Vec3.f_82478_, false, "gentle place");
            return;
        }
        // Reached when the holder is not in a ServerLevel or the victim cannot be found; the hold
        // still ends.
        release(hold, holder.m_20194_(), Vec3.f_82478_, false, "gentle place fallback");
    }

    /**
     * Probes three points at one forward distance: straight ahead, then 0.55 to either side. It
     * returns the first point where a downward ray, from 1.5 above to 4 below the holder's
     * m_20186_, hits a block and the victim's box moved there passes m_45756_. If none qualifies,
     * it returns null.
     */
    private static Vec3 findGentlePlacement(ServerLevel level, LivingEntity holder, LivingEntity victim) {
        Vec3 look = holder.m_20154_();
        // The look vector is flattened to the horizontal plane; looking straight up or down falls
        // back to +Z.
        Vec3 forward = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (forward.m_82556_() < 1.0E-5D) forward = new Vec3(0.0D, 0.0D, 1.0D);
        forward = forward.m_82541_();
        // Perpendicular to forward in the horizontal plane; for example, forward (0, 0, 1) gives
        // side (-1, 0, 0).
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // Half the sum of both m_20205_ values plus 0.45. For example, two values of 0.6 give
        // 1.05.
        double distance = (holder.m_20205_() + victim.m_20205_()) * 0.5D + 0.45D;
        for (double sideOffset : new double[] {0.0D, 0.55D, -0.55D}) {
            Vec3 horizontal = holder.m_20182_().m_82549_(forward.m_82490_(distance)).m_82549_(side.m_82490_(sideOffset));
            Vec3 rayTop = new Vec3(horizontal.f_82479_, holder.m_20186_() + 1.5D, horizontal.f_82481_);
            Vec3 rayBottom = new Vec3(horizontal.f_82479_, holder.m_20186_() - 4.0D, horizontal.f_82481_);
            BlockHitResult floor = level.m_45547_(new ClipContext(rayTop, rayBottom,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, victim));
            if (floor.m_6662_() == HitResult.Type.MISS) continue;
            // Placed 0.01 above the y of the ray's hit point.
            Vec3 candidate = new Vec3(horizontal.f_82479_, floor.m_82450_().f_82480_ + 0.01D, horizontal.f_82481_);
            Vec3 movement = candidate.m_82546_(victim.m_20182_());
            if (level.m_45756_(victim, victim.m_20191_().m_82383_(movement))) return candidate;
        }
        return null;
    }

    /**
     * Victim-side press. It is ignored unless the victim is held and the breakout state accepts
     * this sequence at this tick. Accepted presses and automatic pressure add together against
     * requiredBreakoutPressure.
     */
    private static void breakout(ServerPlayer victim, int sequence) {
        Hold hold = BY_VICTIM.get(victim.m_20148_());
        if (hold == null) return;
        long now = victim.m_9236_().m_46467_();
        if (!hold.acceptBreakout(sequence, now)) return;
        if (hold.breakout.progress() + hold.automaticBreakoutPressure < hold.requiredBreakoutPressure) return;
        completeBreakout(hold, victim.m_20194_(), victim);
    }

    /**
     * The direction runs from holder to victim. The holder is pushed 0.65 back along it with 0.18
     * lift, and the victim is released 0.75 along it with 0.22 lift. Without a found holder the
     * victim's m_20154_ vector is used; a zero-length result falls back to +Z.
     */
    private static void completeBreakout(Hold hold, MinecraftServer server, LivingEntity victim) {
        LivingEntity holder = find(server, hold.dimension, hold.holderId);
        Vec3 away = holder == null ? victim.m_20154_() : victim.m_20182_().m_82546_(holder.m_20182_());
        if (away.m_82556_() < 1.0E-5D) away = new Vec3(0.0D, 0.0D, 1.0D);
        away = away.m_82541_();
        if (holder != null) {
            holder.m_20256_(away.m_82490_(-0.65D).m_82520_(0.0D, 0.18D, 0.0D));
            holder.f_19864_ = true;
            if (holder instanceof ServerPlayer player)
                player.m_5661_(Component.m_237113_("Grab broken: 15s grab lockout"), true);
        }
        // escaped = true makes release put the holder on the breakout cooldown.
        release(hold, server, away.m_82490_(0.75D).m_82520_(0.0D, 0.22D, 0.0D), true, "breakout");
    }

    /**
     * Runs once per server tick, at END. The copied set lets holds be released mid-loop, and a
     * hold that throws is logged and released without stopping the others.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        for (Hold hold : new HashSet<>(BY_HOLDER.values())) {
            try {
                tickHold(server, hold);
            } catch (Exception exception) {
                LOGGER.error("Grab state failed; releasing holder {} and victim {}.",
                        hold.holderId, hold.victimId, exception);
                release(hold, server, Vec3.f_82478_, false, "exception");
            }
        }
        tickThrownFlights(server);
        // Expired cooldowns are pruned every 20 server ticks, using the m_46467_ value of the
        // m_129783_ level.
        if (server.m_129921_() % 20 == 0) {
            long now = server.m_129783_().m_46467_();
            COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() <= now);
        }
    }

    /**
     * A hold is live only while both maps point at this exact object. The loop works on a copy, so
     * a hold released earlier in the same tick is skipped here.
     */
    private static void tickHold(MinecraftServer server, Hold hold) {
        if (BY_HOLDER.get(hold.holderId) != hold || BY_VICTIM.get(hold.victimId) != hold) return;
        ServerLevel level = server.m_129880_(hold.dimension);
        LivingEntity holder = find(server, hold.dimension, hold.holderId);
        LivingEntity victim = find(server, hold.dimension, hold.victimId);
        // Ends the hold when either participant cannot be found, fails m_6084_, passes m_5833_, or
        // sits in a different level from the other.
        if (level == null || holder == null || victim == null
                || !holder.m_6084_() || !victim.m_6084_()
                || holder.m_5833_() || victim.m_5833_()
                || holder.m_9236_() != victim.m_9236_()) {
            release(hold, server, Vec3.f_82478_, false, "participant invalid");
            return;
        }
        long now = level.m_46467_();
        // The anchor is computed from the holder's position, look and m_20205_/m_20206_ values
        // together with the victim's. lastSafePosition follows the anchor only when the victim's
        // box moved there passes m_45756_.
        Vec3 anchor = GrabAttachmentPolicy.anchor(
                holder.m_20182_(), holder.m_20154_(),
                holder.m_20205_(), holder.m_20206_(), victim.m_20205_(), victim.m_20206_());
        Vec3 displacement = anchor.m_82546_(victim.m_20182_());
        if (level.m_45756_(victim, victim.m_20191_().m_82383_(displacement))) hold.lastSafePosition = anchor;
        // Suppression, the gravity and physics flags and mob AI are reapplied on every tick. The
        // victim takes the anchor position and copies the holder's m_20184_, m_146908_, m_6080_
        // and f_20883_ values, so it moves with the holder.
        suppressVictim(victim);
        victim.m_20242_(true);
        victim.f_19794_ = true;
        if (victim instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_21557_(true);
        }
        victim.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        victim.m_20256_(holder.m_20184_());
        victim.m_146922_(holder.m_146908_());
        victim.m_5616_(holder.m_6080_());
        victim.f_20883_ = holder.f_20883_;
        victim.f_19864_ = true;
        victim.f_19789_ = 0.0F;

        // While a throw charges, particles appear every 4 ticks, numbering 1 + (int)(2 × charge)
        // with speed rising with charge; for example, a charge of 0.5 gives 2 particles.
        if (hold.throwChargeStartedAt >= 0L) {
            if (now >= hold.nextThrowCueAt) {
                hold.nextThrowCueAt = now + 4L;
                double charge = GrabThrowPolicy.charge((int) (now - hold.throwChargeStartedAt));
                level.m_8767_(ParticleTypes.f_123759_, victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.55D,
                        victim.m_20189_(), 1 + (int) (charge * 2.0D), 0.08D, 0.12D, 0.08D, 0.01D + charge * 0.025D);
            }
            // A throw charged for too long is released automatically.
            if (now - hold.throwChargeStartedAt >= GrabThrowPolicy.SAFETY_RELEASE_TICKS && holder instanceof ServerPlayer player) {
                // throwVictim ends the hold, so the method returns before the breakout step. A
                // holder that is not a ServerPlayer is never auto-thrown.
                throwVictim(player, 40);
                return;
            }
        }
        tickAutomaticBreakout(server, hold, victim, now);
    }

    /**
     * PASSIVE victims never push. The others gain one pressure point each time their interval
     * elapses, swing the main hand, and shift m_6080_ by 11 in alternating directions.
     */
    private static void tickAutomaticBreakout(MinecraftServer server, Hold hold, LivingEntity victim, long now) {
        if (hold.breakoutResistance == GrabBreakoutPolicy.Resistance.PASSIVE) return;
        if (now < hold.nextAutomaticBreakoutAt) return;
        hold.nextAutomaticBreakoutAt = now + GrabBreakoutPolicy.intervalTicks(hold.breakoutResistance, hold.breakoutAiTier);
        hold.automaticBreakoutPressure++;
        victim.m_21011_(InteractionHand.MAIN_HAND, true);
        victim.m_5616_(victim.m_6080_() + (hold.automaticBreakoutPressure % 2 == 0 ? 11.0F : -11.0F));
        // The same sum is checked in breakout, so a hold can end from either path.
        if (hold.automaticBreakoutPressure + hold.breakout.progress() >= hold.requiredBreakoutPressure) {
            completeBreakout(hold, server, victim);
        }
    }

    /**
     * Each flight is dropped once its level or victim is gone, the victim fails m_6084_, or
     * expiresAt is reached. The two-argument remove leaves a newer flight for the same victim in
     * place.
     */
    private static void tickThrownFlights(MinecraftServer server) {
        for (ThrownFlight flight : new HashSet<>(THROWN.values())) {
            ServerLevel level = server.m_129880_(flight.dimension);
            LivingEntity victim = find(server, flight.dimension, flight.victimId);
            if (level == null || victim == null || !victim.m_6084_() || level.m_46467_() >= flight.expiresAt) {
                THROWN.remove(flight.victimId, flight);
                continue;
            }
            Vec3 current = victim.m_20182_();
            Vec3 previousCenter = flight.lastPosition.m_82520_(0.0D, victim.m_20206_() * 0.5D, 0.0D);
            Vec3 currentCenter = current.m_82520_(0.0D, victim.m_20206_() * 0.5D, 0.0D);
            // The ray runs between the victim's centre at the last check and now, so a wall
            // crossed between ticks still counts as a hit.
            BlockHitResult blockHit = level.m_45547_(new ClipContext(previousCenter, currentCenter,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, victim));
            boolean collided = victim.f_19862_ || victim.f_19863_
                    || blockHit.m_6662_() != HitResult.Type.MISS;
            double travelled = current.m_82557_(flight.lastPosition);
            // A crash needs a collision plus either an m_20184_ m_82556_ above 0.12 or a squared
            // travel above 0.08 since the last check; this keeps a victim that merely rests
            // against a block from crashing.
            if (collided && (victim.m_20184_().m_82556_() > 0.12D || travelled > 0.08D)) {
                Vec3 impact = blockHit.m_6662_() == HitResult.Type.MISS
                        ? currentCenter : blockHit.m_82450_();
                crash(level, flight, victim, impact);
                THROWN.remove(flight.victimId, flight);
                continue;
            }
            // Updated only when there is no crash, so the next ray starts where the victim was on
            // this tick.
            flight.lastPosition = current;
        }
    }

    /**
     * Damage is dealt only when the thrower is found and passes m_6084_. Particles, sound and the
     * crater happen regardless, and the victim keeps 18% of its motion.
     */
    private static void crash(ServerLevel level, ThrownFlight flight, LivingEntity victim, Vec3 impact) {
        LivingEntity source = find(level.m_7654_(), flight.dimension, flight.sourceId);
        if (source != null && source.m_6084_()) CloseRangeCombatService.dealGrabCrashHit(source, victim);
        level.m_8767_(ParticleTypes.f_123812_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123759_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 18, 0.55D, 0.45D, 0.55D, 0.14D);
        level.m_5594_(null, BlockPos.m_274446_(impact), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 0.82F, 1.18F);
        destroyCrashTerrain(level, source, impact, flight.charge);
        victim.m_20256_(victim.m_20184_().m_82490_(0.18D));
        victim.f_19864_ = true;
    }

    /**
     * Visits the cube of half-size ceil(radius) around the impact and keeps positions within
     * radius squared. For example, radius 2.3 gives a 7 × 7 × 7 cube limited to squared distance
     * 5.29. Only successful m_46953_ calls count toward MAX_DESTROYED_BLOCKS.
     */
    private static void destroyCrashTerrain(ServerLevel level, LivingEntity source, Vec3 impact, double charge) {
        double radius = GrabThrowPolicy.craterRadius(charge);
        BlockPos center = BlockPos.m_274446_(impact);
        int extent = (int) Math.ceil(radius);
        int destroyed = 0;
        for (BlockPos candidate : BlockPos.m_121940_(center.m_7918_(-extent, -extent, -extent),
                center.m_7918_(extent, extent, extent))) {
            if (destroyed >= GrabThrowPolicy.MAX_DESTROYED_BLOCKS) break;
            if (candidate.m_123331_(center) > radius * radius) continue;
            BlockState state = level.m_8055_(candidate);
            // Skips m_60795_ states, blocks in the BlockTags.f_13070_ tag, positions with a
            // non-null m_7702_, and m_60800_ values below 0 or above 50.
            if (state.m_60795_() || state.m_204336_(BlockTags.f_13070_)
                    || level.m_7702_(candidate) != null) continue;
            float hardness = state.m_60800_(level, candidate);
            if (hardness < 0.0F || hardness > 50.0F) continue;
            if (level.m_46953_(candidate, false, source)) destroyed++;
        }
    }
    /**
     * Single exit path for every hold. The two-argument removes run first, so a repeated call
     * finds nothing to release, and a newer Hold under the same UUID is left alone.
     */
    private static void release(
            Hold hold,
            MinecraftServer server,
            Vec3 motion,
            boolean escaped,
            String reason
    ) {
        if (hold == null) return;
        BY_HOLDER.remove(hold.holderId, hold);
        BY_VICTIM.remove(hold.victimId, hold);
        LivingEntity holder = find(server, hold.dimension, hold.holderId);
        LivingEntity victim = find(server, hold.dimension, hold.victimId);
        // Only an escape adds the BREAKOUT_COOLDOWN_TICKS lock, and only when the holder can be
        // found.
        if (escaped && holder != null) COOLDOWNS.put(holder.m_20148_(), holder.m_9236_().m_46467_() + BREAKOUT_COOLDOWN_TICKS);
        if (victim != null) {
            // The snapshots are restored before the position and motion steps. A victim whose box
            // fails m_45756_ is moved to lastSafePosition, and a null motion counts as
            // Vec3.f_82478_.
            hold.entitySnapshot.restore(victim);
            hold.statusSnapshot.restore(victim);
            if (victim.m_9236_() instanceof ServerLevel level
                    && !level.m_45756_(victim, victim.m_20191_())) {
                Vec3 safe = hold.lastSafePosition;
                victim.m_6021_(safe.f_82479_, safe.f_82480_, safe.f_82481_);
            }
            victim.m_20256_(motion == null ? Vec3.f_82478_ : motion);
            victim.f_19864_ = true;
            victim.f_19789_ = 0.0F;
            // A mob whose saved AI flag was off, or that has no m_5448_ value, is left alone;
            // otherwise m_26569_ runs on its navigation.
            if (victim instanceof Mob mob
                    && (!hold.entitySnapshot.noAi && mob.m_5448_() != null)) {
                mob.m_21573_().m_26569_();
            }
        }
        syncStats(holder);
        syncStats(victim);
        // The saved entity ids are passed too, so the message can identify a participant that find
        // did not return.
        DeepSpaceNetwork.syncGrabState(holder, victim, false, hold.holderEntityId, hold.victimEntityId);
        LOGGER.debug("Released grab {} -> {} ({})", hold.holderId, hold.victimId, reason);
    }

    /**
     * The server's m_6846_ player lookup is tried first and ignores dimension. After that comes
     * the given dimension's level; anything that is not a LivingEntity gives null.
     */
    private static LivingEntity find(MinecraftServer server, ResourceKey<Level> dimension, UUID id) {
        if (server == null || id == null) return null;
        ServerPlayer player = server.m_6846_().m_11259_(id);
        if (player != null) return player;
        ServerLevel level = server.m_129880_(dimension);
        Entity entity = level == null ? null : level.m_8791_(id);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Skips null and non-player entities; only ServerPlayer participants get a StatsSyncS2C.
     */
    private static void syncStats(LivingEntity entity) {
        if (entity instanceof ServerPlayer player)
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
    }

    /**
     * Ends the player's hold in either role before an arena transfer.
     */
    public static void beforeArenaTransfer(ServerPlayer player) {
        releaseFor(player, "arena transfer");
    }
    /** The player switched experimental grabs off: a grab they hold or suffer ends now. */
    public static void disableExperimental(ServerPlayer player) {
        releaseFor(player, "experimental grabs disabled");
    }
    /**
     * Checks the holder role first, then the victim role. An entity is never in both, so at most
     * one lookup matches.
     */
    private static void releaseFor(Entity entity, String reason) {
        if (entity == null) return;
        Hold hold = BY_HOLDER.get(entity.m_20148_());
        if (hold == null) hold = BY_VICTIM.get(entity.m_20148_());
        if (hold != null) release(hold, entity.m_20194_(), Vec3.f_82478_, false, reason);
    }

    /**
     * Runs at HIGHEST priority and cancels plain attacks by holders and victims when the
     * attacker's level has f_46443_ false, so grab hits go only through strike.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onOrdinaryAttack(AttackEntityEvent event) {
        if (!event.getEntity().m_9236_().f_46443_ && isBusy(event.getEntity())) event.setCanceled(true);
    }
    /**
     * LOWEST priority runs it after the higher-priority death handlers. The death also stops the
     * entity's thrown flight.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        releaseFor(event.getEntity(), "death");
        THROWN.remove(event.getEntity().m_20148_());
    }
    /**
     * Also drops the player's cooldown and thrown flight, so nothing keyed by the UUID stays after
     * logout.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        releaseFor(event.getEntity(), "logout");
        COOLDOWNS.remove(event.getEntity().m_20148_());
        THROWN.remove(event.getEntity().m_20148_());
    }
    /**
     * Holds are tied to one dimension, so the changing player leaves any hold and its thrown
     * flight.
     */
    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        releaseFor(event.getEntity(), "dimension change");
        THROWN.remove(event.getEntity().m_20148_());
    }

    /**
     * Any EntityTeleportEvent for a participant ends the hold.
     */
    @SubscribeEvent
    public static void onTeleport(EntityTeleportEvent event) {
        releaseFor(event.getEntity(), "external teleport");
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (Hold hold : new HashSet<>(BY_HOLDER.values()))
            release(hold, event.getServer(), Vec3.f_82478_, false, "server stop");
        BY_HOLDER.clear();
        BY_VICTIM.clear();
        COOLDOWNS.clear();
        THROWN.clear();
        enabled = false;
    }
    /**
     * State of one grab, shared by its two map entries. The UUIDs locate the entities on each
     * tick, while the int ids are kept only for the release message. throwChargeStartedAt stays -1
     * until a throw charge starts.
     */
    private static final class Hold {
        private final UUID holderId;
        private final UUID victimId;
        private final int holderEntityId;
        private final int victimEntityId;
        private final ResourceKey<Level> dimension;
        private final EntitySnapshot entitySnapshot;
        private final StatusSnapshot statusSnapshot;
        private final GrabBreakoutState breakout = new GrabBreakoutState();
        /**
         * Set once in the constructor. DBSagasEntity victims use DRAGON_BALL with their AI tier
         * clamped to at least 0, other Enemy victims use HOSTILE, and all others use PASSIVE.
         */
        private final GrabBreakoutPolicy.Resistance breakoutResistance;
        private final int breakoutAiTier;
        private final int requiredBreakoutPressure;

        /**
         * Updated by tickHold from the anchor and by placeVictim. release moves the victim here
         * when its box fails m_45756_.
         */
        private Vec3 lastSafePosition;
        private long nextStrikeAt;
        private long nextAutomaticBreakoutAt;
        private long throwChargeStartedAt = -1L;
        private long nextThrowCueAt;
        /**
         * Added to breakout.progress() in both breakout paths; reaching requiredBreakoutPressure
         * ends the hold.
         */
        private int automaticBreakoutPressure;
        /**
         * Starts false, so the first strike is a left punch.
         */
        private boolean rightHand;
        private Hold(LivingEntity holder, LivingEntity victim, ResourceKey<Level> dimension,
                     EntitySnapshot entitySnapshot, StatusSnapshot statusSnapshot, long now) {
            this.holderId = holder.m_20148_();
            this.victimId = victim.m_20148_();
            this.holderEntityId = holder.m_19879_();
            this.victimEntityId = victim.m_19879_();
            this.dimension = dimension;
            this.entitySnapshot = entitySnapshot;
            this.statusSnapshot = statusSnapshot;
            this.lastSafePosition = victim.m_20182_();
            this.nextStrikeAt = now + GrabService.STRIKE_INTERVAL_TICKS;
            if (victim instanceof DBSagasEntity saga) {
                breakoutResistance = GrabBreakoutPolicy.Resistance.DRAGON_BALL;
                breakoutAiTier = Math.max(0, saga.getAiTierId());
            } else if (victim instanceof Enemy) {
                breakoutResistance = GrabBreakoutPolicy.Resistance.HOSTILE;
                breakoutAiTier = 0;
            } else {
                breakoutResistance = GrabBreakoutPolicy.Resistance.PASSIVE;
                breakoutAiTier = 0;
            }
            requiredBreakoutPressure = GrabBreakoutPolicy.requiredPressure(breakoutResistance, breakoutAiTier);
            int interval = GrabBreakoutPolicy.intervalTicks(breakoutResistance, breakoutAiTier);
            // An interval of Integer.MAX_VALUE maps to Long.MAX_VALUE, so automatic breakout never
            // comes due.
            nextAutomaticBreakoutAt = interval == Integer.MAX_VALUE ? Long.MAX_VALUE : now + interval;
        }

        private boolean acceptBreakout(int sequence, long now) {
            return breakout.accept(sequence, now,
                    BREAKOUT_RATE_PER_SECOND, BREAKOUT_CHAIN_GAP_TICKS);
        }
    }

    /**
     * Tracks one crash-capable throw until impact or expiresAt. lastPosition begins at the launch
     * point and moves forward on each tick without a crash.
     */
    private static final class ThrownFlight {
        private final UUID victimId;
        private final UUID sourceId;
        private final ResourceKey<Level> dimension;
        private final double charge;
        private final long expiresAt;
        private Vec3 lastPosition;

        private ThrownFlight(UUID victimId, UUID sourceId, ResourceKey<Level> dimension,
                             double charge, long expiresAt, Vec3 lastPosition) {
            this.victimId = victimId;
            this.sourceId = sourceId;
            this.dimension = dimension;
            this.charge = charge;
            this.expiresAt = expiresAt;
            this.lastPosition = lastPosition;
        }
    }

    /**
     * Saves the m_20068_, f_19794_ and mob m_21525_ flags that the grab overwrites. Non-mobs
     * record noAi as false and get only the first two restored.
     */
    private record EntitySnapshot(boolean noGravity, boolean noPhysics, boolean noAi) {
        private static EntitySnapshot capture(LivingEntity entity) {
            return new EntitySnapshot(entity.m_20068_(), entity.f_19794_,
                    entity instanceof Mob mob && mob.m_21525_());
        }

        private void restore(LivingEntity entity) {
            entity.m_20242_(noGravity);
            entity.f_19794_ = noPhysics;
            if (entity instanceof Mob mob) mob.m_21557_(noAi);
        }
    }
    /**
     * Saves the status fields that suppressVictim changes, plus knockedDown. present is false when
     * the entity had no stats capability at capture, and restore then does nothing.
     */
    private record StatusSnapshot(
            boolean present,
            boolean actionCharging,
            boolean chargingKi,
            boolean blocking,
            boolean stunEffect,
            boolean knockedDown,
            boolean strikeLocked,
            int flightMode
    ) {
        private static StatusSnapshot capture(LivingEntity entity) {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, entity).orElse(null);
            if (data == null) return new StatusSnapshot(false, false, false, false, false, false, false, 0);
            Status status = data.getStatus();
            return new StatusSnapshot(true, status.isActionCharging(), status.isChargingKi(),
                    status.isBlocking(), status.isStunEffect(), status.isKnockedDown(),
                    status.isStrikeLocked(), status.getFlightMode());
        }

        private void restore(LivingEntity entity) {
            if (!present) return;
            StatsProvider.get(StatsCapability.INSTANCE, entity).ifPresent(data -> {
                Status status = data.getStatus();
                status.setActionCharging(actionCharging);
                status.setChargingKi(chargingKi);
                status.setBlocking(blocking);
                status.setStunEffect(stunEffect);
                status.setKnockedDown(knockedDown);
                status.setStrikeLocked(strikeLocked);
                status.setFlightMode(flightMode);
            });
        }
    }
}
