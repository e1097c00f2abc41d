/*
 * Exposes QuestRegistry's private static quest, saga and index maps, and its buildIndexes method,
 * through static accessor and invoker methods.
 */
package com.dramenix.noeabosses.mixin;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;

import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Access to DragonMineZ's quest registry maps and its index rebuild.
 */
@Mixin(value = QuestRegistry.class, remap = false)
public interface RealisticQuestRegistryMixin {

	@Accessor("LOADED_QUESTS")
	static Map<String, Quest> noea$quests() {
		// Mixin replaces these bodies when it is applied. The AssertionError is reached only if
		// one runs without that, and each accessor returns the field's current map object.
		throw new AssertionError();
	}

	@Accessor("LOADED_SAGAS")
	static Map<String, Saga> noea$sagas() {
		throw new AssertionError();
	}

	@Accessor("OBJECTIVE_INDEX")
	static Map<QuestObjective.ObjectiveType, List<String>> noea$objectives() {
		throw new AssertionError();
	}

	@Accessor("QUEST_GIVER_INDEX")
	static Map<String, List<String>> noea$givers() {
		throw new AssertionError();
	}

	@Accessor("TURN_IN_INDEX")
	static Map<String, List<String>> noea$turnIns() {
		throw new AssertionError();
	}

	/**
	 * Calls QuestRegistry's own buildIndexes. This body is replaced in the same way.
	 */
	@Invoker("buildIndexes")
	static void noea$buildIndexes() {
		throw new AssertionError();
	}
}
