// Stand-in for the host mod's ki sense scan: while ki sense is on, once a second, each living thing nearby stronger than the player is told on the action bar
package com.dragonminez.client.systems.kisense;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class KiSenseScan {
    private static final double RANGE = 64.0D;
    private static final Set<Integer> ALERTED = new HashSet<>();
    private static int ticks;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (event.phase != TickEvent.Phase.END || player == null || minecraft.f_91073_ == null || ++ticks % 20 != 0) return;
        if (KiSenseState.get() == KiSenseState.Mode.NONE) {
            ALERTED.clear();
            return;
        }
        for (LivingEntity target : minecraft.f_91073_.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(RANGE), target -> target != player && target.m_6084_())) {
            if (shouldAlert(player, target, power(target)) && ALERTED.add(target.m_19879_())) {
                minecraft.f_91065_.m_93063_(Component.m_237110_("dmz.kisense.alert", target.m_5446_()), false);
            }
        }
    }

    private static float power(LivingEntity entity) {
        StatsData stats = entity instanceof Player ? StatsProvider.get(StatsCapability.INSTANCE, entity).orElse(null) : null;
        return stats != null ? (float) stats.getBattlePowerExact() : entity.m_21233_();
    }

    private static boolean shouldAlert(Player localPlayer, LivingEntity target, float power) {
        return power > power(localPlayer);
    }
}
