/*
 * Charges a demon player's evil eye from damage the player takes, up to a cap of 1000. The handler
 * runs at the lowest priority and checks the event, the race, that the eye is installed, and that
 * the attacker is a legal living foe. `powerGain` scales the damage by the health fraction and by
 * the square root of the attacker-to-victim battle power ratio. After saving, it announces a full
 * eye, syncs the client in steps of 25, and starts the overload once form 3 reaches the cap.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class EvilEyePowerService {
    /**
     * A client sync happens only when power crosses into a new block of 25: 24 to 26 syncs, but 26
     * to 40 does not.
     */
    private static final int SYNC_BUCKET = 25;

    /**
     * The lowest priority lets earlier handlers change or cancel the damage first; the cancel
     * check below then skips cancelled hits.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterDamage(LivingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0f
                || !(event.getEntity() instanceof ServerPlayer demon) || !demon.m_6084_() || demon.m_5833_()) return;
        StatsData ownStats = StatsProvider.get(StatsCapability.INSTANCE, demon).orElse(null);
        if (ownStats == null || !"demon".equalsIgnoreCase(ownStats.getCharacter().getRace())) return;

        V090Data data = V090Data.getOrMigrate(demon);
        // A full eye stops charging, so the code below only runs while power is under 1000.
        if (!data.demonEvilEye || data.demonEvilEyePower >= 1000) return;

        // Only damage from a living, legal attacker charges the eye.
        Entity sourceEntity = event.getSource().m_7639_();
        if (!(sourceEntity instanceof LivingEntity attacker) || attacker == demon
                || !legalDamageSource(demon, attacker)) return;

        int oldPower = data.demonEvilEyePower;
        int gain = powerGain(
                event.getAmount(), demon.m_21233_(), battlePower(attacker),
                Math.max(1.0D, ownStats.getBattlePowerExact()));
        // `powerGain` returns 0 only for invalid or non-positive damage or health; any other hit
        // gives at least 1.
        if (gain <= 0) return;
        data.demonEvilEyePower = Math.min(1000, oldPower + gain);
        V090Data.save(demon, data);

        // The check at the top keeps the old power below 1000, so this fires only on the hit that
        // fills the eye.
        if (data.demonEvilEyePower == 1000) announceReady(demon, data);
        if (oldPower / SYNC_BUCKET != data.demonEvilEyePower / SYNC_BUCKET
                || data.demonEvilEyePower == 1000) {
            V090Network.sync(demon, data);
        }
        if (data.demonEvilEyeForm == 3
                && data.demonEvilEyePower == 1000) {
            EvilEyeTransformService.beginOverload(demon);
        }
    }

    /**
     * A full health bar of damage from an equal foe gives a quarter of the eye;
     * a foe sixteen times stronger gives all of it.
     */
    static int powerGain(float damage, float maximumHealth, double sourceBattlePower,
                         double victimBattlePower) {
        // Non-finite or non-positive damage or health gives no charge.
        if (!Float.isFinite(damage) || !Float.isFinite(maximumHealth)
                || damage <= 0.0f || maximumHealth <= 0.0f) return 0;
        // Both powers are floored at 0.0001 to avoid division by zero. The square root is clamped
        // to 0.25 to 8, which means ratios below 1/16 or above 64 stop mattering. For example, 10
        // damage on 20 health from a foe four times stronger gives 0.5 * 250 * 2 = 250.
        double ratio = Math.max(0.0001D, sourceBattlePower) / Math.max(0.0001D, victimBattlePower);
        double foeMultiplier = Math.max(0.25D, Math.min(8.0D, Math.sqrt(ratio)));
        double healthBars = (double) damage / maximumHealth;
        int gain = (int) Math.ceil(healthBars * 250.0D
                * foeMultiplier);
        // Even a very small hit adds 1.
        return Math.max(1, gain);
    }

    private static boolean legalDamageSource(ServerPlayer demon, LivingEntity attacker) {
        // The active sparring opponent always counts.
        if (SparringMatchService.activeOpponent(demon) == attacker) return true;

        // Otherwise the general hostile-combat rules decide.
        return V090CombatRules.legalHostile(demon, attacker);
    }

    /** The attacker's strength, preferring a matched battle power stored on the entity. */
    private static double battlePower(LivingEntity attacker) {
        // A stored matched battle power takes priority and is floored at 1.
        if (attacker.getPersistentData().m_128441_("NoeaMatchedBattlePower")) {
            return Math.max(1.0D, attacker.getPersistentData().m_128459_("NoeaMatchedBattlePower"));
        }
        if (attacker instanceof ServerPlayer otherPlayer) {
            // A player attacker without stats counts as 1.
            return StatsProvider.get(StatsCapability.INSTANCE, otherPlayer)
                    .map(StatsData::getBattlePowerExact).orElse(1.0D);
        }
        if (attacker instanceof IBattlePower withExactPower) {
            return Math.max(1.0D, withExactPower.getBattlePower());
        }
        // With no other source of battle power, the attacker's maximum health stands in for it.
        return Math.max(1.0D, attacker.m_21233_());
    }

    private static void announceReady(ServerPlayer player, V090Data data) {
        String key = data.demonEvilEyeForm == 3
                ? "message.noeabosses.evil_eye.overload_ready"
                : "message.noeabosses.evil_eye.transform_ready";
        player.m_213846_(Component.m_237110_(key, data.demonEvilEyePower, 1000)
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        ServerLevel level = player.m_284548_();
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11739_,
                SoundSource.PLAYERS, 1.0F, Math.max(0.45F, 0.95F - data.demonEvilEyeForm * 0.12F));
        level.m_8767_(ParticleTypes.f_123799_,
                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                40 + data.demonEvilEyeForm * 24, 0.7D, 1.1D, 0.7D, 0.025D);
    }

    private EvilEyePowerService() { }
}
