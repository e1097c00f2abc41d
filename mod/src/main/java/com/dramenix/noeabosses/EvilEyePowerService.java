/*
 * Converts damage taken by a Glind-race player with active Noea state into Evil Eye power, capped
 * at 1000. It listens at the lowest priority, so it sees the final damage amount and skips events
 * another handler cancelled. A gain needs a living attacker other than the player that is either
 * the active sparring opponent or a legal hostile. powerGain weighs the damage as a share of
 * maximum health against the ratio of attacker to victim battle power. Reaching 1000 announces
 * readiness, and in form 3 it also starts an overload.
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
     * A sync is sent only when power crosses into a new block of 25: going from 24 to 26 syncs,
     * but going from 26 to 49 does not.
     */
    private static final int SYNC_BUCKET = 25;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterDamage(LivingDamageEvent event) {
        if(event.isCanceled()||event.getAmount()<=0)return;
        if(!(event.getEntity() instanceof ServerPlayer demon)||!demon.m_6084_()||demon.m_5833_())return;
        if(!V090Data.writable(demon)||!EyeCoexistence.writableSelection(demon))return;
        StatsData stats=StatsProvider.get(StatsCapability.INSTANCE,demon).orElse(null); if(stats==null||!GlindRace.includes(stats.getCharacter().getRaceName()))return;
        // Power already at the cap stops here, so no further saves or announcements happen at
        // 1000.
        V090Data data=V090Data.getOrMigrate(demon); if(!EyeCoexistence.noeaActive(demon,data)||data.demonEvilEyePower>=1000)return;
        Entity sourceEntity=event.getSource().m_7639_(); if(!(sourceEntity instanceof LivingEntity source)||source==demon||!legalDamageSource(demon,source))return;

        int oldPower=data.demonEvilEyePower;
        // Victim battle power is floored at 1 before the ratio is taken.
        int gain=powerGain(event.getAmount(),demon.m_21233_(),battlePower(source),Math.max(1.0,stats.getBattlePowerExact()));
        if(gain<=0)return; data.demonEvilEyePower=Math.min(1000,oldPower+gain); V090Data.save(demon,data);
        if(data.demonEvilEyePower==1000)announceReady(demon,data);
        // Reaching 1000 always syncs, even when the cap falls inside the same block of 25.
        if(oldPower/SYNC_BUCKET!=data.demonEvilEyePower/SYNC_BUCKET||data.demonEvilEyePower==1000)V090Network.sync(demon,data);
        if(data.demonEvilEyeForm==3&&data.demonEvilEyePower==1000)EvilEyeTransformService.beginOverload(demon);
    }

    /** Power gained from a hit: 250 per full health bar of damage, scaled by the square root of the battle-power ratio clamped to [0.25, 8]. */
    static int powerGain(float damage, float maximumHealth, double sourceBattlePower, double victimBattlePower){
        // Non-finite or non-positive damage or health returns 0, and the caller then makes no
        // change.
        if(!Float.isFinite(damage)||!Float.isFinite(maximumHealth)||damage<=0||maximumHealth<=0)return 0;
        double ratio=Math.max(.0001,sourceBattlePower)/Math.max(.0001,victimBattlePower);
        double foeMultiplier=Math.max(.25,Math.min(8.0,Math.sqrt(ratio)));
        // Example: 10 damage against 20 maximum health is 0.5 bars; with an attacker at 4x the
        // victim's battle power, sqrt gives 2, so ceil(0.5*250*2) = 250. Any valid hit gains at
        // least 1.
        double healthBars=(double)damage/maximumHealth; return Math.max(1,(int)Math.ceil(healthBars*250.0*foeMultiplier));
    }

    private static boolean legalDamageSource(ServerPlayer demon,LivingEntity source){
        // The current sparring opponent counts even when the general combat rules would not call
        // it hostile.
        if(SparringMatchService.activeOpponent(demon)==source)return true;
        return V090CombatRules.legalHostile(demon,source);
    }

    private static double battlePower(LivingEntity source){
        // A stored NoeaMatchedBattlePower overrides everything else. Players use their exact
        // battle power, or 1.0 when they have no stats. Other entities use IBattlePower or else
        // their maximum health, floored at 1.
        if(source.getPersistentData().m_128441_("NoeaMatchedBattlePower"))return Math.max(1,source.getPersistentData().m_128459_("NoeaMatchedBattlePower"));
        if(source instanceof ServerPlayer player)return StatsProvider.get(StatsCapability.INSTANCE,player).map(playerStats->playerStats.getBattlePowerExact()).orElse(1.0);
        if(source instanceof IBattlePower powered)return Math.max(1.0,powered.getBattlePower());
        return Math.max(1.0,source.m_21233_());
    }

    private static void announceReady(ServerPlayer player,V090Data data){
        player.m_213846_(Component.m_237110_(data.demonEvilEyeForm==3?"message.noeabosses.evil_eye.overload_ready":"message.noeabosses.evil_eye.transform_ready",data.demonEvilEyePower,1000).m_130944_(ChatFormatting.LIGHT_PURPLE,ChatFormatting.BOLD));
        // Pitch drops by 0.12 per form from 0.95, with a floor of 0.45: form 3 gives 0.59. The
        // particle count grows by 24 per form from 40.
        ServerLevel level=player.m_284548_(); level.m_5594_(null,player.m_20183_(),SoundEvents.f_11739_,SoundSource.PLAYERS,1f,Math.max(.45f,.95f-data.demonEvilEyeForm*.12f));
        level.m_8767_(ParticleTypes.f_123799_,player.m_20185_(),player.m_20186_()+1,player.m_20189_(),40+data.demonEvilEyeForm*24,.7,1.1,.7,.025);
    }
    private EvilEyePowerService() {}
}
