// Stand-in for the host mod's Majin absorption: a Majin takes in a weakened living target (or a copy of one by id), keeping a share of its strength in a slot until ejected
package com.dragonminez.common.racial.impl;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.racial.RacialData;
import com.dragonminez.common.stats.StatsData;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class MajinAbsorption {
    public static final int MAX_SLOTS = 3;

    /** The Majin's absorption on the target it reaches: done when the target is eligible. */
    public static void tryAbsorb(ServerPlayer caster, StatsData stats, LivingEntity target) {
        if (!"majin".equalsIgnoreCase(stats.getCharacter().getRaceName())
                || !ConfigManager.getServerConfig().getRacialSkills().getEnableRacialSkills()) return;
        if (isEligibleTarget(target, caster, ConfigManager.getServerConfig().getRacialSkills().getMajin())) {
            applyAbsorption(caster, stats, target);
        }
    }

    /** A living target within four blocks, worn down to a quarter of its health, while a slot is free. */
    public static boolean isEligibleTarget(LivingEntity target, ServerPlayer caster, GeneralServerConfig.MajinRacialConfig config) {
        if (config == null || !Boolean.TRUE.equals(config.getEnabled()) || target == null || target == caster
                || !target.m_6084_() || caster.m_20280_(target) > 16.0D) return false;
        return target.m_21223_() <= target.m_21233_() * 0.25F;
    }

    public static void applyAbsorption(ServerPlayer caster, StatsData stats, LivingEntity target) {
        List<RacialData.AbsorptionSlot> slots = stats.getRacialData().getAbsorptions();
        if (slots.size() >= MAX_SLOTS) return;
        slots.add(new RacialData.AbsorptionSlot(target.m_20148_(), grant(target.m_21233_() / 10.0D)));
        target.m_146870_();
        NetworkHandler.sendToPlayer(new StatsSyncS2C(caster), caster);
    }

    /** Absorbs a copy of a being known only by its id, at a share of its power. */
    public static void applyVirtualAbsorption(ServerPlayer caster, StatsData stats, UUID sourceId, String typeId,
                                              double powerRatio, double copiedRatio) {
        List<RacialData.AbsorptionSlot> slots = stats.getRacialData().getAbsorptions();
        if (slots.size() >= MAX_SLOTS) return;
        slots.add(new RacialData.AbsorptionSlot(sourceId, grant(10.0D * powerRatio * copiedRatio)));
        NetworkHandler.sendToPlayer(new StatsSyncS2C(caster), caster);
    }

    /** Lets the slot's absorbed being go, with the bonuses it granted. */
    public static void ejectSlot(ServerPlayer caster, StatsData stats, int slot) {
        List<RacialData.AbsorptionSlot> slots = stats.getRacialData().getAbsorptions();
        if (slot < 0 || slot >= slots.size()) return;
        stats.getBonusStats().removeAllBonuses(slots.remove(slot).bonusName());
        NetworkHandler.sendToPlayer(new StatsSyncS2C(caster), caster);
    }

    private static Map<String, Integer> grant(double points) {
        int value = Math.max(1, (int) Math.round(points));
        Map<String, Integer> granted = new LinkedHashMap<>();
        granted.put("STR", value);
        granted.put("RES", value);
        return granted;
    }
}
