/*
 * Applies a demon passive after damage is dealt: a player whose race is demon, hitting a legal
 * hostile target directly and leaving it at or below a health ratio, pays an Energy cost to regain
 * capped health and Energy. Checks run in order from cheapest to the cooldown and energy gate, and
 * any failure exits with no change. On success it deducts energy, heals, restores energy, sets a
 * cooldown in V090Data, saves it and syncs both resource and custom data to that player.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Demon passive: a direct hit leaving a hostile target at low health spends Energy to leech capped health and Energy, then starts a cooldown. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class DemonPassiveService {
    /**
     * LOWEST priority runs after other handlers have had the chance to cancel or change the
     * amount.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterDamage(LivingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F || !(event.getSource().m_7639_() instanceof ServerPlayer demon)) return;
        // Both source accessors must return the same player, so hits where they differ do not
        // trigger.
        if (event.getSource().m_7640_() != demon) return;
        LivingEntity target = event.getEntity(); StatsData statsOpt = StatsProvider.get(StatsCapability.INSTANCE, demon).orElse(null);
        if (statsOpt == null || !"demon".equalsIgnoreCase(statsOpt.getCharacter().getRace())
                || !V090CombatRules.legalHostile(demon, target)) return;
        float after = Math.max(0.0F, target.m_21223_() - event.getAmount());
        // Example: m_21223_ 40, damage 30, m_21233_ 100 gives after 10 and ratio 0.1; it proceeds
        // only if 0.1 is at most the configured ratio. Math.max keeps the divisor at least 1.
        if (after / Math.max(1.0F, target.m_21233_()) > V090Config.DEMON_TRIGGER_HEALTH_RATIO.get()) return;
        V090Data data = V090Data.getOrMigrate(demon); long now = demon.f_8924_.m_129783_().m_46467_();
        // Still within the stored cooldown end means no effect.
        if (now < data.demonPassiveCooldownEnd) return;
        float energy = statsOpt.getMaxEnergy() * V090Config.DEMON_ENERGY_COST_RATIO.get().floatValue();
        // Energy cost is max energy times the cost ratio; too little current energy cancels the
        // whole effect.
        if (statsOpt.getResources().getCurrentEnergy() < energy) return;
        float heal = event.getAmount() * V090Config.DEMON_LEECH_RATIO.get().floatValue();
        float restoredHealth = Math.min(heal, statsOpt.getMaxHealth() * V090Config.DEMON_LEECH_CAP_RATIO.get().floatValue());
        // Example: damage 30, leech 0.5 gives heal 15; with cap 0.05, max health 200 caps health
        // at 10 while max energy 1000 allows all 15 energy.
        float restoredEnergy = Math.min(heal, statsOpt.getMaxEnergy() * V090Config.DEMON_LEECH_CAP_RATIO.get().floatValue());
        // The cost is removed before the restore, so the restored energy adds to the reduced
        // amount and is clamped to max energy.
        statsOpt.getResources().removeEnergy(energy);
        demon.m_21153_(Math.min(demon.m_21233_(), demon.m_21223_() + restoredHealth));
        statsOpt.getResources().setCurrentEnergy(Math.min(statsOpt.getMaxEnergy(), statsOpt.getResources().getCurrentEnergy() + restoredEnergy));
        data.demonPassiveCooldownEnd = now + V090Config.DEMON_PASSIVE_COOLDOWN_TICKS.get();
        // Data is saved before the two syncs so the client receives the new cooldown.
        V090Data.save(demon, data); NetworkHandler.sendToPlayer(new ResourceSyncS2C(demon), demon); V090Network.sync(demon, data);
    }
    private DemonPassiveService() {}
}
