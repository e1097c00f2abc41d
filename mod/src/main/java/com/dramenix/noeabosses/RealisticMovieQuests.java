/*
 * Swaps Movies saga quests in the shared quest registry for rebuilt copies while Realistic Story
 * progression is on, and puts the authored objects back when it goes off. refresh compares the
 * wanted state with whether a replacement saga exists, and it acts only when the two differ. Every
 * swap goes through replace, which records the displaced quest in originals and the new one in
 * replacements, so the off branch can undo exactly what was added. copy and rewrite build gated
 * quests without changing the authored ones. After either branch the registry indexes are rebuilt
 * and sent to every online player.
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

/** Controlled copy-on-write force-quest policy for the Movies saga. */
public final class RealisticMovieQuests {
    /**
     * Registry key of the inserted horde quest; it must stay in step with the literal checked
     * before insertion and with the id given to the horde Quest.
     */
    public static final String HORDE_KEY = "movies_saga:1801";
    public static final String SOLDIERS_KEY = "bojack_tournament_cleanup";

    /**
     * Keyed by registry key; the value is whatever replace displaced, or null when the key did not
     * exist, which tells the restore loop to remove the key rather than put a quest back.
     */
    private static final Map<String, Quest> originals = new LinkedHashMap<>();
    /**
     * The exact objects this class put in the registry; restore compares by identity, so a quest
     * that something else has replaced since is left alone.
     */
    private static final Map<String, Quest> replacements = new LinkedHashMap<>();
    /**
     * originalSaga is the authored Movies saga; replacementSaga is non-null exactly while the
     * policy is applied, and refresh uses that as its on/off state.
     */
    private static Saga originalSaga;
    private static Saga replacementSaga;

    /**
     * Drops all records without restoring anything, so the registry as it stands now is treated as
     * authored, then applies the current policy to it.
     */
    public static void loaded(MinecraftServer server) {
        originals.clear(); replacements.clear(); originalSaga = null; replacementSaga = null;
        refresh(server);
    }

    public static void refresh(MinecraftServer server) {
        if (server == null || server.m_129783_() == null) return;
        boolean active = RealisticProgression.enabled(server)
                && (boolean) V1Config.value(V1Config.REALISM_STORY);
        // Acts only when the wanted state differs from the applied one; this runs every second
        // from RealisticProgression, so the unchanged case must stay this cheap.
        if (active == (replacementSaga != null)) return;
        Map<String, Quest> quests = RealisticQuestRegistryMixin.noea$quests();
        Map<String, Saga> sagas = RealisticQuestRegistryMixin.noea$sagas();
        if (active) {
            // A missing saga returns before replacementSaga is set, so the next refresh tries
            // again; nothing has been replaced yet, so there is nothing to undo.
            originalSaga = sagas.get("movies_saga"); if (originalSaga == null) return;
            var sequence = new ArrayList<>(originalSaga.getQuests());
            Quest first = quests.get("movies_saga:18");
            Quest core = quests.get("movies_saga:19");
            // Horde health and damage come from an authored kill objective with usable stats,
            // preferring frieza_saga:12 and falling back to quest 18's own Metal Cooler.
            KillObjective hordeReference = authoredKill(quests.get("frieza_saga:12"), "dragonminez:saga_frieza_first");
            if (hordeReference == null) hordeReference = authoredKill(first, "dragonminez:saga_metal_cooler");
            // The horde is added only when both anchors are in the saga and key 1801 is free, so
            // an existing quest under that key is never overwritten.
            if (first != null && core != null && hordeReference != null
                    && !quests.containsKey("movies_saga:1801") && sequence.contains(first) && sequence.contains(core)) {
                KillObjective kill = new KillObjective("dragonminez:saga_metal_cooler", 50,
                        hordeReference.getHealth(), hordeReference.getMeleeDamage(), hordeReference.getKiDamage(),
                        KillObjective.SpawnMode.QUEST, KillObjective.CountMode.QUEST_SPAWNED_ONLY, -1, 1,
                        false, null, null, null, null, null, null, null);
                Quest horde = new Quest(1801, null, Quest.QuestType.SAGA, "The Metal Cooler Army",
                        "Defeat 50 Metal Coolers before confronting the Big Gete Star's core.", "saga_movies", false, false,
                        List.of(kill), List.of(new TPSReward(40_000)),
                        new QuestPrerequisites(QuestPrerequisites.Operator.AND,
                                List.of(QuestPrerequisites.Condition.sagaQuest("movies_saga", 18))),
                        first.getStartRequirements(), null, null, false, Quest.ClaimMode.TREE_OR_NPC);
                replace(quests, HORDE_KEY, horde);
                // Quest 19 now needs 1801 wherever it needed movies_saga 18, nested groups
                // included, so the chain runs 18, then 1801, then 19.
                Quest gated = copy(core, rewrite(core.getPrerequisites(), 18, 1801));
                replace(quests, "movies_saga:19", gated); sequence.set(sequence.indexOf(core), gated);
                // Example: a sequence [..., 18, 19, ...] becomes [..., 18, 1801, 19', ...], where
                // 19' is the gated copy; the set call before this does not move first.
                sequence.add(sequence.indexOf(first) + 1, horde);
            }
            Quest soldiers = quests.get(SOLDIERS_KEY); Quest full = quests.get("movies_saga:29");
            if (soldiers != null && full != null && sequence.contains(full)) {
                // The soldiers quest now unlocks from movies_saga 28 instead of 29; otherwise it
                // and the finale would each wait for the other.
                replace(quests, SOLDIERS_KEY, copy(soldiers, rewrite(soldiers.getPrerequisites(), 29, 28)));
                var conditions = new ArrayList<QuestPrerequisites.Condition>();
                // The authored prerequisites stay whole as one nested group ANDed with the new
                // condition, so their own operator is kept.
                if (full.getPrerequisites() != null) conditions.add(QuestPrerequisites.Condition.nestedGroup(full.getPrerequisites()));
                // The finale also waits for the soldiers quest; without that quest the finale is left as authored.
                conditions.add(QuestPrerequisites.Condition.quest(SOLDIERS_KEY));
                Quest gated = copy(full, new QuestPrerequisites(QuestPrerequisites.Operator.AND, conditions));
                replace(quests, "movies_saga:29", gated); sequence.set(sequence.indexOf(full), gated);
            }
            // Built even when neither change applied, which marks the policy active so refresh
            // stops retrying; the current quest index is carried over as is.
            replacementSaga = new Saga(originalSaga.getId(), originalSaga.getName(), sequence, originalSaga.getRequirements());
            replacementSaga.setCurrentQuestIndex(originalSaga.getCurrentQuestIndex());
            sagas.put("movies_saga", replacementSaga);
        } else {
            // A key is restored only while the registry still holds this class's object; a key
            // with no recorded original, such as the horde, is removed.
            replacements.forEach((key, value) -> { if (quests.get(key) != value) return; Quest original = originals.get(key); if (original == null) quests.remove(key); else quests.put(key, original); });
            if (sagas.get("movies_saga") == replacementSaga) sagas.put("movies_saga", originalSaga);
            originals.clear(); replacements.clear(); originalSaga = null; replacementSaga = null;
        }
        // The lookup indexes are rebuilt from the changed maps; without this they would not match
        // the quests now registered.
        RealisticQuestRegistryMixin.noea$objectives().clear(); RealisticQuestRegistryMixin.noea$givers().clear(); RealisticQuestRegistryMixin.noea$turnIns().clear();
        RealisticQuestRegistryMixin.noea$buildIndexes();
        // Every online player receives the full registry, so clients see the same quests as the
        // server.
        for (var player : server.m_6846_().m_11314_())
            NetworkHandler.sendToPlayer(new SyncQuestRegistryS2C(sagas, quests), player);
    }

