/*
 * Every second client tick, spawns UI ki mote particles around each player in the client level
 * whose stack form group is ultrainstinct with id sign or mastered. A player is skipped when
 * within the first player check, when no local player exists, or when farther than the 48-based
 * limit from the local player. activeUltraInstinct maps stats to sign, mastered or null.
 * spawnReverseRain puts motes on a jittered ring with a small tangential drift and upward speed.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.AbsorbedForms;
import com.dramenix.noeabosses.CloseRangeCombatParticles;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Spawns rising ki motes around nearby players in an Ultra Instinct stack form. */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class UltraInstinctRainEvents {
    static final int SAMPLE_INTERVAL_TICKS = 2;
    static final int SIGN_MOTES = 2;
    static final int MASTERED_MOTES = 3;
    static final double MIN_UPWARD_SPEED = 0.018;
    static final double MAX_UPWARD_SPEED = 0.035;

    private static int tick;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || ++tick % SAMPLE_INTERVAL_TICKS != 0) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.m_91104_()) return;

        for (AbstractClientPlayer player : level.m_6907_()) {
            if (player.m_20145_() || minecraft.f_91074_ == null
                    || player.m_20280_(minecraft.f_91074_) > 48.0 * 48.0) continue;
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            String ui = activeUltraInstinct(stats);
            if (ui == null) continue;
            // Mastered spawns 3 motes per pass and sign spawns 2, so mastered is about 1.5 times
            // as dense.
            spawnReverseRain(level, player, "mastered".equals(ui)
                    ? MASTERED_MOTES : SIGN_MOTES);
        }
    }

    /**
     * Returns null when stats are missing, the stack group is not ultrainstinct, or the id is
     * neither sign nor mastered. Both checks ignore case, and the result is lower case.
     */
    static String activeUltraInstinct(StatsData stats) {
        if (stats == null
                || !"ultrainstinct".equalsIgnoreCase(AbsorbedForms.stackGroup(stats))) return null;
        String id = AbsorbedForms.stackId(stats);
        if ("sign".equalsIgnoreCase(id)) return "sign";
        return "mastered".equalsIgnoreCase(id) ? "mastered" : null;
    }

    private static void spawnReverseRain(ClientLevel level, AbstractClientPlayer player, int motes) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Example: a width of 0.6 gives 0.744, which is raised to 0.82; a width of 1.0 gives 1.24.
        double radius = Math.max(0.82, player.m_20205_() * 1.24);
        double height = Math.max(1.0, player.m_20206_());
        for (int index = 0; index < motes; ++index) {
            double heading = random.nextDouble(Math.PI * 2.0);
            // Motes fall between 74% and 116% of the radius, so some land just outside it.
            double distance = radius * (0.74 + random.nextDouble() * 0.42);
            double x = player.m_20185_() + Math.cos(heading) * distance;
            // Spawn height runs from 0.08 below the base up to 1.18 times the height, which is at
            // least 1.
            double y = player.m_20186_() - 0.08 + random.nextDouble(height * 1.18);
            double z = player.m_20189_() + Math.sin(heading) * distance;
            double rise = random.nextDouble(MIN_UPWARD_SPEED, MAX_UPWARD_SPEED);
            level.m_7106_(CloseRangeCombatParticles.UI_KI_MOTE.get(), x, y, z,
                    -Math.sin(heading) * 0.012, rise, Math.cos(heading) * 0.012);
        }
    }

    private UltraInstinctRainEvents() {}
}
