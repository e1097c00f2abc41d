/*
 * Spawns a rotating ring of aura particles around each visible player who has a god-ki ledger
 * entry, every second client tick. The entry's particle pattern and a variant from 0 to 6, derived
 * from the visual identity's hash, set the particle count, spin direction, speed, orbit radius and
 * height. Players showing enhance-mix, demon-god or limit-breaker visuals are skipped. The static
 * tick counter both gates the ticks and drives the orbit phase.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.GodKiVariantLedger;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class AllRaceGodKiAuraEvents {

   private static int tick;

   @SubscribeEvent
   public static void onClientTick(TickEvent.ClientTickEvent event) {
      if (event.phase != TickEvent.Phase.END) return;
      // Only ticks where the incremented counter is even continue, so the aura updates at half the
      // client tick rate.
      if ((++tick & 1) != 0) return;
      Minecraft minecraft = Minecraft.m_91087_();
      ClientLevel level = minecraft.f_91073_;
      if (level == null || minecraft.m_91104_()) return;

      for (AbstractClientPlayer player : level.m_6907_()) {
         if (player.m_20145_()) continue;
         StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
         GodKiVariantLedger.Entry entry = AllRaceGodKiVisuals.entry(player, stats);
         if (entry == null) continue;
         // Players already showing one of the other special visuals get no signature aura.
         if (EnhanceMixVisuals.isActive(stats) || DemonGodVisuals.tier(stats) > 0 || LimitBreakerVisuals.isActive(stats)) continue;
         spawnSignature(level, player, stats, entry);
      }
   }

   private static void spawnSignature(ClientLevel level, AbstractClientPlayer player, StatsData stats, GodKiVariantLedger.Entry entry) {
      String pattern = entry.visuals().particlePattern();
      // floorMod keeps the variant within 0..6 even when the hash is negative.
      int variant = Math.floorMod(entry.visualIdentity().hashCode(), 7);
      // Giant patterns always use 10 particles. Others use 6 to 8: a variant of 3 gives 6, and a
      // variant of 5 gives 8.
      int count = pattern.contains("giant") ? 10 : 6 + (variant % 3);
      double direction = (variant & 1) == 0 ? 1D : -1D;
      // The phase grows with the shared tick, at 0.11 plus 0.008 per variant, and odd variants
      // turn the other way. Variant 3 gives -0.134 × tick.
      double phase = tick * (0.11D + variant * 0.008D) * direction;
      float[] inner = AllRaceGodKiVisuals.innerAura(player, stats);
      float[] outer = AllRaceGodKiVisuals.outerAura(player, stats);
      float[] crown = AllRaceGodKiVisuals.crownAura(player, stats);
      ParticleOptions flame = (ParticleOptions) MainParticles.AURA.get();
      ParticleOptions divine = (ParticleOptions) MainParticles.DIVINE.get();

      for (int index = 0; index < count; index++) {
         double step = Math.PI * 2D * index / count;
         double angle = phase + step;
         double radius = 0.46D + variant * 0.025D;
         // By default, particle i sits at (i+1)/(count+1) of the player's height, so 6 particles
         // are spread evenly from a seventh to six sevenths of the height.
         double height = 0.08D + player.m_20206_() * ((index + 1D) / (count + 1D));

         // Each pattern family shapes the orbit radius and height differently.
         if (pattern.startsWith("frost_")) {
            radius = 0.62D + 0.08D * Math.sin(phase * 1.7D + index);
            height = player.m_20206_() * (0.38D + 0.12D * (index & 1));
         } else if (pattern.startsWith("majin_")) {
            radius = 0.34D + 0.18D * Math.sin(phase + step * 2D);
            height = player.m_20206_() * (0.28D + 0.55D * ((index & 3) / 3D));
         } else if (pattern.startsWith("bio_")) {
            radius = 0.42D + 0.16D * Math.sin(phase * 2D);
            height = player.m_20206_() * (0.22D + 0.64D * (((index + variant) % count) / (double) count));
         } else if (pattern.startsWith("namekian_")) {
            // The base angle already includes phase, so even particles spin at twice the phase
            // rate and odd ones at -0.4 times it, moving against the ring.
            angle += (index % 2 == 0) ? phase : -phase * 1.4D;
            radius = 0.48D + (index % 2) * 0.13D;
         } else if (pattern.startsWith("human_")) {
            radius = index % 2 == 0 ? 0.34D : 0.68D;
            height = player.m_20206_() * (0.22D + 0.66D * (((index + variant) % count) / (double) count));
         } else if (pattern.startsWith("glind_")) {
            radius = 0.58D;
            height = player.m_20206_() * (0.18D + 0.70D * (0.5D + 0.5D * Math.sin(step * 2D)));
         } else if (pattern.contains("giant")) {
            radius = 0.82D + variant * 0.04D;
         }

         // The last two particles are crown particles, placed at 1.04 × the player's height. With
         // 7 particles, 5 and 6 are crown, 3 and 4 are outer and 0 to 2 are inner.
         boolean crownParticle = index == count - 1 || index == count - 2;
         boolean outerParticle = !crownParticle && index >= count / 2;
         float[] color = crownParticle ? crown : outerParticle ? outer : inner;
         // Crown and outer particles use the divine particle and inner ones use the aura flame.
         // The three colour floats fill the last three arguments.
         level.m_7106_(crownParticle || outerParticle ? divine : flame,
               player.m_20185_() + Math.cos(angle) * radius,
               player.m_20186_() + (crownParticle ? player.m_20206_() * 1.04D : height),
               player.m_20189_() + Math.sin(angle) * radius,
               color[0], color[1], color[2]);
      }
   }

   private AllRaceGodKiAuraEvents() {
   }
}
