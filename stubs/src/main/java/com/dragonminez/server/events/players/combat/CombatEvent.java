// Stand-in for the host mod's combat events: a hurt player's raw damage is noted for the damage step, which in this host has no vanilla armour reduction to replace and so only drops the note
package com.dragonminez.server.events.players.combat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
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
}
