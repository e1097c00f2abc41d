// Stand-in for the host mod's quest definition: identity, texts, objectives, rewards, prerequisites, giver and claim mode
package com.dragonminez.common.quest;

import com.dragonminez.common.quest.objectives.KillObjective;
import java.util.List;

public class Quest {
    public enum QuestType {
        SAGA, SIDEQUEST
    }

    public enum ClaimMode {
        NPC, TREE, TREE_OR_NPC
    }

    private final int id;
    private final String stringId;
    private final QuestType type;
    private final String title;
    private final String description;
    private final String category;
    private final boolean parallelObjectives;
    private final boolean partyScaling;
    private final List<QuestObjective> objectives;
    private final List<QuestReward> rewards;
    private final QuestPrerequisites prerequisites;
    private final List<String> startRequirements;
    private final String questGiver;
    private final String turnIn;
    private final boolean secret;
    private final ClaimMode claimMode;

    public Quest(int id, String stringId, QuestType type, String title, String description, String category,
                 boolean parallelObjectives, boolean partyScaling, List<QuestObjective> objectives, List<QuestReward> rewards,
                 QuestPrerequisites prerequisites, List<String> startRequirements, String questGiver, String turnIn,
                 boolean secret, ClaimMode claimMode) {
        this.id = id;
        this.stringId = stringId;
        this.type = type;
        this.title = title;
        this.description = description;
        this.category = category;
        this.parallelObjectives = parallelObjectives;
        this.partyScaling = partyScaling;
        this.objectives = objectives;
        this.rewards = rewards;
        this.prerequisites = prerequisites;
        this.startRequirements = startRequirements;
        this.questGiver = questGiver;
        this.turnIn = turnIn;
        this.secret = secret;
        this.claimMode = claimMode;
    }

    public int getId() {
        return this.id;
    }

    public String getStringId() {
        return this.stringId;
    }

    public String getEffectiveId() {
        return this.stringId != null && !this.stringId.isEmpty() ? this.stringId : String.valueOf(this.id);
    }

    public QuestType getType() {
        return this.type;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public String getCategory() {
        return this.category;
    }

    public boolean isParallelObjectives() {
        return this.parallelObjectives;
    }

    public boolean isPartyScaling() {
        return this.partyScaling;
    }

    public List<QuestObjective> getObjectives() {
        return this.objectives;
    }

    public List<QuestReward> getRewards() {
        return this.rewards;
    }

    public QuestPrerequisites getPrerequisites() {
        return this.prerequisites;
    }

    public List<String> getStartRequirements() {
        return this.startRequirements;
    }

    public String getQuestGiver() {
        return this.questGiver;
    }

    public String getTurnIn() {
        return this.turnIn;
    }

    public boolean isSecret() {
        return this.secret;
    }

    public ClaimMode getClaimMode() {
        return this.claimMode;
    }

    private int scale(int partySize) {
        return this.partyScaling ? Math.max(1, partySize) : 1;
    }

    public double getScaledKillHealth(KillObjective kill, int partySize) {
        return kill.getHealth() * scale(partySize);
    }

    public double getScaledKillMeleeDamage(KillObjective kill, int partySize) {
        return kill.getMeleeDamage();
    }

    public double getScaledKillKiDamage(KillObjective kill, int partySize) {
        return kill.getKiDamage();
    }

    public int getObjectiveRequired(PlayerQuestData data, String questKey, int index) {
        return index < 0 || index >= this.objectives.size() ? 0 : this.objectives.get(index).getRequired();
    }
}
