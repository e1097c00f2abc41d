// Stand-in for the host mod's quest prerequisites: conditions on completed quests joined by AND or OR, nestable
package com.dragonminez.common.quest;

import java.util.List;

public record QuestPrerequisites(Operator operator, List<Condition> conditions) {
    public enum Operator {
        AND, OR
    }

    public boolean isMet(PlayerQuestData data) {
        return this.operator == Operator.AND ? this.conditions.stream().allMatch(condition -> condition.isMet(data))
                : this.conditions.stream().anyMatch(condition -> condition.isMet(data));
    }

    public static final class Condition {
        private final String sagaId;
        private final Integer questId;
        private final String questKey;
        private final QuestPrerequisites nested;

        private Condition(String sagaId, Integer questId, String questKey, QuestPrerequisites nested) {
            this.sagaId = sagaId;
            this.questId = questId;
            this.questKey = questKey;
            this.nested = nested;
        }

        public static Condition sagaQuest(String sagaId, int questId) {
            return new Condition(sagaId, questId, PlayerQuestData.sagaQuestKey(sagaId, questId), null);
        }

        public static Condition quest(String questKey) {
            return new Condition(null, null, questKey, null);
        }

        public static Condition nestedGroup(QuestPrerequisites nested) {
            return new Condition(null, null, null, nested);
        }

        public boolean isNestedGroup() {
            return this.nested != null;
        }

        public QuestPrerequisites getNested() {
            return this.nested;
        }

        public String getSagaId() {
            return this.sagaId;
        }

        public Integer getQuestId() {
            return this.questId;
        }

        public boolean isMet(PlayerQuestData data) {
            return this.nested != null ? this.nested.isMet(data) : data.isQuestCompleted(this.questKey);
        }
    }
}
