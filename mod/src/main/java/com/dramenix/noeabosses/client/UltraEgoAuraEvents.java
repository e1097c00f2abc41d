/*
 * On every second client tick end, spawns a ring of aura particles around the local player while
 * the player's active stack form group is ultraego. The ring grows with a mix of the damage value
 * and UltraCombatEvents rage. One counter both halves the spawn rate and turns the ring. Any
 * throwable is swallowed and resets the counter, so a failure only skips that pass.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.UltraCombatEvents;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class UltraEgoAuraEvents {
    private static int tick;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The counter is incremented first, so only even counts get past this check.
        if (event.phase != TickEvent.Phase.END || (++tick & 1) != 0) return;
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            LocalPlayer player = minecraft.f_91074_;
            ClientLevel level = minecraft.f_91073_;
            if (player == null || level == null || minecraft.m_91104_()) return;

            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats == null || !"ultraego"
                    .equalsIgnoreCase(stats.getCharacter().getActiveStackFormGroup())) return;

            // One minus the ratio of the two player values; the divisor is floored at 1 so a zero
            // never divides.
            float damage = 1.0F - player.m_21223_()
                    / Math.max(1.0F, player.m_21233_());
            float rage = UltraCombatEvents.getRage(player);

            // Example: damage 0.5 and rage 0.2 give 0.325 + 0.17 = 0.495, so radius is about 1.37
            // and count is 4 + 3 = 7. At the cap of 1 the radius is 2.2 with 12 particles. Below
            // 0.08 nothing spawns.
            float intensity = Math.min(1.0F, damage * 0.65F + rage * 0.85F);
            if (intensity < 0.08F) return;

            ParticleOptions aura = MainParticles.AURA.get();
            ThreadLocalRandom random = ThreadLocalRandom.current();
            double radius = 0.55 + intensity * 1.65;
            double height = player.m_20206_() * (0.75 + intensity * 0.85);
            int count = 4 + (int) (intensity * 8.0F);
            // Turns the whole ring by 0.31 radians per counter step, so successive rings do not
            // line up.
            double angleOffset = tick * 0.31;

            for (int index = 0; index < count; ++index) {
                double angle = angleOffset
                        + Math.PI * 2.0 * index / count;
                // Each particle sits at 72% to 100% of the radius, which keeps the ring from
                // looking like a hard edge.
                double ring = radius * (0.72 + random.nextDouble() * 0.28);
                double x = player.m_20185_() + Math.cos(angle) * ring;
                double y = player.m_20186_() + random.nextDouble() * height;
                double z = player.m_20189_() + Math.sin(angle) * ring;
                level.m_7106_(aura, x, y, z, 0.42, 0.02, 0.3);
            }
        } catch (Throwable ignored) {
            // Resetting the counter also restarts the ring rotation.
            tick = 0;
        }
    }

    private UltraEgoAuraEvents() {}
}
