/*
 * Keeps a static list of expanding shockwaves shared by spawn, tick and clear. spawn adds a wave
 * with a particle and sound cue. Each tick call grows every wave, draws its particle ring and, for
 * SUPER_SAIYAN_THREE_PLUS and above, breaks blocks along the ring within per-tick and per-wave
 * limits.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class FlowShockwaveService {
    /**
     * The caps are 12 live waves, 96 broken blocks per tick across all waves, and 320 blocks per
     * wave over its whole life.
     */
    static final int MAX_ACTIVE_WAVES = 12;
    static final int MAX_BLOCKS_PER_SERVER_TICK = 96;
    static final int MAX_BLOCKS_PER_WAVE = 320;
    private static final List<Wave> WAVES = new ArrayList<>();

    private FlowShockwaveService() {
    }

    static void spawn(ServerLevel level, Vec3 center, int tier, int beat) {
        if (level == null || tier < FlowClashTierPolicy.SUPER_SAIYAN) {
            return;
        }
        // A wave starts every 5th, 4th or 3rd beat for tiers 1, 2 and 3.
        int interval = tier >= FlowClashTierPolicy.BLUE_OR_LEGENDARY ? 3
                : tier >= FlowClashTierPolicy.SUPER_SAIYAN_THREE_PLUS ? 4 : 5;
        if (Math.floorMod(beat, interval) != 0) {
            return;
        }
        // When the list is full, the oldest wave is dropped to make room.
        if (WAVES.size() >= MAX_ACTIVE_WAVES) {
            WAVES.remove(0);
        }
        WAVES.add(new Wave(level.m_46472_(), center, tier));
        level.m_8767_(ParticleTypes.f_235902_, center.f_82479_, center.f_82480_, center.f_82481_,
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_5594_(null, BlockPos.m_274446_(center),
                SoundEvents.f_11913_,
                SoundSource.PLAYERS,
                tier >= FlowClashTierPolicy.BLUE_OR_LEGENDARY ? 0.72F : 0.48F,
                tier >= FlowClashTierPolicy.BLUE_OR_LEGENDARY ? 0.72F : 1.05F);
    }

    static void tick(MinecraftServer server) {
        int globalBudget = MAX_BLOCKS_PER_SERVER_TICK;
        Iterator<Wave> iterator = WAVES.iterator();
        while (iterator.hasNext()) {
            Wave wave = iterator.next();
            ServerLevel level = server.m_129880_(wave.dimension);
            // age is tested before it increments, so a wave expands on at most nine ticks. A wave
            // also ends once its radius has reached the maximum or its dimension has no level.
            // Tier 1 grows 0.93, 1.41 and so on, caps at 3.2 on the sixth tick, and is removed on
            // the next.
            if (level == null || wave.age++ >= 9 || wave.radius >= wave.maximumRadius()) {
                iterator.remove();
                continue;
            }

            double previous = wave.radius;
            wave.radius = Math.min(wave.maximumRadius(), wave.radius + wave.step());
            emitRing(level, wave);
            // Tier 1 waves get no block budget. Each other wave takes at most 24 or 48 from what
            // remains of the 96, in list order, so a later wave may get nothing.
            int localBudget = wave.tier < FlowClashTierPolicy.SUPER_SAIYAN_THREE_PLUS ? 0
                    : Math.min(globalBudget, wave.tier >= FlowClashTierPolicy.BLUE_OR_LEGENDARY ? 48 : 24);
            int destroyed = destroyRing(level, wave, previous, localBudget);
            globalBudget -= destroyed;
        }
    }

    private static void emitRing(ServerLevel level, Wave wave) {
        int points = wave.tier >= FlowClashTierPolicy.BLUE_OR_LEGENDARY ? 28
                : wave.tier >= FlowClashTierPolicy.SUPER_SAIYAN_THREE_PLUS ? 18 : 14;
        for (int index = 0; index < points; index++) {
            double angle = index * Math.PI * 2.0D / points;
            level.m_8767_(ParticleTypes.f_123759_,
                    wave.center.f_82479_ + Math.cos(angle) * wave.radius,
                    wave.center.f_82480_ + Math.sin(angle * 2.0D) * 0.22D,
                    wave.center.f_82481_ + Math.sin(angle) * wave.radius,
                    1, 0.02D, 0.02D, 0.02D, 0.025D);
        }
    }

    /**
     * Gathers, for each point on the ring, three heights plus a surface hit below, then breaks
     * them in insertion order until the budget or the 320 cap is reached. The LinkedHashSet drops
     * the duplicates that neighbouring points share and keeps the order stable.
     */
    private static int destroyRing(ServerLevel level, Wave wave, double previous, int budget) {
        if (budget <= 0 || wave.destroyed >= MAX_BLOCKS_PER_WAVE) {
            return 0;
        }
        int points = wave.tier >= FlowClashTierPolicy.BLUE_OR_LEGENDARY ? 48 : 30;
        Set<BlockPos> candidates = new LinkedHashSet<>();
        for (int index = 0; index < points; index++) {
            double angle = index * Math.PI * 2.0D / points;
            double x = wave.center.f_82479_ + Math.cos(angle) * wave.radius;
            double z = wave.center.f_82481_ + Math.sin(angle) * wave.radius;
            for (int y = -1; y <= 1; y++) {
                candidates.add(BlockPos.m_274561_(x, wave.center.f_82480_ + y, z));
            }
            addNearbySurface(level, candidates, x, z, wave.center.f_82480_, surfaceSearchDepth(wave.tier));
        }

        int destroyed = 0;
        for (BlockPos position : candidates) {
            if (destroyed >= budget || wave.destroyed >= MAX_BLOCKS_PER_WAVE) {
                break;
            }
            BlockState state = level.m_8055_(position);
            // Skips positions ruled out by the state check, the block tag or a non-null level
            // lookup, and any whose hardness is negative or above 35.
            if (state.m_60795_() || state.m_204336_(BlockTags.f_13070_)
                    || level.m_7702_(position) != null) {
                continue;
            }
            float hardness = state.m_60800_(level, position);
            if (hardness < 0.0F || hardness > 35.0F) {
                continue;
            }
            if (level.m_46961_(position, false)) {
                destroyed++;
                wave.destroyed++;
            }
        }
        return destroyed;
    }

    /**
     * Scans down from two blocks below the center, clamped into the level's vertical bounds, for
     * up to depth more blocks. It adds the first position the state check keeps, plus the one
     * beneath it unless at the lower bound. A center at y 64.7 with depth 12 scans 62 down to 50.
     */
    private static void addNearbySurface(ServerLevel level, Set<BlockPos> candidates,
            double x, double z, double centerY, int depth) {
        int startY = Math.min(level.m_151558_() - 1,
                Math.max(level.m_141937_(), (int) Math.floor(centerY) - 2));
        int endY = Math.max(level.m_141937_(), startY - depth);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(
                (int) Math.floor(x), startY, (int) Math.floor(z));
        if (!level.m_46805_(cursor)) {
            return;
        }
        for (int y = startY; y >= endY; y--) {
            cursor.m_142448_(y);
            BlockState state = level.m_8055_(cursor);
            if (state.m_60795_()) {
                continue;
            }
            candidates.add(cursor.m_7949_());
            if (y > level.m_141937_()) {
                candidates.add(cursor.m_7495_().m_7949_());
            }
            return;
        }
    }

    /**
     * Lower tiers get depth 0, but they never reach destroyRing with a budget anyway.
     */
    static int surfaceSearchDepth(int tier) {
        if (tier >= FlowClashTierPolicy.BLUE_OR_LEGENDARY) {
            return 18;
        }
        if (tier >= FlowClashTierPolicy.SUPER_SAIYAN_THREE_PLUS) {
            return 12;
        }
        return 0;
    }

    static void clear() {
        WAVES.clear();
    }

    private static final class Wave {
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final int tier;
        private double radius = 0.45D;
        private int age;
        private int destroyed;

        private Wave(ResourceKey<Level> dimension, Vec3 center, int tier) {
            this.dimension = dimension;
            this.center = center;
            this.tier = tier;
        }

        private double step() {
            return tier >= FlowClashTierPolicy.BLUE_OR_LEGENDARY ? 0.95D
                    : tier >= FlowClashTierPolicy.SUPER_SAIYAN_THREE_PLUS ? 0.62D : 0.48D;
        }

        private double maximumRadius() {
            return tier >= FlowClashTierPolicy.BLUE_OR_LEGENDARY ? 7.0D
                    : tier >= FlowClashTierPolicy.SUPER_SAIYAN_THREE_PLUS ? 4.8D : 3.2D;
        }
    }
}
