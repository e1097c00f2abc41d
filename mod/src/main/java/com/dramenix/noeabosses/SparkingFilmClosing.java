/*
 * Decides whether a party member takes part in another member's running Sparking film closing. It
 * reads SuperTakes' static CLOSES map, and the quest, dimension and endAt fields of its Run
 * entries, by reflection. A member qualifies only if ready, in a party, holding the accepted
 * quest, and near a party-owned enemy whose kill objective is already met. Some other member's run
 * for the same quest and level must also end within 64 blocks of the member, with that director's
 * actor standing on the end point. Link or reflective failures read as false.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestParty;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Checks whether a party member shares another member's running Sparking film closing. */
public final class SparkingFilmClosing {

    /**
     * Used both to grow the search box around the member and as a distance, compared squared as
     * 4096.
     */
    private static final double SCENE_REACH = 64.0;
    /**
     * An alternative tag by which an actor can name the director that owns its scene.
     */
    private static final String SCENE_OWNER_TAG = "dmzsparking.sceneOwner";

    private SparkingFilmClosing() {}

    public static boolean sharesActiveClosing(ServerLevel level, ServerPlayer member,
                                              String questKey) {
        if (member == null || level == null || member.m_284548_() != level
                || !member.m_6084_() || member.m_5833_()
                || !SparkingCompatibility.usesFilmParticipantPause(questKey)
                || !PartyManager.isInParty(member) || !SparkingCompatibility.filmParticipantReady(member)) {
            return false;
        }
        PlayerQuestData history = QuestParty.questData(member);
        QuestService.ResolvedQuest resolved = QuestService.resolveQuest(questKey);
        // The member must have accepted this quest, and the key must resolve to a quest whose
        // objectives can be checked.
        if (history == null || !history.isQuestAccepted(questKey) || resolved == null) return false;

        ClosingRuns runs = ClosingRuns.INSTANCE;
        if (runs == null) return false;
        try {
            // A static field, read with a null receiver; anything other than a non-empty Map means
            // no closing is running.
            Object closesValue = runs.closes().get(null);
            if (!(closesValue instanceof Map<?, ?> active) || active.isEmpty()) return false;

            List<ServerPlayer> party = PartyManager.getAllPartyMembers(member);
            // Candidates come from the area around the member's box widened by SCENE_REACH, and
            // are kept only when matchesObjective accepts them.
            List<LivingEntity> enemies = level.m_6443_(LivingEntity.class,
                    member.m_20191_().m_82400_(SCENE_REACH),
                    enemy -> matchesObjective(enemy, history, questKey, resolved.quest(), party));
            if (enemies.isEmpty()) return false;

            for (ServerPlayer director : party) {
                // The member cannot direct its own closing; directors in another level or failing
                // the entity check are skipped.
                if (director == member || director.m_284548_() != level || director.m_5833_()) continue;
                // Runs are looked up by the director's id.
                Object ending = active.get(director.m_20148_());
                // The director's run must be for this quest in this level, and its end point must
                // lie within 64 blocks of the member.
                if (ending == null || !questKey.equals(runs.quest().get(ending))
                        || !level.m_46472_().equals(runs.dimension().get(ending))
                        || !(runs.endAt().get(ending) instanceof Vec3 at)
                        || member.m_20182_().m_82557_(at) > SCENE_REACH * SCENE_REACH) {
                    continue;
                }
                for (LivingEntity enemy : enemies) {
                    CompoundTag tags = enemy.getPersistentData();
                    String directorId = director.m_20149_();
                    // The owner tags are compared with the director's id string. The end-point
                    // test needs a squared distance below 0.01, that is, within 0.1 block.
                    if ((!directorId.equals(tags.m_128461_("dmz_quest_owner"))
                            && !directorId.equals(tags.m_128461_(SCENE_OWNER_TAG)))
                            // Only the director's actor standing at the closing's end point counts.
                            || enemy.m_20182_().m_82557_(at) >= 0.01) continue;
                    return true;
                }
            }
        } catch (ReflectiveOperationException failure) {
            LogUtils.getLogger().warn(
                    "Could not resolve Sparking's shared film closing for {}", questKey, failure);
        }
        return false;
    }

    /**
     * Passes an enemy tagged with this quest and with an objective index that points at a kill
     * objective for its exact type, whose progress has reached the required count, and whose owner
     * tag matches a party member. For example, index 1 with 1 of 1 kills passes, while 0 of 1
     * fails.
     */
    private static boolean matchesObjective(LivingEntity enemy, PlayerQuestData history,
                                            String questKey, Quest quest,
                                            List<ServerPlayer> party) {
        CompoundTag tags = enemy.getPersistentData();
        if (!questKey.equals(tags.m_128461_("dmz_quest_key"))
                || !tags.m_128425_("dmz_quest_objective_index", 3)) return false;
        int index = tags.m_128451_("dmz_quest_objective_index");
        if (index < 0 || index >= quest.getObjectives().size()
                || !(quest.getObjectives().get(index) instanceof KillObjective objective)
                || objective.resolveEntityType() != enemy.m_6095_()
                || history.getObjectiveProgress(questKey, index)
                        < quest.getObjectiveRequired(history, questKey, index)) return false;
        String owner = tags.m_128461_("dmz_quest_owner");
        return party.stream().anyMatch(player -> owner.equals(player.m_20149_()));
    }

    /**
     * Resolved once, when first initialised, and null after a failure.
     */
    private record ClosingRuns(Field closes, Field quest, Field dimension, Field endAt) {
        private static final ClosingRuns INSTANCE = resolve();

        private static ClosingRuns resolve() {
            try {
                Class<?> takes = Class.forName("com.yami.dmzsparking.story.SuperTakes");
                Class<?> run = Class.forName("com.yami.dmzsparking.story.SuperTakes$Run");
                return new ClosingRuns(access(takes, "CLOSES"), access(run, "quest"),
                        access(run, "dimension"), access(run, "endAt"));
            } catch (ReflectiveOperationException | LinkageError failure) {
                LogUtils.getLogger().warn("Could not link Sparking's film closings", failure);
                return null;
            }
        }

        /**
         * Only fields declared on the class itself are found; refused access throws, so resolve
         * logs it.
         */
        private static Field access(Class<?> owner, String name) throws ReflectiveOperationException {
            Field field = owner.getDeclaredField(name);
            if (!field.trySetAccessible()) throw new IllegalAccessException(owner.getName() + "." + name);
            return field;
        }
    }
}
