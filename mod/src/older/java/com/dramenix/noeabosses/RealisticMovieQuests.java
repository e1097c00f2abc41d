/*
 * Swaps modified copies of Movies saga quests into the shared quest registry while realistic
 * progression and story realism are both on, and undoes the swap when either turns off. refresh
 * compares the wanted state with whether replacementSaga is set, so repeated calls do nothing
 * until the state changes. Every swap goes through replace, which records the previous registry
 * value in originals and the new one in replacements, and the undo path reads those maps back.
 * After either direction the registry indexes are cleared and rebuilt, and the whole registry is
 * sent to each online player.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.mixin.RealisticQuestRegistryMixin;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.SyncQuestRegistryS2C;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.rewards.TPSReward;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Realistic story overlay for the Movies saga: inserts a Metal Cooler horde quest before quest 19
 * and gates quest 29 behind the Bojack tournament cleanup quest.
 */
public final class RealisticMovieQuests {
    /**
     * Registry key of the inserted horde quest; its 1801 is also the Quest id given to it and the
     * id that quest 19's prerequisites are rewritten to.
     */
    public static final String HORDE_KEY = "movies_saga:1801";
    public static final String SOLDIERS_KEY = "bojack_tournament_cleanup";

    /**
     * Maps each replaced key to the value it held before, or null when the key was absent, as for
     * the horde key.
     */
    private static final Map<String, Quest> originals = new LinkedHashMap<>();
    private static final Map<String, Quest> replacements = new LinkedHashMap<>();
    /**
     * replacementSaga is set only at the end of a successful apply and cleared on undo, so
     * non-null means the overlay is in place.
     */
    private static Saga originalSaga;
    private static Saga replacementSaga;

    /**
     * Drops all recorded swaps without restoring them, then applies the overlay afresh if it
     * should be on.
     */
    public static void loaded(MinecraftServer server) {
        originals.clear();
        replacements.clear();
        originalSaga = null;
        replacementSaga = null;
        refresh(server);
    }

