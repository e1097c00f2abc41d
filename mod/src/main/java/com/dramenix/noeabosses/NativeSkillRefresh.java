/*
 * Applies a new maximum level to a skill and, if that lowered the learned level, passes the old
 * level to the callback to restore it.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.skills.Skill;

import java.util.function.IntConsumer;

public final class NativeSkillRefresh {
	private NativeSkillRefresh() {}

	public static void updateMaximum(Skill skill, int currentMaximum, IntConsumer restoreLearnedLevel) {
		int learned = skill.getLevel();
		skill.setMaxLevel(currentMaximum);
		if (skill.getLevel() < learned) restoreLearnedLevel.accept(learned);
	}
}
