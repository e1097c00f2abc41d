/*
 * Keeps shadow-dummy training from knocking a player out, and keeps each dummy's strength tied to
 * its owner. When a dummy hurts a player, either directly or through a projectile it owns, the
 * damage handler rebuilds the hit from the raw-damage tags in the player's persistent data and
 * caps it. It then calls guardTrainingDamage, which cancels the hit and dismisses the dummy if the
 * hit would cross the safety threshold. On every tick, refresh rescales the dummy's health,
 * attack, ki blast damage and battle power from the owner's stats. When a dummy dies, quest credit
 * goes to the player who killed it.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.sense.SensePowerResolver;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.network.C2S.SummonPlayerShadowDummyC2S;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.events.QuestEvents;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class ShadowDummySafetyEvents {
  private ShadowDummySafetyEvents() {}

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void withdrawBeforePlayerKnockout(LivingDamageEvent event) {
    // Only hits on server players that trace back to a shadow dummy are handled; all other damage,
    // and its tags, is left alone.
    if (!(event.getEntity() instanceof ServerPlayer player)
        || shadowAttacker(event.getSource().m_7639_(), event.getSource().m_7640_()) == null) return;
    StatsData stats = SensePowerResolver.stats(player);
    CompoundTag data = player.getPersistentData();
    double damage = event.getAmount();
    // The hit is rebuilt only when a raw-damage tag exists; otherwise the event's own amount is
    // kept. The stun flag is true only when the player is stunned with no poise left.
    if (stats != null && data.m_128441_("dmz_raw_damage")) {
      damage =
          stats.calculatePostMitigationDamage(
              data.m_128459_("dmz_raw_damage"),
              stats.getStatus().isStunEffect() && stats.getResources().getCurrentPoise() <= 0,
              data.m_128459_("dmz_defense_pen"));
      if (data.m_128441_("dmz_block_multiplier")) {
        damage *= data.m_128459_("dmz_block_multiplier");
      }
      // The cap is applied before ki protection, so the energy cost is charged on the capped
      // amount.
      damage = Math.min(damage, ShadowDummyPolicy.trainingHitCap(player.m_21233_()));
      int kiProtection = stats.getSkills().getSkillLevel("kiprotection");
      if (kiProtection > 0 && stats.getSkills().isSkillActive("kiprotection")) {
        CombatConfig config = ConfigManager.getCombatConfig();
        // Example: damage 40 with a cost ratio of 0.5 gives a cost of 20. Math.min(1, energy /
        // cost) scales the mitigation down when energy is short, so energy 10 gives half the
        // mitigation.
        int cost = (int) Math.ceil(damage * config.getKiProtectionCostRatio());
        float energy = stats.getResources().getCurrentEnergy();
        if (cost > 0 && energy > 0) {
          damage *=
              1
                  - kiProtection
                      * config.getKiProtectionMitigationPerLevel()
                      * Math.min(1, energy / cost);
          // Ki protection spends energy unless the player is in creative mode.
          if (!player.m_7500_()) {
            // The player is never charged more energy than they currently have.
            stats.getResources().removeEnergy(Math.min(energy, cost));
          }
        }
      }
    }
    // The tags are cleared on every shadow hit, even when stats are null, so values from this hit
    // are never reused on a later one.
    data.m_128473_("dmz_raw_damage");
    data.m_128473_("dmz_defense_pen");
    data.m_128473_("dmz_block_multiplier");
    // A NaN or infinite result becomes 0, and the amount is then held between 0 and the training
    // hit cap.
    if (!Double.isFinite(damage)) damage = 0;
    event.setAmount(
        (float)
            Math.max(
                0,
                Math.min(
                    damage, ShadowDummyPolicy.trainingHitCap(player.m_21233_()))));
    // Cancel the hit and dismiss the shadow before it can knock the player out.
    if (guardTrainingDamage(event.getEntity(), event.getSource(), event.getAmount())) {
      event.setAmount(0);
      event.setCanceled(true);
      event.getEntity().getPersistentData().m_128473_("dmz_raw_damage");
      event.getEntity().getPersistentData().m_128473_("dmz_defense_pen");
      event.getEntity().getPersistentData().m_128473_("dmz_block_multiplier");
    }
  }

  @SubscribeEvent
  public static void refreshTrainingCopy(LivingEvent.LivingTickEvent event) {
    // Refresh runs on every tick for every dummy, so it stays cheap and only resets max health
    // when the value moves by more than .01.
    if (event.getEntity() instanceof ShadowDummyEntity dummy && !dummy.m_9236_().m_5776_()) {
      refresh(dummy);
    }
  }

  /**
   * Rebuilds the player-owned training dummy whenever a live owner exists.
   */
  public static void refresh(ShadowDummyEntity dummy) {
    MinecraftServer server = dummy.m_20194_();
    if (server == null || !dummy.m_6084_()) return;
    ServerPlayer owner;
    try {
      // A tag that does not parse as a UUID throws IllegalArgumentException, which skips the
      // refresh for this tick.
      owner =
          server
              .m_6846_()
              .m_11259_(
                  UUID.fromString(dummy.getPersistentData().m_128461_("dmz_quest_owner")));
    } catch (IllegalArgumentException invalid) {
      return;
    }
    if (owner == null || !owner.m_6084_()) return;
    StatsData stats = SensePowerResolver.stats(owner);
    if (stats == null) return;

    int offer = dummy.getPersistentData().m_128451_("dmz_shadow_percent");
    boolean legacyBoss = ShadowDummyPolicy.isPlayerShadow(dummy.getPersistentData());
    // Example: a legacy dummy with offer 60 gets copy .6 and duelClamp .4, so a ratio of 1.5. The
    // offer is clamped, so the ratio runs from 1/3 at .25 to 3 at .75. Non-legacy dummies always
    // use a ratio of 1.
    double copy = legacyBoss ? Math.max(.25, Math.min(.75, offer / 100.)) : 1;
    double duelClamp = legacyBoss ? 1 - copy : 1;
    // Example: owner max health 20, ratio 1.5 and power release 50 give 20 * 1.5 * .5 = 15. Power
    // release is held within .05 to 1, and the result is never below 1.
    double projected =
        Math.max(1, owner.m_21233_() * copy / duelClamp * Math.max(.05, Math.min(1, stats.getResources().getPowerRelease() / 100.)));
    AttributeInstance health = dummy.m_21051_(Attributes.f_22276_);
    if (health != null && Math.abs(health.m_22115_() - projected) > .01) {
      // The current health fraction is kept: a dummy at 10/20 that is rescaled to 30 ends at
      // 15/30. Math.max(1, ...) prevents a division by zero.
      float damageFraction = dummy.m_21223_() / Math.max(1, dummy.m_21233_());
      health.m_22100_(projected);
      dummy.m_21153_(dummy.m_21233_() * damageFraction);
    }

    // Legacy dummies get the ratio times .75, so a ratio of 1.5 gives 1.125. All others get a
    // quarter of the owner's melee and ki damage.
    double share = legacyBoss ? copy / duelClamp * .75 : .25;
    AttributeInstance attack = dummy.m_21051_(Attributes.f_22281_);
    if (attack != null) attack.m_22100_(stats.getMeleeDamage() * share);
    dummy.setKiBlastDamage((float) (stats.getKiDamage() * share));
    dummy.setBattlePower(
        (int)
            Math.min(
                Integer.MAX_VALUE,
                stats.getBattlePowerExact() * (legacyBoss ? copy / duelClamp : .25)));
  }

  /**
   * Returns true when it has handled the hit: the player's health is lowered to at most the safety
   * health, the dummy is dismissed and a message is shown. Math.min means it never raises health.
   * Callers must cancel the damage themselves when it returns true.
   */
  public static boolean guardTrainingDamage(LivingEntity victim, DamageSource source, float incoming) {
    if (!(victim instanceof ServerPlayer player)) return false;
    ShadowDummyEntity dummy = shadowAttacker(source.m_7639_(), source.m_7640_());
    if (dummy == null || !ShadowDummyPolicy.crossesSafetyThreshold(player.m_21223_(), player.m_21233_(), incoming)) return false;
    player.m_21153_(Math.min(player.m_21223_(), ShadowDummyPolicy.safetyHealth(player.m_21233_())));
    SummonPlayerShadowDummyC2S.dismissByDummy(dummy);
    player.m_5661_(Component.m_237113_("Shadow training ended at 5% health. The dummy withdrew before a knockout."), true);
    return true;
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void creditPlayerShadowKill(LivingDeathEvent event) {
    if (!(event.getEntity() instanceof ShadowDummyEntity dummy)) return;
    CompoundTag data = dummy.getPersistentData();
    // Only dummies that ShadowDummyPolicy reports as having an incomplete quest identity are
    // credited here.
    if (!ShadowDummyPolicy.hasIncompleteQuestIdentity(data)) return;
    ServerPlayer attacker = playerAttacker(event.getSource().m_7639_(), event.getSource().m_7640_());
    if (attacker == null) return;
    String quest = data.m_128461_("dmz_quest_owner");
    // Hide the owner tag only while quest credit runs, then restore it.
    data.m_128473_("dmz_quest_owner");
    // The finally block puts the owner tag back even if crediting throws, so dismissal and later
    // refreshes still find their owner.
    try {
      QuestEvents.creditQuestKill(attacker, dummy);
    } finally {
      data.m_128359_("dmz_quest_owner", quest);
    }
    // Dismiss the shadow once its kill has been credited.
    SummonPlayerShadowDummyC2S.dismissByDummy(dummy);
  }

  /**
   * Checks the causing entity first, then the direct entity, then the owner of a projectile, and
   * returns the first shadow dummy found.
   */
  private static ShadowDummyEntity shadowAttacker(Entity source, Entity direct) {
    if (source instanceof ShadowDummyEntity dummy) return dummy;
    if (direct instanceof ShadowDummyEntity dummy) return dummy;
    if (direct instanceof Projectile projectile && projectile.m_19749_() instanceof ShadowDummyEntity dummy) return dummy;
    return null;
  }

  /**
   * Unlike shadowAttacker, this never checks a direct entity that is itself a player, only the
   * causing entity or the owner of a projectile.
   */
  private static ServerPlayer playerAttacker(Entity source, Entity direct) {
    if (source instanceof ServerPlayer player) return player;
    if (direct instanceof Projectile projectile && projectile.m_19749_() instanceof ServerPlayer player) return player;
    return null;
  }
}
