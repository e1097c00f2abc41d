package com.dramenix.noeabosses;

import net.minecraft.nbt.CompoundTag;

/** NBT and percentage policy for player-shadow training fixtures. */
public final class ShadowDummyPolicy {
	public static final String PLAYER_SHADOW = "dmz_player_shadow";
	public static final String QUEST_OWNER = "dmz_quest_owner";
	public static final String QUEST_KEY = "dmz_quest_key";
	public static final String QUEST_OBJECTIVE_INDEX = "dmz_quest_objective_index";
	public static final float WITHDRAWAL_FRACTION = 0.05F;
	public static final float TRAINING_HIT_FRACTION = 0.10F;

	private ShadowDummyPolicy() {}

	public static boolean isPlayerShadow(CompoundTag data) { return data != null && data.m_128471_(PLAYER_SHADOW); }

	public static boolean hasIncompleteQuestIdentity(CompoundTag data) {
		return isPlayerShadow(data) && data.m_128441_(QUEST_OWNER)
				&& !data.m_128441_(QUEST_KEY) && !data.m_128441_(QUEST_OBJECTIVE_INDEX);
	}

	/** Health at which shadow training withdraws, never below one point. */
	public static float safetyHealth(float maximumHealth) {
		return Math.max(1.0F, Math.max(0.0F, maximumHealth) * WITHDRAWAL_FRACTION);
	}

	/** The most one shadow hit may take, a tenth of maximum health and never below one point. */
	public static float trainingHitCap(float maximumHealth) {
		return Math.max(1.0F, Math.max(0.0F, maximumHealth) * TRAINING_HIT_FRACTION);
	}

	public static boolean crossesSafetyThreshold(float currentHealth, float maximumHealth, float requestedDamage) {
		return requestedDamage > 0.0F && currentHealth - requestedDamage <= safetyHealth(maximumHealth);
	}
}