    /**
     * Returns the first kill objective on entity whose health is finite and positive and whose
     * melee and ki damage are finite and non-negative; null for a null quest or no match.
     */
    private static KillObjective authoredKill(Quest quest, String entity) {
        if (quest == null) return null;
        for (var objective : quest.getObjectives())
            if (objective instanceof KillObjective kill && entity.equals(kill.getEntityId())
                    && Double.isFinite(kill.getHealth()) && kill.getHealth() > 0
                    && Double.isFinite(kill.getMeleeDamage()) && kill.getMeleeDamage() >= 0
                    && Double.isFinite(kill.getKiDamage()) && kill.getKiDamage() >= 0)
                return kill;
        return null;
    }

    private static void replace(Map<String, Quest> quests, String key, Quest value) {
        // Map.put returns the displaced value or null, and that is what originals records.
        originals.put(key, quests.put(key, value)); replacements.put(key, value);
    }

    /**
     * Rebuilds q field by field with only the prerequisites changed; objectives and rewards are
     * passed as the same list references.
     */
    private static Quest copy(Quest q, QuestPrerequisites prerequisites) {
        return new Quest(q.getId(), q.getStringId(), q.getType(), q.getTitle(), q.getDescription(), q.getCategory(),
                q.isParallelObjectives(), q.isPartyScaling(), q.getObjectives(), q.getRewards(), prerequisites,
                q.getStartRequirements(), q.getQuestGiver(), q.getTurnIn(), q.isSecret(), q.getClaimMode());
    }

    /**
     * Recursively swaps every movies_saga condition naming quest from for one naming to, keeping
     * the operator and all other conditions; for example rewrite(p, 29, 28) turns
     * sagaQuest(movies_saga, 29) into sagaQuest(movies_saga, 28).
     */
    private static QuestPrerequisites rewrite(QuestPrerequisites prerequisites, int from, int to) {
        if (prerequisites == null) return null;
        return new QuestPrerequisites(prerequisites.operator(), prerequisites.conditions().stream().map(c -> {
            if (c.isNestedGroup()) return QuestPrerequisites.Condition.nestedGroup(rewrite(c.getNested(), from, to));
            return "movies_saga".equals(c.getSagaId()) && Objects.equals(c.getQuestId(), from)
                    ? QuestPrerequisites.Condition.sagaQuest("movies_saga", to) : c;
        }).toList());
    }

    private RealisticMovieQuests() {}
}
