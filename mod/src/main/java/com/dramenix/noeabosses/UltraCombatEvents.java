/*
 * Adds dodge and rage mechanics to combat for players whose DragonMinez stack form group is Ultra
 * Instinct or Ultra Ego. A hit on an Ultra Instinct player may be dodged at any of three damage
 * hooks. rollDodge decides once per victim-attacker pair and caches the answer for 140 ms, so
 * every hook for the same hit agrees and stamina is charged once. markDodged opens a 250 ms window
 * that also cancels knockback and later hurt events. Ultra Ego players build rage from damage
 * taken, which decays on ticks and, with missing health, scales the damage they deal.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class UltraCombatEvents {
   /**
    * Rage per player key, kept between 0 and 1. It grows in onHurt and is decayed or removed in
    * onPlayerTick.
    */
   private static final Map<String, Float> EGO_RAGE = new ConcurrentHashMap<>();
   /**
    * Cached dodge outcomes keyed as victimKey:attackerKey.
    */
   private static final Map<String, DodgeDecision> DODGE_DECISIONS = new ConcurrentHashMap<>();
   /**
    * Time in ms until which an entity counts as having just dodged.
    */
   private static final Map<String, Long> RECENT_DODGES = new ConcurrentHashMap<>();

   private UltraCombatEvents() {
   }

   /**
    * Runs first and even on canceled events, so a dodge zeroes the DMZ damage amount before later
    * handlers can scale it.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
   public static void onDmzDamage(DMZEvent.DamageModifyEvent event) {
      if (event.getVictim() instanceof Player victim && rollDodge(victim, event.getAttacker())) {
         event.setAmount(0.0D);
         markDodged(victim);
         clearHurtVisual(victim);
      }
   }

   @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
   public static void onAttack(LivingAttackEvent event) {
      if (event.getEntity() instanceof Player victim) {
         Entity attacker = sourceEntity(event.getSource());
         if (rollDodge(victim, attacker)) {
            markDodged(victim);
            clearHurtVisual(victim);
            // Canceling here stops the hit before hurt processing. A roll made again for the same
            // hit reuses the cached decision.
            event.setCanceled(true);
         }
      }
   }

   @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
   public static void onKnockback(LivingKnockBackEvent event) {
      // Knockback is dropped only inside the 250 ms window set by markDodged, and no new roll is
      // made here.
      if (wasRecentlyDodged(event.getEntity())) {
         event.setCanceled(true);
      }
   }

   @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
   public static void onHurt(LivingHurtEvent event) {
      LivingEntity victim = event.getEntity();
      if (victim instanceof Player p) {
         Entity src = sourceEntity(event.getSource());
         // The recent-dodge check comes first, so a hit already dodged at an earlier hook is
         // absorbed without rolling or paying stamina again. The amount is both zeroed and
         // canceled for handlers that still receive the event.
         if (wasRecentlyDodged(victim) || rollDodge(p, src)) {
            markDodged(victim);
            clearHurtVisual(victim);
            event.setAmount(0.0F);
            event.setCanceled(true);
            return;
         }

         StatsData vData = data(victim);
         if (isUltraEgo(vData)) {
            float maxHp = Math.max(1.0F, maxHealth(victim));
            // Gain scales with damage relative to max health and is capped at 0.18 per hit. For
            // example, 2 damage on 20 max health gives 0.025 + 0.1 * 0.85 = 0.11, while 10 damage
            // gives 0.45, which is then capped.
            float gain = Math.min(0.18F, 0.025F + event.getAmount() / maxHp * 0.85F);
            String key = key(victim);
            EGO_RAGE.put(key, Math.min(1.0F, EGO_RAGE.getOrDefault(key, 0.0F) + gain));
         }
      }

      // The attacker side runs for any victim, not only players, so Ultra Ego players also boost
      // damage against mobs.
      Entity direct = sourceEntity(event.getSource());
      if (direct instanceof Player) {
         StatsData data = data(direct);
         if (isUltraEgo(data)) {
            LivingEntity living = (LivingEntity)direct;
            float missingHpRatio = 1.0F - health(living) / Math.max(1.0F, maxHealth(living));
            float rage = EGO_RAGE.getOrDefault(key(direct), 0.0F);
            String stage = data.getCharacter().getActiveStackForm();
            // A null stage reads the mastered mastery entry. The tier is treated as a percent and
            // clamped to 0..1 below.
            double tier = data.getCharacter().getStackFormMasteries().getMastery("ultraego", stage == null ? "mastered" : stage);
            float tierRatio = (float)Math.max(0.0D, Math.min(1.0D, tier / 100.0D));
            float hpBonus = missingHpRatio * (0.65F + tierRatio * 0.85F);
            float rageBonus = rage * (0.25F + tierRatio * 0.35F);
            // Example: half health lost, tier 100 and full rage give 1 + 0.5 * 1.5 + 1 * 0.6 =
            // 2.35. The cap of 3.1 equals 1 + 1.5 + 0.6, the sum reached with full missing ratio,
            // full rage and tier 100.
            float multiplier = Math.min(3.1F, 1.0F + hpBonus + rageBonus);
            event.setAmount(event.getAmount() * multiplier);
         }
      }
   }

   @SubscribeEvent
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      // Only the END phase is handled, so each player is processed once per tick.
      if (event.phase == TickEvent.Phase.END && event.player != null) {
         // Hurt timers are cleared again on every tick inside the dodge window, not only at the
         // moment of the dodge.
         if (wasRecentlyDodged(event.player)) {
            clearHurtVisual(event.player);
         }

         StatsData data = data(event.player);
         // Rage is kept by the server side only, so client ticks leave it alone.
         boolean server = event.player instanceof ServerPlayer;
         // Leaving Ultra Ego drops stored rage at once.
         if (server && !isUltraEgo(data)) {
            EGO_RAGE.remove(key(event.player));
         } else if (server && event.player.f_19797_ % 20 == 0) {
            EGO_RAGE.computeIfPresent(key(event.player), (k, rage) ->
                  rage <= 0.006F ? null : rage - 0.006F);
         }

         // Cleanup runs only on ticks whose clock falls in the first 50 ms of each 1024 ms block,
         // roughly one tick in twenty.
         if ((System.currentTimeMillis() & 1023L) < 50L) {
            cleanup();
         }
      }
   }

   /**
    * Returns 0 for null or unknown entities; otherwise it returns the stored rage in 0..1.
    */
   public static float getRage(@Nullable Entity entity) {
      return EGO_RAGE.getOrDefault(key(entity), 0.0F);
   }

   /**
    * Returns whether the hit is dodged. Players outside Ultra Instinct never dodge.
    */
   private static boolean rollDodge(Player victim, @Nullable Entity attacker) {
      StatsData data = data(victim);
      if (data == null) {
         return false;
      }
      if (!isUltraInstinct(data)) {
         return false;
      }

      long now = System.currentTimeMillis();
      // A null attacker keys as none, so all attackerless hits on one victim share one cached
      // decision.
      String cacheKey = key(victim) + ":" + key(attacker);
      DodgeDecision decision = DODGE_DECISIONS.get(cacheKey);
      // Reusing an unexpired decision lets the DMZ, attack and hurt hooks for one hit agree
      // without rolling or paying stamina again.
      if (decision != null && decision.expires >= now) {
         return decision.dodged;
      }

      String stage = data.getCharacter().getActiveStackForm();
      double chance;
      if ("mastered".equalsIgnoreCase(stage)) {
         // DMZ Ultra Instinct: Sign dodges 50%, Mastered can dodge 100%.
         // If the attacker is stronger while UI is active, the drop is logarithmic and bounded at 50%.
         double victimBp = Math.max(1.0D, data.getBattlePowerExact());
         double attackerBp = Math.max(1.0D, battlePower(attacker));
         if (attackerBp <= victimBp) {
            chance = 1.0D;
         } else {
            // Example: an attacker 4 times stronger gives log2 = 2 and a chance of 0.7, and 8
            // times gives 0.55. From about 10.08 times upward, the 0.5 floor applies.
            double ratio = Math.max(1.0D, attackerBp / victimBp);
            double log2 = Math.log(ratio) / Math.log(2.0D);
            chance = Math.max(0.50D, 1.0D - log2 * 0.15D);
         }
      } else {
         // Every other stage, including a null one, uses the flat chance.
         chance = 0.50D;
      }

      boolean dodged = ThreadLocalRandom.current().nextDouble() < chance;
      if (dodged) {
         // A rolled dodge still fails when stamina can't cover the cost, and that failed result is
         // what gets cached.
         dodged = consumeDodgeStamina(data, stage);
      }

      DODGE_DECISIONS.put(cacheKey, new DodgeDecision(dodged, now + 140L));
      if (dodged && victim instanceof ServerPlayer player) DodgeCueService.sendApproved(player, attacker);
      return dodged;
   }

   private static void markDodged(Entity entity) {
      // Opens the 250 ms window read by the knockback, hurt and tick handlers.
      RECENT_DODGES.put(key(entity), System.currentTimeMillis() + 250L);
   }

   private static boolean wasRecentlyDodged(Entity entity) {
      Long until = RECENT_DODGES.get(key(entity));
      if (until == null) {
         return false;
      }
      // Expired entries are removed on read, in addition to the periodic cleanup.
      if (until < System.currentTimeMillis()) {
         RECENT_DODGES.remove(key(entity));
         return false;
      }
      return true;
   }

   /**
    * Zeroes the hurt and invulnerability timers by reflection, trying each readable name and then
    * its alternative.
    */
   private static void clearHurtVisual(LivingEntity living) {
      setIntField(living, 0, "hurtTime", "f_20916_");
      setIntField(living, 0, "hurtDuration", "f_20917_");
      setIntField(living, 0, "invulnerableTime", "f_19817_");
   }

   private static void setIntField(Object object, int value, String... names) {
      // For each candidate name, the class chain is walked upward until a declared field is found.
      // The first successful write ends the method, and if no name matches, nothing changes.
      for (String name : names) {
         Class<?> type = object.getClass();
         while (type != null) {
            try {
               Field field = type.getDeclaredField(name);
               field.setAccessible(true);
               field.setInt(object, value);
               return;
            } catch (Throwable ignored) {
               type = type.getSuperclass();
            }
         }
      }
   }

   private static void cleanup() {
      long now = System.currentTimeMillis();
      DODGE_DECISIONS.entrySet().removeIf(e -> e.getValue().expires < now);
      RECENT_DODGES.entrySet().removeIf(e -> e.getValue().longValue() < now);
   }

   private static boolean isUltraEgo(@Nullable StatsData data) {
      return data != null && "ultraego".equalsIgnoreCase(data.getCharacter().getActiveStackFormGroup());
   }

   private static boolean isUltraInstinct(@Nullable StatsData data) {
      return data != null && "ultrainstinct".equalsIgnoreCase(data.getCharacter().getActiveStackFormGroup());
   }

   /**
    * Cost runs from 7% of max stamina at tier 0 down to 1.5% at tier 100, never below 1. With 1000
    * max stamina, tier 0 costs 70 and tier 100 costs 15. A null stage reads the sign mastery.
    */
   private static boolean consumeDodgeStamina(StatsData data, @Nullable String stage) {
      double tier = data.getCharacter().getStackFormMasteries().getMastery("ultrainstinct", stage == null ? "sign" : stage);
      double tierFactor = Math.max(0D, Math.min(1D, tier / 100D));
      float cost = Math.max(1.0F, (float)(data.getMaxStamina() * (0.070D - 0.055D * tierFactor)));
      // The 0.001 tolerance still counts stamina equal to the cost as enough despite float
      // rounding.
      if (data.getResources().getCurrentStamina() + 0.001F < cost) {
         return false;
      }
      data.getResources().removeStamina(cost);
      return true;
   }

   /**
    * Returns null for a null entity, a missing capability or any failure while reading it.
    */
   private static StatsData data(@Nullable Entity entity) {
      if (entity == null) {
         return null;
      }
      try {
         return StatsProvider.get(StatsCapability.INSTANCE, entity).orElse(null);
      } catch (Throwable ignored) {
         return null;
      }
   }

   /**
    * DMZ stats are used first, then the reflective getters. If nothing answers, 1.0 is returned,
    * which keeps the ratio in rollDodge defined.
    */
   private static double battlePower(@Nullable Entity entity) {
      StatsData data = data(entity);
      if (data != null) {
         return data.getBattlePowerExact();
      }
      if (entity == null) {
         return 1.0D;
      }
      for (String name : new String[]{"getBattlePowerExact", "getBattlePower"}) {
         try {
            Method method = entity.getClass().getMethod(name);
            return ((Number)method.invoke(entity)).doubleValue();
         } catch (Throwable ignored) {
         }
      }
      return 1.0D;
   }

   @Nullable
   private static Entity sourceEntity(Object source) {
      if (source == null) {
         return null;
      }
      // getEntity is tried before getDirectEntity. The first getter returning an Entity wins, and
      // null is returned when none does.
      for (String name : new String[]{"getEntity", "m_7639_", "getDirectEntity", "m_7640_"}) {
         try {
            Method method = source.getClass().getMethod(name);
            Object value = method.invoke(source);
            if (value instanceof Entity entity) {
               return entity;
            }
         } catch (Throwable ignored) {
         }
      }
      return null;
   }

   /**
    * Uses the UUID string when a getter answers; otherwise it uses an identity hash, which matches
    * only the same object.
    */
   private static String key(@Nullable Entity entity) {
      if (entity == null) {
         return "none";
      }
      for (String name : new String[]{"getStringUUID", "m_20149_"}) {
         try {
            Method method = entity.getClass().getMethod(name);
            return String.valueOf(method.invoke(entity));
         } catch (Throwable ignored) {
         }
      }
      return Integer.toHexString(System.identityHashCode(entity));
   }

   /**
    * Both health readers fall back to 1.0, so a failed read gives a missing-health ratio of 0 in
    * onHurt.
    */
   private static float health(LivingEntity living) {
      for (String name : new String[]{"getHealth", "m_21223_"}) {
         try {
            Method method = living.getClass().getMethod(name);
            return ((Number)method.invoke(living)).floatValue();
         } catch (Throwable ignored) {
         }
      }
      return 1.0F;
   }

   private static float maxHealth(LivingEntity living) {
      for (String name : new String[]{"getMaxHealth", "m_21233_"}) {
         try {
            Method method = living.getClass().getMethod(name);
            return ((Number)method.invoke(living)).floatValue();
         } catch (Throwable ignored) {
         }
      }
      return 1.0F;
   }

   /**
    * Immutable cached dodge result together with its expiry time in ms.
    */
   private static final class DodgeDecision {
      final boolean dodged;
      final long expires;

      DodgeDecision(boolean dodged, long expires) {
         this.dodged = dodged;
         this.expires = expires;
      }
   }
}
