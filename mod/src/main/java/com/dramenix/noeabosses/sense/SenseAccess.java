/*
 * Decides who may sense ki and what they perceive. eligible and range describe the observer, and
 * observable filters each source by realm, distance, concealment and power. detectable also
 * requires released power, and canReadExact gates exact scouter readings.
 */
package com.dramenix.noeabosses.sense;

import com.dragonminez.common.quest.QuestUnlocks;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.CuriosUtil;
import com.dragonminez.common.util.TransformationsHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class SenseAccess {
    public static boolean scouter(Player player) {
        var stack = CuriosUtil.getFirstStackForItem(player, "head_tech", "scouter");
        return !stack.m_41619_() && stack.m_41720_().m_5524_().contains("scouter");
    }

    /**
     * Null stats always fail. When the level's f_46443_ flag is set, the stats must also have
     * finished loading.
     */
    static boolean characterReady(Player player, StatsData stats) {
        return stats != null && stats.getStatus().isHasCreatedCharacter() && (!player.m_9236_().f_46443_ || stats.isDataLoaded());
    }
    public static boolean eligible(Player player) {
        var stats = SensePowerResolver.stats(player);
        // characterReady runs before the skill lookup, so null stats short-circuit instead of
        // being dereferenced.
        return player.m_6084_() && !player.m_5833_() && characterReady(player, stats)
                && (scouter(player) || stats.getSkills().getSkillLevel("kisense") > 0 || SenseDemoService.active(player));
    }
    public static double range(Player player) {
        var stats = SensePowerResolver.stats(player);
        if (stats == null) return 0;
        int level = stats.getSkills().getSkillLevel("kisense");
        // Kisense or an active demo gives unlimited range and wins over a scouter, which alone
        // gives 50. Null stats give 0 even with a scouter worn.
        return level > 0 || SenseDemoService.active(player) ? Double.POSITIVE_INFINITY : scouter(player) ? 50 : 0;
    }
    /** Exact scouter values need a calibrated scouter, a power within scouter range and a nearby target in line of sight. */
    public static boolean canReadExact(ServerPlayer observer, LivingEntity source, double power) {
        return scouter(observer) && QuestUnlocks.isCompleted(observer, "bulma_scouter_calibration") && power > 0 && power <= 1.5E08
                && observer.m_20280_(source) <= 400 && observer.m_142582_(source);
    }
    public static boolean detectable(ServerPlayer observer, LivingEntity source) { return observable(observer, source) && SensePowerResolver.released(source) > 0; }
    public static boolean observable(ServerPlayer observer, LivingEntity source) {
        // Distance is compared with the range squared, for example 2500 for a scouter's 50. An
        // infinite range squares to infinity and passes every distance.
        if (source == observer || !source.m_6084_() || source.m_5833_() || source.m_20145_() || !SenseRealm.same(observer, source)
                || source.m_20280_(observer) > range(observer) * range(observer)) return false;
        // Demo signatures are seen only by their owner and skip the player and power checks below.
        if (SenseDemoService.testEntity(source)) return SenseDemoService.owns(observer, source);
        if (source instanceof Player player) {
            var targetStats = SensePowerResolver.stats(player);
            var myStats = SensePowerResolver.stats(observer);
            if (!SenseConfig.DETECT_PLAYERS.get() || !characterReady(player, targetStats) || TransformationsHelper.hasAntiKiCloak(player)
                    || targetStats.getStatus().isAndroidUpgraded()) return false;
            // A god form hides the target from observers without the godforms skill, including
            // observers whose stats are null.
            if (TransformationsHelper.hasGodFormActive(targetStats)
                    && (myStats == null || myStats.getSkills().getSkillLevel("godforms") <= 0)) return false;
        }
        double power = SensePowerResolver.released(source);
        var stats = SensePowerResolver.stats(observer);
        // Observers with kisense see any power, and all others see only up to 1.5E08.
        return (stats != null && stats.getSkills().getSkillLevel("kisense") > 0) || power <= 1.5E08;
    }
    private SenseAccess() {}
}
