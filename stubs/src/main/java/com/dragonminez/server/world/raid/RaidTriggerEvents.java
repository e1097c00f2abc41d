// Stand-in for the host mod's raid triggers: killing a mob marked for a raid gives the killer the raid omen (one at a time), and the omen starts that raid where it expires; removing the omen forgets the raid
package com.dragonminez.server.world.raid;

import com.dragonminez.common.init.MainEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class RaidTriggerEvents {
    private static final String PENDING = "dmz_pending_raid";
    private static final String MARK = "dmz_raid_mark";
    private static final int OMEN_TICKS = 1200;

    @SubscribeEvent
    public static void onMarkedMobKilled(LivingDeathEvent event) {
        String type = event.getEntity().getPersistentData().m_128461_(MARK);
        if (type.isEmpty() || !(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        if (player.m_21023_(MainEffects.RAID_WRATH.get()) || RaidTypes.get(type) == null) return;
        player.getPersistentData().m_128359_(PENDING, type);
        player.m_7292_(new MobEffectInstance(MainEffects.RAID_WRATH.get(), OMEN_TICKS, 0, false, true, true));
    }

    @SubscribeEvent
    public static void onOmenExpired(MobEffectEvent.Expired event) {
        if (event.getEffectInstance() == null || event.getEffectInstance().m_19544_() != MainEffects.RAID_WRATH.get()
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        String type = player.getPersistentData().m_128461_(PENDING);
        player.getPersistentData().m_128473_(PENDING);
        if (!type.isEmpty()) RaidManager.startRaid(player.m_284548_(), player.m_20183_(), player, type);
    }

    @SubscribeEvent
    public static void onOmenRemoved(MobEffectEvent.Remove event) {
        if (event.getEffect() == MainEffects.RAID_WRATH.get() && event.getEntity() instanceof ServerPlayer player)
            player.getPersistentData().m_128473_(PENDING);
    }
}
