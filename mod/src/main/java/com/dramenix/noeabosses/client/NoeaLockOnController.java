/*
 * Chooses lock-on targets for the local player and writes the chosen one into LockOnEvent's shared
 * locked-target state through a mixin accessor. At the end of each client tick, every queued press
 * of the cycle key steps through the candidates sorted by distance. acquireBest instead takes the
 * best-scoring target inside a view cone. Both paths build their list in candidates, which yields
 * nothing unless the player has a positive kisense skill level, and both finish in lock.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.mixin.client.LockOnEventAccessor;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class NoeaLockOnController {
    /**
     * A candidate is inside the cone when the dot product of the unit look vector and the unit
     * direction to it is at least this value, about 0.719 for a 44 degree half-angle.
     */
    private static final double CONE_COSINE = Math.cos(Math.toRadians(44.0));

    private NoeaLockOnController() {
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick, in the END phase, and ignores START.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing happens without a player or level, or while any screen is open.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null) {
            return;
        }
        // shift cycles backwards
        while (NoeaLockOnKeyMappings.CYCLE_TARGET.m_90859_()) {
            cycle(minecraft, Screen.m_96638_() ? -1 : 1);
        }
    }

    /**
     * Returns false and leaves the current lock untouched when the cone holds no candidate;
     * otherwise it locks the lowest-scoring entry.
     */
    public static boolean acquireBest(Minecraft minecraft, boolean playSound) {
        List<LivingEntity> candidates = candidates(minecraft, true);
        if (candidates.isEmpty()) {
            return false;
        }
        return lock(minecraft.f_91074_, candidates.get(0), playSound);
    }

    private static void cycle(Minecraft minecraft, int direction) {
        List<LivingEntity> candidates = candidates(minecraft, false);
        if (candidates.isEmpty()) {
            // An empty list releases the current lock instead of keeping a target that is out of
            // reach.
            LockOnEvent.unlock();
            return;
        }
        LivingEntity current = LockOnEvent.getLockedTarget();
        // indexOf gives -1 when nothing is locked or the locked entity has dropped out of the
        // list.
        int currentIndex = candidates.indexOf(current);
        int nextIndex;
        if (currentIndex < 0) {
            // Without a current target, forward starts at the nearest entry and backward starts at
            // the farthest.
            nextIndex = direction > 0 ? 0 : candidates.size() - 1;
        } else {
            // floorMod wraps in both directions: with 3 candidates, index 0 minus 1 gives 2, and
            // index 2 plus 1 gives 0.
            nextIndex = Math.floorMod(currentIndex + direction, candidates.size());
        }
        lock(minecraft.f_91074_, candidates.get(nextIndex), true);
    }

    private static List<LivingEntity> candidates(Minecraft minecraft, boolean coneOnly) {
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) {
            return List.of();
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !stats.getSkills().hasSkill("kisense")) {
            return List.of();
        }
        int kisense = stats.getSkills().getSkillLevel("kisense");
        if (kisense <= 0) {
            return List.of();
        }
        // The base is 15 blocks, plus 5 per kisense level, plus 25 when the player is android
        // upgraded: level 3 gives 30, or 55 with the upgrade.
        double range = 15.0 + (kisense * 5.0) + (stats.getStatus().isAndroidUpgraded() ? 25.0 : 0.0);
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 lookVector = player.m_20252_(1.0F).m_82541_();
        List<ScoredTarget> scored = new ArrayList<>();
        // The inflated box is only a coarse cube around the player; the loop then applies the
        // exact spherical range, measured from the eyes to each target's box center.
        List<LivingEntity> entities = minecraft.f_91073_.m_6443_(
                LivingEntity.class,
                player.m_20191_().m_82400_(range),
                candidate -> candidate != player
                        && candidate.m_6084_()
                        && candidate.m_6087_()
                        && LockOnEvent.canTarget(candidate, stats)
        );
        for (LivingEntity candidate : entities) {
            if (!player.m_142582_(candidate)) {
                continue;
            }
            Vec3 center = candidate.m_20191_().m_82399_();
            Vec3 delta = center.m_82546_(eye);
            double distance = delta.m_82553_();
            // Skips a center that sits almost at the eye, which would make the division below blow
            // up, and box corners that lie beyond the sphere.
            if (distance <= 0.001 || distance > range) {
                continue;
            }
            double dot = lookVector.m_82526_(delta.m_82490_(1.0 / distance));
            if (coneOnly && dot < CONE_COSINE) {
                continue;
            }
            // Clamping keeps acos defined when rounding pushes the dot product just outside the
            // range -1 to 1.
            double angle = Math.acos(Math.max(-1.0, Math.min(1.0, dot)));
            // in cone mode the angle off the view direction dominates, distance only breaks near-ties
            double score = coneOnly ? angle * range * 1.35 + distance * 0.12 : distance;
            scored.add(new ScoredTarget(candidate, score, distance));
        }
        // Equal scores fall back to distance and then to entity id, so tied targets keep a fixed
        // order from one press to the next.
        scored.sort(Comparator
                .comparingDouble(ScoredTarget::score)
                .thenComparingDouble(ScoredTarget::distance)
                .thenComparingInt(target -> target.entity().m_19879_()));
        return scored.stream().map(ScoredTarget::entity).toList();
    }

    /**
     * Returns false for a null player or target; otherwise it sets the target even when that
     * target is already locked.
     */
    private static boolean lock(LocalPlayer player, LivingEntity target, boolean playSound) {
        if (player == null || target == null) {
            return false;
        }
        LockOnEventAccessor.noeabosses$setLockedTarget(target);
        if (playSound) {
            player.m_216990_(MainSounds.LOCKON.get());
        }
        return true;
    }

    private record ScoredTarget(LivingEntity entity, double score, double distance) {
    }
}