    public static void refresh(MinecraftServer server) {
        // Nothing happens until m_129783_ returns a level, because enabled reads the saved realism
        // data from it.
        if (server == null || server.m_129783_() == null) return;
        boolean active = RealisticProgression.enabled(server) && V1Config.value(V1Config.REALISM_STORY);
        // Example: active is true and replacementSaga is already set, so the overlay stays as it
        // is and no resync is sent.
        if (active == (replacementSaga != null)) return;

        Map<String, Quest> quests = RealisticQuestRegistryMixin.noea$quests();
        Map<String, Saga> sagas = RealisticQuestRegistryMixin.noea$sagas();
        if (active) {
            originalSaga = sagas.get("movies_saga");
            // A missing saga returns before any swap, leaving replacementSaga null so a later
            // refresh tries again.
            if (originalSaga == null) return;
            // Edits a copy of the quest list, leaving originalSaga unchanged so it can be put back
            // later.
            ArrayList<Quest> sequence = new ArrayList<>(originalSaga.getQuests());

            Quest first = quests.get("movies_saga:18"), second = quests.get("movies_saga:19");
            // The horde is added only when quests 18 and 19 both exist and are in the saga, and
            // the horde key is not yet registered.
            if (first != null && second != null && !quests.containsKey(HORDE_KEY)
                    && sequence.contains(first) && sequence.contains(second)) {
                // Kill objective on dragonminez:saga_metal_cooler that uses SpawnMode.QUEST and
                // counts only kills of quest-spawned entities.
                KillObjective kill = new KillObjective("dragonminez:saga_metal_cooler", 50, 9282, 464, 428,
                        KillObjective.SpawnMode.QUEST, KillObjective.CountMode.QUEST_SPAWNED_ONLY,
                        -1, 1, false, null, null, null, null, null, null, null);
                // The horde quest requires saga quest 18, reuses 18's start requirements and
                // rewards 40000 through a TPSReward.
                Quest horde = new Quest(1801, null, Quest.QuestType.SAGA, "The Metal Cooler Army",
                        "Defeat 50 Metal Coolers before confronting the Big Gete Star's core.",
                        "saga_movies", false, false, List.of(kill), List.of(new TPSReward(40000)),
                        new QuestPrerequisites(QuestPrerequisites.Operator.AND,
                                List.of(QuestPrerequisites.Condition.sagaQuest("movies_saga", 18))),
                        first.getStartRequirements(), null, null, false, Quest.ClaimMode.TREE_OR_NPC);
                replace(quests, HORDE_KEY, horde);
                // References in quest 19's prerequisites to saga quest 18 become 1801, so the
                // chain runs 18, then 1801, then 19.
                Quest gated = copy(second, rewrite(second.getPrerequisites(), 18, 1801));
                replace(quests, "movies_saga:19", gated);
                // Quest 19 is replaced in place first; the horde then goes right after 18, so if
                // 18 sits at index 17 the horde takes index 18 and later quests shift up one.
                sequence.set(sequence.indexOf(second), gated);
                sequence.add(sequence.indexOf(first) + 1, horde);
            }

            Quest soldiers = quests.get(SOLDIERS_KEY), full = quests.get("movies_saga:29");
            if (soldiers != null && full != null && sequence.contains(full)) {
                // Any reference in the cleanup quest to saga quest 29 becomes 28; otherwise it and
                // the gated quest 29 would each wait on the other.
                replace(quests, SOLDIERS_KEY, copy(soldiers, rewrite(soldiers.getPrerequisites(), 29, 28)));
                ArrayList<QuestPrerequisites.Condition> conditions = new ArrayList<>();
                // A null prerequisite on quest 29 leaves the completion of the cleanup quest as
                // the only condition.
                if (full.getPrerequisites() != null)
                    conditions.add(QuestPrerequisites.Condition.nestedGroup(full.getPrerequisites()));
                conditions.add(QuestPrerequisites.Condition.quest(SOLDIERS_KEY));
                Quest gated = copy(full, new QuestPrerequisites(QuestPrerequisites.Operator.AND, conditions));
                replace(quests, "movies_saga:29", gated);
                sequence.set(sequence.indexOf(full), gated);
            }

            // Same id, name and requirements as the original saga, with the edited list, and the
            // current quest index carried over.
            replacementSaga = new Saga(originalSaga.getId(), originalSaga.getName(), sequence,
                    originalSaga.getRequirements());
            replacementSaga.setCurrentQuestIndex(originalSaga.getCurrentQuestIndex());
            sagas.put("movies_saga", replacementSaga);
        } else {
            // Restores only keys that still hold the quest installed here; a null original means
            // the key was added here, as with the horde, so it is removed.
            replacements.forEach((key, value) -> {
                if (quests.get(key) != value) return;
                Quest original = originals.get(key);
                if (original == null) quests.remove(key);
                else quests.put(key, original);
            });
            // The original saga is put back only if the registry still holds the replacement made
            // here.
            if (sagas.get("movies_saga") == replacementSaga) sagas.put("movies_saga", originalSaga);
            originals.clear();
            replacements.clear();
            originalSaga = null;
            replacementSaga = null;
        }

        // Runs on both branches, so the rebuilt indexes match the quests now in the registry.
        RealisticQuestRegistryMixin.noea$objectives().clear();
        RealisticQuestRegistryMixin.noea$givers().clear();
        RealisticQuestRegistryMixin.noea$turnIns().clear();
        RealisticQuestRegistryMixin.noea$buildIndexes();
        for (ServerPlayer player : server.m_6846_().m_11314_())
            NetworkHandler.sendToPlayer(new SyncQuestRegistryS2C(sagas, quests), player);
    }

    private static void replace(Map<String, Quest> quests, String key, Quest value) {
        // Map.put returns the previous value, or null for a new key, which is what the undo path
        // relies on.
        originals.put(key, quests.put(key, value));
        replacements.put(key, value);
    }

    /**
     * Builds a new Quest with every field taken from q except the prerequisites.
     */
    private static Quest copy(Quest q, QuestPrerequisites prerequisites) {
        return new Quest(q.getId(), q.getStringId(), q.getType(), q.getTitle(), q.getDescription(),
                q.getCategory(), q.isParallelObjectives(), q.isPartyScaling(), q.getObjectives(), q.getRewards(),
                prerequisites, q.getStartRequirements(), q.getQuestGiver(), q.getTurnIn(), q.isSecret(),
                q.getClaimMode());
    }

    /**
     * Walks nested groups recursively and keeps each operator; only movies_saga quest conditions
     * whose id equals from are changed. Example: AND[sagaQuest(movies_saga, 18), quest(x)] with 18
     * to 1801 becomes AND[sagaQuest(movies_saga, 1801), quest(x)]. Other conditions are reused as
     * they are, and null input gives null.
     */
    private static QuestPrerequisites rewrite(QuestPrerequisites prerequisites, int from, int to) {
        if (prerequisites == null) return null;
        return new QuestPrerequisites(prerequisites.operator(), prerequisites.conditions().stream().map(c -> {
            if (c.isNestedGroup())
                return QuestPrerequisites.Condition.nestedGroup(rewrite(c.getNested(), from, to));
            if ("movies_saga".equals(c.getSagaId()) && Objects.equals(c.getQuestId(), from))
                return QuestPrerequisites.Condition.sagaQuest("movies_saga", to);
            return c;
        }).toList());
    }

    private RealisticMovieQuests() {}
}
