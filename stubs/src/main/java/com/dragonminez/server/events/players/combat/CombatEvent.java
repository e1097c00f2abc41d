// Stand-in for the host mod's combat events: a hit by a living attacker passes DragonMineZ's DamageModifyEvent and, as it lands, is announced as a DamageDealtEvent; a hurt player's raw damage is noted for the damage step, which in this host has no vanilla armour reduction to replace and so only drops the note
package com.dragonminez.server.events.players.combat;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class CombatEvent {
    private static final String RAW_DAMAGE = "dmz_raw_damage";
    private static final String DEFENSE_PENETRATION = "dmz_defense_pen";

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        player.getPersistentData().m_128347_(RAW_DAMAGE, event.getAmount());
        player.getPersistentData().m_128347_(DEFENSE_PENETRATION, 0.0D);
    }

    @SubscribeEvent
    public static void overrideVanillaArmorReduction(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        player.getPersistentData().m_128473_(RAW_DAMAGE);
        player.getPersistentData().m_128473_(DEFENSE_PENETRATION);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void modifyDamage(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker) || attacker == event.getEntity()) return;
        DMZEvent.DamageModifyEvent modify = new DMZEvent.DamageModifyEvent(attacker, event.getEntity(), event.getAmount());
        if (MinecraftForge.EVENT_BUS.post(modify)) event.setCanceled(true);
        else event.setAmount((float) modify.getAmount());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void announceDamage(LivingDamageEvent event) {
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker) || attacker == event.getEntity() || event.getAmount() <= 0.0F) return;
        boolean blocked = StatsProvider.get(StatsCapability.INSTANCE, event.getEntity()).map(stats -> stats.getStatus().isBlocking()).orElse(false);
        MinecraftForge.EVENT_BUS.post(new DMZEvent.DamageDealtEvent(attacker, event.getEntity(), event.getAmount(), blocked, false));
    }
}
