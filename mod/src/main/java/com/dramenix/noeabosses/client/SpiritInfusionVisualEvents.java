/*
 * Spawns spirit infusion particles around nearby players on the client. On every second counted
 * tick it checks each player in the level, skips those with no form or too far from the local
 * player, and spawns two counter-rotating rings of particles. Colors depend on the form, and fewer
 * particles are spawned while absorbing.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.common.init.MainParticles;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class SpiritInfusionVisualEvents {
    /**
     * A shared counter that advances only on ticks with a level where m_91104_ is false. It gates
     * spawning to every second count and drives the rings' rotation angle.
     */
    private static int tick;

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.m_91104_()) return;
        tick++;
        if (tick % 2 != 0) return;
        for (Player player : level.m_6907_()) {
            int form = SpiritInfusionClient.form(player);
            if (form <= 0) continue;
            // Players are skipped when there is no local player, or when m_20280_ to them exceeds
            // 96 * 96 = 9216.
            if (minecraft.f_91074_ == null
                    || minecraft.f_91074_.m_20280_(player) > 96.0D * 96.0D) {
                continue;
            }
            spawn(level, player, form, SpiritInfusionClient.absorbing(player));
        }
    }

    private static void spawn(ClientLevel level, Player player, int form, boolean absorbing) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        float[][] colors = colors(form);
        // Absorbing spawns 7 particles instead of 12, giving a sparser ring.
        int count = absorbing ? 7 : 12;
        double height = Math.max(1.0D, player.m_20206_());
        for (int i = 0; i < count; i++) {
            // Even and odd indices alternate between the form's two colors, radii and spin
            // directions. Even particles turn by +0.19 per tick and odd ones by −0.23, so the two
            // sets circle in opposite directions.
            float[] color = colors[i & 1];
            double angle = tick * (i % 2 == 0 ? 0.19D : -0.23D)
                    + (i * Math.PI * 2.0D / count);
            double radius = 0.47D + (i & 1) * 0.16D;
            // Height is at least 1, so short hitboxes still get a band of particles. Each particle
            // lands at a random point from 0.12 above the feet to 98% of that height higher.
            double y = player.m_20186_() + 0.12D + random.nextDouble() * height * 0.98D;
            // Every third particle, counted by index, is DIVINE and the rest are AURA.
            ParticleOptions particle = i % 3 == 0
                    ? MainParticles.DIVINE.get() : MainParticles.AURA.get();
            // The chosen color's three components go in the last three arguments.
            level.m_7106_(particle,
                    player.m_20185_() + Math.cos(angle) * radius,
                    y,
                    player.m_20189_() + Math.sin(angle) * radius,
                    color[0], color[1], color[2]);
        }
    }

    private static float[][] colors(int form) {
        // Forms 2 and 3 have their own color pairs. Form 1, and anything else, uses the default
        // pair.
        return switch (form) {
            case 2 -> new float[][]{{0.14f, 0.55f, 1.0f}, {1.0f, 0.84f, 0.15f}};
            case 3 -> new float[][]{{0.10f, 0.84f, 1.0f}, {0.05f, 0.16f, 0.72f}};
            default -> new float[][]{{0.25f, 0.72f, 1.0f}, {0.78f, 0.96f, 1.0f}};
        };
    }

    private SpiritInfusionVisualEvents() {
    }
}
