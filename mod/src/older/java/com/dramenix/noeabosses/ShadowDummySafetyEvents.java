/*
 * Two highest-priority Forge handlers guard players during shadow dummy training and handle quest
 * credit. On damage, guardTrainingDamage checks whether a hit from a shadow dummy, or from a
 * projectile it owns, would take the player to or below the safety health. If so, it clamps health
 * to that level, dismisses the dummy and notifies the player, and the handler cancels the event
 * with zero damage. When a player shadow with an incomplete quest identity dies, the kill is
 * credited to the killing player while the owner tag is briefly removed, after which the tag is
 * restored and the dummy dismissed.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.network.C2S.SummonPlayerShadowDummyC2S;
import com.dragonminez.server.events.QuestEvents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Ends shadow dummy training before the player is knocked out and credits quest kills of player shadows. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class ShadowDummySafetyEvents {
	private ShadowDummySafetyEvents() {}

	/**
	 * Highest priority so the hit is absorbed before lower-priority damage handlers run.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void withdrawBeforePlayerKnockout(LivingDamageEvent event) {
		if (guardTrainingDamage(event.getEntity(), event.getSource(), event.getAmount())) {
			event.setAmount(0.0F);
			event.setCanceled(true);
			// Along with cancelling, removes the per-hit damage keys from the player's persistent
			// data.
			event.getEntity().getPersistentData().m_128473_("dmz_raw_damage");
			event.getEntity().getPersistentData().m_128473_("dmz_defense_pen");
			event.getEntity().getPersistentData().m_128473_("dmz_block_multiplier");
		}
	}

	/**
	 * Returns true only when the hit was absorbed; a victim that is not a server player always
	 * gets false.
	 */
	public static boolean guardTrainingDamage(LivingEntity victim, DamageSource source, float amount) {
		if (!(victim instanceof ServerPlayer player)) return false;

		ShadowDummyEntity dummy = shadowAttacker(source.m_7639_(), source.m_7640_());
		if (dummy == null
				|| !ShadowDummyPolicy.crossesSafetyThreshold(player.m_21223_(), player.m_21233_(), amount)) {
			return false;
		}

		// Math.min never raises health. E.g. with max 40 the safety health is 2: at health 10 a
		// 9-damage hit leaves 2, while a player already at 1.5 stays at 1.5.
		player.m_21153_(Math.min(player.m_21223_(), ShadowDummyPolicy.safetyHealth(player.m_21233_())));
		SummonPlayerShadowDummyC2S.dismissByDummy(dummy);
		player.m_5661_(Component.m_237113_(
				"Shadow training ended at 5% health. The dummy withdrew before a knockout."), true);
		return true;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void creditPlayerShadowKill(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof ShadowDummyEntity dummy)) return;

		CompoundTag data = dummy.getPersistentData();
		// Only player shadows that have an owner but neither a quest key nor an objective index
		// continue.
		if (!ShadowDummyPolicy.hasIncompleteQuestIdentity(data)) return;

		ServerPlayer killer = playerAttacker(event.getSource().m_7639_(), event.getSource().m_7640_());
		if (killer == null) return;

		String owner = data.m_128461_(ShadowDummyPolicy.QUEST_OWNER);
		// The owner tag is removed only for the credit call and is put back in finally, even if
		// crediting throws.
		data.m_128473_(ShadowDummyPolicy.QUEST_OWNER);
		try {
			QuestEvents.creditQuestKill(killer, dummy);
		} finally {
			data.m_128359_(ShadowDummyPolicy.QUEST_OWNER, owner);
		}
		SummonPlayerShadowDummyC2S.dismissByDummy(dummy);
	}

	/**
	 * Checks the causing entity, then the direct entity, then a projectile's owner; the first
	 * match wins.
	 */
	private static ShadowDummyEntity shadowAttacker(Entity source, Entity direct) {
		if (source instanceof ShadowDummyEntity dummy) return dummy;
		if (direct instanceof ShadowDummyEntity dummy) return dummy;
		if (direct instanceof Projectile projectile
				&& projectile.m_19749_() instanceof ShadowDummyEntity dummy) return dummy;
		return null;
	}

	/**
	 * Unlike shadowAttacker, a player that is only the direct entity is not counted; it must be
	 * the cause or a projectile's owner.
	 */
	private static ServerPlayer playerAttacker(Entity source, Entity direct) {
		if (source instanceof ServerPlayer player) return player;
		if (direct instanceof Projectile projectile
				&& projectile.m_19749_() instanceof ServerPlayer player) return player;
		return null;
	}
}
