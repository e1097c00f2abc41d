/*
 * Every second end-of-tick on the client, spawns a turning ring of coloured aura particles around
 * each player in the loaded level whose demon-god tier is nonzero and for whom m_20145_ is false.
 * One static counter both throttles the work and sets the ring's angle. The particle colours come
 * from the tier's palette in DemonGodVisuals.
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
public final class DemonGodAuraEvents {
    /**
     * Advanced only in the END phase, because the phase test short-circuits before the increment;
     * spawning runs on its even values.
     */
    private static int tick;

    private DemonGodAuraEvents() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || (++tick & 1) != 0) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        ClientLevel level = client.f_91073_;
        if (level == null || client.m_91104_()) {
            return;
        }
        for (AbstractClientPlayer player : level.m_6907_()) {
            // stats may be null here and is passed on as is, both to tier and to the palette
            // lookups.
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            int tier = DemonGodVisuals.tier(stats);
            if (tier != 0 && !player.m_20145_()) {
                spawnShell(level, player, stats, tier);
            }
        }
    }

    private static void spawnShell(ClientLevel level, AbstractClientPlayer player, StatsData stats, int tier) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        float[] interior = DemonGodVisuals.innerAura(stats);
        float[] exterior = DemonGodVisuals.outerAura(stats);
        float[] crown = DemonGodVisuals.crownAura(stats);
        ParticleOptions flame = MainParticles.AURA.get();
        ParticleOptions divine = MainParticles.DIVINE.get();
        // Tier 1 gives 7 points and tier 3 gives 11, spaced evenly around the player.
        int points = 5 + tier * 2;
        double orbit = tick * (0.15 + tier * 0.025);
        for (int point = 0; point < points; point++) {
            // With 11 points in tier 3, points 9 and 10 form the crown, 5 to 8 the outer ring
            // (from points / 2 = 5) and 0 to 4 the inner ring.
            boolean uppermost = tier == 3 && point >= points - 2;
            boolean lower = !uppermost && point >= points / 2;
            // Each point is jittered by up to 0.16 radians, and at tier 1 orbit advances 0.175
            // radians per counted tick.
            double angle = orbit + point * (Math.PI * 2 / points) + random.nextDouble(-0.16, 0.16);
            double distance = uppermost ? 0.38 : lower ? 0.68 : 0.46;
            double y = uppermost
                    ? player.m_20206_() * random.nextDouble(0.82, 1.18)
                    : random.nextDouble(0.06, player.m_20206_() * 1.08);
            float[] rgb = uppermost ? crown : lower ? exterior : interior;
            // Outer and crown points use the divine particle and inner points the flame; the
            // colour goes in the last three arguments.
            level.m_7106_(lower || uppermost ? divine : flame, player.m_20185_() + Math.cos(angle) * distance, player.m_20186_() + y,
                    player.m_20189_() + Math.sin(angle) * distance, rgb[0], rgb[1], rgb[2]);
        }
    }
}
