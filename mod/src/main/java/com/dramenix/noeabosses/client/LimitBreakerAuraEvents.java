/*
 * On alternate end-of-tick client ticks, spawns a rotating shell of aura particles around each
 * player in the level whose stats show Limit Breaker active and for whom m_20145_ is false.
 * Nothing spawns with no level loaded or while m_91104_ returns true. The tick counter drives both
 * the throttle and the ring's rotation, and the colors come from LimitBreakerVisuals.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class LimitBreakerAuraEvents {
    /**
     * Counts END ticks only, because START ticks short-circuit before the increment. On overflow
     * it wraps, and the parity test still alternates.
     */
    private static int tick;

    private LimitBreakerAuraEvents() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Spawn on every second client tick only.
        if (event.phase != TickEvent.Phase.END || (++tick & 1) != 0) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.m_91104_()) {
            return;
        }
        for (AbstractClientPlayer player : level.m_6907_()) {
            // A missing capability yields null, which is passed to isActive as is.
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (LimitBreakerVisuals.isActive(stats) && !player.m_20145_()) {
                spawnFireShell(level, player);
            }
        }
    }

    // Seven particles in a rotating ring: four inner flame, three outer divine.
    private static void spawnFireShell(ClientLevel level, AbstractClientPlayer player) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        float[] inner = LimitBreakerVisuals.innerAura();
        float[] outer = LimitBreakerVisuals.outerAura();
        ParticleOptions flame = MainParticles.AURA.get();
        ParticleOptions divine = MainParticles.DIVINE.get();
        // Spawns happen only on even counts, so the phase advances .38 rad per spawn, about one
        // full turn every 33 ticks.
        double phase = tick * 0.19;
        for (int index = 0; index < 7; index++) {
            boolean outerLayer = index >= 4;
            // Seven even slots of 2π/7 each, plus up to ±0.18 rad of random jitter per particle.
            double angle = phase + index * (Math.PI * 2.0 / 7.0) + random.nextDouble(-0.18, 0.18);
            double radius = outerLayer ? 0.72 : 0.5;
            // Height is random from 0.08 up to 1.08 times m_20206_.
            double height = random.nextDouble(0.08, player.m_20206_() * 1.08);
            float[] color = outerLayer ? outer : inner;
            // The color components go in the last three arguments.
            level.m_7106_(outerLayer ? divine : flame, player.m_20185_() + Math.cos(angle) * radius,
                    player.m_20186_() + height, player.m_20189_() + Math.sin(angle) * radius, color[0], color[1],
                    color[2]);
        }
    }
}
