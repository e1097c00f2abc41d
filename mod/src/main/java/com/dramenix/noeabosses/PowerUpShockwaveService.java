/*
 * Watches server players each tick, and saga entities as they transform, for a power-up that
 * PowerUpShockwavePolicy accepts, then fires a burst that pushes nearby living entities outward
 * and queues a wave that breaks fragile blocks around the source. A per-player State keeps last
 * tick's released power, form string and release level so the policy can compare them with the
 * current tick, and a 60-tick cooldown spaces bursts. Pushes stay in PUSHES and are driven again
 * each server tick until drive reports them finished. Waves wait in a FIFO queue and are scanned a
 * little at a time under per-tick scan and break budgets shared by all waves. All three
 * collections are static, are touched only from event handlers and are cleared when the server
 * stops.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.sense.SensePowerResolver;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Turns a power-up into a shockwave that pushes nearby entities and breaks fragile blocks.
 *
 * <p>
 * The capped scan/block budget keeps the effect responsive even during crowded chained transformations. Each block
 * still passes the line-of-sight filter, the protected-area checks and the break or griefing event before it is
 * destroyed.
 * </p>
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class PowerUpShockwaveService {
    /**
     * Keyed by player UUID; an entry is dropped on logout, when the player fails the stat checks
     * in observe, and on server stop.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Only the head wave is scanned, so a later wave starts only after earlier ones finish and
     * budget remains.
     */
    private static final ArrayDeque<Wave> WAVES = new ArrayDeque<>();
    /**
     * Holds one push per target UUID, so a new burst replaces an active push on the same target
     * instead of stacking a second one.
     */
    private static final Map<UUID, Push> PUSHES = new HashMap<>();

    /**
     * Once twelve waves are queued, further bursts still push entities but queue no block wave.
     */
    private static final int MAX_WAVES = 12;
    /**
     * Counts every visited cube position, including the corners that fall outside the sphere and
     * are skipped.
     */
    private static final int SCANS_PER_TICK = 1_024;
    /**
     * Shared by all queued waves within one server tick.
     */
    private static final int BREAKS_PER_TICK = 64;
    /**
     * Caps a single wave over its whole life, however many ticks it spans.
     */
    private static final int BREAKS_PER_WAVE = 96;

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Acts only in the END phase and only for server-side players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        observe(player);
    }

    /**
     * Tracks the player's form, released power and release level, and bursts when the policy sees a qualifying
     * power-up. The state is reset when the player changes dimension.
     */
    public static void observe(ServerPlayer player) {
        // When any check fails, the stored state is removed, so the next valid tick records a
        // fresh baseline instead of comparing against stale values.
        StatsData stats = SensePowerResolver.stats(player);
        if (stats == null || !stats.isDataLoaded() || !stats.getStatus().isHasCreatedCharacter()
            || !player.m_6084_() || player.m_5833_()) {
            STATES.remove(player.m_20148_());
            return;
        }

        long tick = player.m_9236_().m_46467_();
        // The dimension key string is compared with the stored one to detect a change of
        // dimension.
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        // Produces a string such as "group/form+stackGroup/stackForm"; with no active form it is
        // empty, but an active stack form still appends "+group/form".
        String representation = character.hasActiveForm()
            ? character.getActiveFormGroup() + "/" + character.getActiveForm() : "";
        if (character.hasActiveStackForm()) {
            representation += "+" + character.getActiveStackFormGroup() + "/" + character.getActiveStackForm();
        }
        double released = SensePowerResolver.released(player);
        int currentRelease = stats.getResources().getPowerRelease();
        // The release value that counts as full comes from the potentialunlock skill level and the
        // release limit.
        int maximum = PowerUpShockwavePolicy.fullRelease(stats.getSkills().getSkillLevel("potentialunlock"),
            stats.getResources().getReleaseLimit());

        State state = STATES.get(player.m_20148_());
        // On the first sighting or after a dimension change, this tick only records a baseline and
        // can never burst.
        if (state != null && dimension.equals(state.dimension)) {
            // The form-change flag is true only when the new string is non-empty and differs, so
            // leaving a form never counts; tick - lowAt is the number of ticks since release was
            // last at or below 5.
            if (tick >= state.next && PowerUpShockwavePolicy.qualifies(state.released, released,
                !representation.isEmpty() && !representation.equals(state.representation),
                state.release, currentRelease, maximum, tick - state.lowAt)) {
                burst(player);
                state.next = tick + 60L;
                state.lowAt = -1_000L;
            }
        } else {
            state = new State();
            state.dimension = dimension;
            state.representation = representation;
            state.released = released;
            state.release = currentRelease;
            STATES.put(player.m_20148_(), state);
        }

        // Runs after the burst check, so the check always uses the lowAt from previous ticks.
        if (currentRelease <= 5) {
            state.lowAt = tick;
        }
        // The snapshot is refreshed every tick, burst or not, so each comparison is between
        // consecutive ticks.
        state.representation = representation;
        state.released = released;
        state.release = currentRelease;
    }

    /**
     * Bursts when a saga entity is replaced by its transformed form and the policy sees a qualifying power-up.
     */
    public static void transformed(DBSagasEntity before, DBSagasEntity after) {
        // Requires a server level because burst casts the level to ServerLevel.
        if (after == null || !(after.m_9236_() instanceof ServerLevel) || !after.m_6084_()) {
            return;
        }
        // Form change is always reported as true, with release 100 to 100 and a low age of -1, so
        // the result rests on the released power before and after; no cooldown applies here.
        if (PowerUpShockwavePolicy.qualifies(SensePowerResolver.released(before),
            SensePowerResolver.released(after), true, 100, 100, -1L)) {
            burst(after);
        }
    }

    private static void burst(LivingEntity source) {
        ServerLevel level = (ServerLevel) source.m_9236_();
        // The center is one block above the source's position; the Wave uses the same center.
        Vec3 center = source.m_20182_().m_82520_(0, 1, 0);
        UniversePressureNetwork.emit(source, center, new Vec3(0, 1, 0), 0, 1D);
        // Stores the level's tick of this burst in the source's persistent data under
        // NoeaLastPowerUpShockwave.
        source.getPersistentData().m_128356_("NoeaLastPowerUpShockwave", level.m_46467_());

        if (WAVES.size() < MAX_WAVES) {
            WAVES.addLast(new Wave(source));
        }

        // Collects candidates from a box reaching 6 blocks each way; the distance and
        // line-of-sight checks below trim it.
        var victims = level.m_45976_(LivingEntity.class, new AABB(center, center).m_82400_(6.0D));
        for (LivingEntity target : victims) {
            // Skips the source, Masters entities, entities UniverseMovement marks exclusive and
            // the tournament announcer; player against player is pushed only when
            // V090CombatRules.legalHostile allows it.
            if (target == source || !target.m_6084_() || target.m_5833_() || target.m_20147_()
                || target instanceof MastersEntity
                || UniverseMovement.exclusive(target)
                || target.m_19880_().contains("noeabosses.tournament_announcer")
                || source instanceof ServerPlayer player && target instanceof ServerPlayer other
                    && !V090CombatRules.legalHostile(player, other)) {
                continue;
            }
            // Despite its name the offset keeps its vertical part, so the 6-block limit below is a
            // sphere around the center.
            Vec3 target2D = target.m_20191_().m_82399_().m_82546_(center);
            double horizontal = target2D.m_82553_();
            if (horizontal > 6.0D
                || !clear(level, source, center, target.m_20191_().m_82399_())) {
                continue;
            }
            // The push direction is the offset flattened to the horizontal plane and normalised; a
            // target straight above or below falls back to the source's flattened m_20154_ vector,
            // then to +Z.
            Vec3 sideways = target2D.m_82542_(1, 0, 1).m_82541_();
            if (sideways.m_82556_() < .01D) {
                sideways = source.m_20154_().m_82542_(1, 0, 1).m_82541_();
            }
            if (sideways.m_82556_() < .01D) {
                sideways = new Vec3(0, 0, 1);
            }
            boolean guarding = blocking(target);
            // Guarding targets get 0.8 blocks of travel instead of 9; every push ends 24 ticks
            // after the burst at most.
            var push = new Push(target, level, target.m_20182_(), sideways,
                guarding ? PowerUpShockwavePolicy.GUARDED_PUSH_DISTANCE : PowerUpShockwavePolicy.PUSH_DISTANCE, level.m_46467_() + PowerUpShockwavePolicy.PUSH_TICKS);
            // New targets are refused once 128 pushes are active, but an existing target can
            // always be refreshed; the first step is applied immediately.
            if (PUSHES.size() < 128 || PUSHES.containsKey(target.m_20148_())) {
                PUSHES.put(target.m_20148_(), push);
                drive(push, true);
            }
        }
    }

    private static boolean blocking(LivingEntity target) {
        StatsData stats = SensePowerResolver.stats(target);
        // Parsed as m_21254_() OR (stats blocking AND not stunned), so a stunned target can still
        // count as blocking through m_21254_.
        return target.m_21254_() || stats != null && stats.getStatus().isBlocking()
            && !stats.getStatus().isStunned();
    }

    /**
     * Returns false when the push should end, which makes tick remove it; first only changes the
     * lift on the opening step.
     */
    private static boolean drive(Push push, boolean first) {
        LivingEntity target = push.target;
        if (!target.m_6084_() || target.m_213877_() || target.m_9236_() != push.level
            || target.m_5833_() || push.level.m_46467_() >= push.until
            || UniverseMovement.exclusive(target)) {
            return false;
        }
        Vec3 travelled = target.m_20182_().m_82546_(push.start);
        // 576 is 24 squared, so the push ends once the target is more than 24 blocks from where it
        // started, in any direction.
        if (travelled.m_82556_() > 576.0D) {
            return false;
        }
        // Progress is the dot product of travel with the direction; for example with distance 9
        // and progress 8.5 the remaining 0.5 becomes the step, since min(1.35, 0.5) = 0.5.
        double remaining = push.distance - travelled.m_82526_(push.direction);
        if (remaining <= .03D) {
            return false;
        }
        // Blocking is checked again on every tick, so a target that starts guarding mid-push slows
        // to 0.22 per tick and stops once it has covered 0.8.
        double requested = blocking(target) ? 0.22D : PowerUpShockwavePolicy.PUSH_SPEED;
        if (blocking(target) && travelled.m_82526_(push.direction) >= PowerUpShockwavePolicy.GUARDED_PUSH_DISTANCE) {
            return false;
        }
        // UniverseMovement.limited may shorten the requested step; a result below the .0025
        // threshold ends the push.
        Vec3 step = UniverseMovement.limited(push.level, target, push.direction.m_82490_(Math.min(requested, remaining)));
        if (step.m_165925_() < .0025D) {
            return false;
        }
        // The opening step lifts by .24 unless the target guards; later steps keep only upward
        // vertical velocity, so the push never drives a target down.
        double lift = first && !blocking(target) ? .24D : Math.max(0D, target.m_20184_().f_82480_);
        target.m_20256_(step.m_82520_(0, lift, 0));
        target.f_19864_ = true;
        return true;
    }

    /**
     * Glass and panes always count, crops only when m_52307_ accepts the state, and otherwise only
     * the five listed blocks.
     */
    public static boolean fragile(BlockState state) {
        if (state.m_204336_(Tags.Blocks.GLASS) || state.m_204336_(Tags.Blocks.GLASS_PANES)) {
            return true;
        }
        if (state.m_60734_() instanceof CropBlock crop) {
            return crop.m_52307_(state);
        }
        return state.m_60713_(Blocks.f_50130_) || state.m_60713_(Blocks.f_50034_) || state.m_60713_(Blocks.f_50359_)
            || state.m_60713_(Blocks.f_50035_) || state.m_60713_(Blocks.f_50360_);
    }

    /**
     * True only when the ray hits no collider block; fluids never block it.
     */
    private static boolean clear(ServerLevel level, LivingEntity source, Vec3 from, Vec3 to) {
        BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, source));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Pushes are driven before waves, and no scan or break budget applies to them.
        PUSHES.values().removeIf(push -> !drive(push, false));
        int scans = SCANS_PER_TICK;
        int breaks = BREAKS_PER_TICK;
        // Stops when the queue is empty or either budget for this tick is spent; unfinished waves
        // resume next tick from their cursor.
        while (!WAVES.isEmpty() && scans > 0 && breaks > 0) {
            Wave wave = WAVES.peekFirst();
            // 13 x 13 columns, 7 layers high
            if (wave.cursor >= 1183 || wave.broken >= BREAKS_PER_WAVE) {
                WAVES.removeFirst();
                continue;
            }
            int index = wave.cursor++;
            scans--;
            int side = 13;
            // Decodes the cursor into an offset: index 0 gives (-6, -3, -6) and index 1182 gives
            // (6, 3, 6); dx varies fastest, then dz, then dy.
            int dx = index % side - side / 2;
            int dz = index / side % side - side / 2;
            int dy = index / (side * side) - 3;
            // Keeps only offsets within a radius of 6; skipped positions have already used a scan.
            if (dx * dx + dy * dy + dz * dz > 36) {
                continue;
            }

            // The block is found relative to the wave's fixed center, so the source moving away
            // does not move the wave.
            BlockPos position = BlockPos.m_274446_(wave.center).m_7918_(dx, dy, dz);
            ServerLevel level = wave.level;
            if (!level.m_46805_(position) || !level.m_6857_().m_61937_(position)) {
                continue;
            }
            BlockState state = level.m_8055_(position);
            // Skips non-fragile blocks, any position with a block entity, and Capsule Corp or
            // World Tournament areas.
            if (!fragile(state) || level.m_7702_(position) != null
                || CapsuleCorpEvents.isInside(level, position)
                || WorldTournamentEvents.isInside(level, position)) {
                continue;
            }
            BlockHitResult hit = level.m_45547_(new ClipContext(wave.center, Vec3.m_82512_(position),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, wave.source));
            // The ray from the wave center to the block's center must miss every block or stop at
            // this very block, so fragile blocks behind walls survive.
            if (hit.m_6662_() != HitResult.Type.MISS && !hit.m_82425_().equals(position)) {
                continue;
            }
            // A player source needs m_36326_ and a BreakEvent that no listener cancels; any other
            // source needs mob-griefing permission for the level.
            if (wave.source instanceof ServerPlayer player) {
                BlockEvent.BreakEvent breakEvent = new BlockEvent.BreakEvent(level, position, state, player);
                if (!player.m_36326_() || MinecraftForge.EVENT_BUS.post(breakEvent)) {
                    continue;
                }
            } else if (!ForgeEventFactory.getMobGriefingEvent(level, wave.source)) {
                continue;
            }
            // Both counters move only when the block is actually destroyed; the true flag asks for
            // drops.
            if (level.m_46953_(position, true, wave.source)) {
                wave.broken++;
                breaks--;
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the power-up state is dropped; pushes and waves already started carry on.
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        STATES.clear();
        WAVES.clear();
        PUSHES.clear();
    }

    private static final class State {
        String dimension;
        String representation;
        double released;
        int release;
        /**
         * Starts far in the past so tick - lowAt is large until release first drops to 5 or below.
         */
        long lowAt = -1_000L;
        /**
         * Zero, so a new state has no cooldown.
         */
        long next;
    }

    private static final class Wave {
        final ServerLevel level;
        final LivingEntity source;
        final Vec3 center;
        /**
         * Index into the 13 by 13 by 7 cube, advanced one position per scan.
         */
        int cursor;
        int broken;

        Wave(LivingEntity source) {
            this.source = source;
            this.level = (ServerLevel) source.m_9236_();
            this.center = source.m_20182_().m_82520_(0, 1, 0);
        }
    }

    /**
     * direction is a horizontal unit vector, distance is the allowed travel along it, and until is
     * the tick at which the push ends.
     */
    private record Push(LivingEntity target, ServerLevel level, Vec3 start, Vec3 direction,
        double distance, long until) {
    }

    private PowerUpShockwaveService() {
    }
}
