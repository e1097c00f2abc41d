// Stand-in for the host mod's per-player quest progress: accepted, failed and completed quests, objective progress, difficulty, claimed rewards, unlocked sagas, saved to NBT in its own shape
package com.dragonminez.common.quest;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class PlayerQuestData {
    private final Set<String> accepted = new LinkedHashSet<>();
    private final Set<String> completed = new LinkedHashSet<>();
    private final Set<String> failed = new LinkedHashSet<>();
    private final Set<String> unlockedSagas = new LinkedHashSet<>();
    private final Map<String, Map<Integer, Integer>> progress = new LinkedHashMap<>();
    private final Map<String, Set<Integer>> claimedRewards = new LinkedHashMap<>();
    private final Map<String, Difficulty> difficulties = new LinkedHashMap<>();
    private String migratedFor;
    private boolean inParty;

    public static String sagaQuestKey(String sagaId, int questId) {
        return sagaId + ":" + questId;
    }

    public boolean isQuestAccepted(String key) {
        return this.accepted.contains(key);
    }

    public boolean isQuestCompleted(String key) {
        return this.completed.contains(key);
    }

    public void completeQuest(String key) {
        this.accepted.remove(key);
        this.failed.remove(key);
        this.completed.add(key);
    }

    public void completeWithoutRewards(String key, int rewardCount) {
        completeQuest(key);
        Set<Integer> claimed = this.claimedRewards.computeIfAbsent(key, ignored -> new LinkedHashSet<>());
        for (int index = 0; index < rewardCount; index++) claimed.add(index);
    }

    public Set<String> getAcceptedQuestIds() {
        return this.accepted;
    }

    public Set<String> getCompletedQuestIds() {
        return this.completed;
    }

    public int getObjectiveProgress(String key, int objective) {
        return this.progress.getOrDefault(key, Map.of()).getOrDefault(objective, 0);
    }

    public void setObjectiveProgress(String key, int objective, int value) {
        this.progress.computeIfAbsent(key, ignored -> new LinkedHashMap<>()).put(objective, value);
    }

    public boolean isRewardClaimed(String key, int reward) {
        return this.claimedRewards.getOrDefault(key, Set.of()).contains(reward);
    }

    public Difficulty getQuestDifficulty(String key) {
        return this.difficulties.getOrDefault(key, Difficulty.NORMAL);
    }

    public void setQuestDifficulty(String key, Difficulty difficulty) {
        this.difficulties.put(key, difficulty);
    }

    public void setSagaUnlocked(String saga, boolean unlocked) {
        if (unlocked) this.unlockedSagas.add(saga);
        else this.unlockedSagas.remove(saga);
    }

    public String getMigratedFor() {
        return this.migratedFor;
    }

    public void setMigratedFor(String version) {
        this.migratedFor = version;
    }

    public boolean isInParty() {
        return this.inParty;
    }

    /** Accepts the quest anew: its progress and claimed rewards start over. */
    public void acceptQuest(String key) {
        this.failed.remove(key);
        this.accepted.add(key);
        this.progress.remove(key);
        this.claimedRewards.remove(key);
    }

    public boolean isQuestFailed(String key) {
        return this.failed.contains(key);
    }

    public void failQuest(String key) {
        if (this.accepted.remove(key)) this.failed.add(key);
    }

    public void restartFailedQuest(String key) {
        if (this.failed.contains(key)) acceptQuest(key);
    }

    public void restartCompletedQuest(String key) {
        if (this.completed.remove(key)) acceptQuest(key);
    }

    public Set<Integer> getClaimedRewards(String key) {
        return this.claimedRewards.computeIfAbsent(key, ignored -> new LinkedHashSet<>());
    }

    /** The host's saved shape: the quest rows and saga unlocks in questState, the difficulty and migration version at the root. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("difficulty", Difficulty.NORMAL.name());
        CompoundTag core = new CompoundTag();
        ListTag quests = new ListTag();
        Set<String> keys = new LinkedHashSet<>(this.accepted);
        keys.addAll(this.failed);
        keys.addAll(this.completed);
        for (String key : keys) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("questId", key);
            row.m_128359_("status", this.completed.contains(key) ? "SUCCESS" : this.failed.contains(key) ? "FAILED" : "ACCEPTED");
            CompoundTag objectives = new CompoundTag();
            this.progress.getOrDefault(key, Map.of()).forEach((objective, value) -> objectives.m_128405_(String.valueOf(objective), value));
            row.m_128365_("objectives", objectives);
            CompoundTag rewards = new CompoundTag();
            for (int reward : this.claimedRewards.getOrDefault(key, Set.of())) rewards.m_128344_(String.valueOf(reward), (byte) 1);
            row.m_128365_("rewards", rewards);
            row.m_128359_("difficulty", getQuestDifficulty(key).name());
            quests.add(row);
        }
        core.m_128365_("quests", quests);
        CompoundTag sagas = new CompoundTag();
        for (String saga : this.unlockedSagas) sagas.m_128379_(saga, true);
        core.m_128365_("sagaUnlocks", sagas);
        tag.m_128365_("questState", core);
        if (this.migratedFor != null) tag.m_128359_("migratedFor", this.migratedFor);
        return tag;
    }

    public void load(CompoundTag tag) {
        this.accepted.clear();
        this.failed.clear();
        this.completed.clear();
        this.unlockedSagas.clear();
        this.progress.clear();
        this.claimedRewards.clear();
        this.difficulties.clear();
        CompoundTag core = tag.m_128425_("questState", 10) ? tag.m_128469_("questState") : tag;
        ListTag quests = core.m_128437_("quests", 10);
        for (int index = 0; index < quests.size(); index++) {
            CompoundTag row = quests.m_128728_(index);
            String key = row.m_128461_("questId");
            switch (row.m_128461_("status")) {
                case "SUCCESS" -> this.completed.add(key);
                case "FAILED" -> this.failed.add(key);
                case "ACCEPTED" -> this.accepted.add(key);
                default -> {
                }
            }
            CompoundTag objectives = row.m_128469_("objectives");
            for (String objective : objectives.m_128431_()) setObjectiveProgress(key, Integer.parseInt(objective), objectives.m_128451_(objective));
            CompoundTag rewards = row.m_128469_("rewards");
            for (String reward : rewards.m_128431_()) if (rewards.m_128445_(reward) != 0) getClaimedRewards(key).add(Integer.parseInt(reward));
            if (row.m_128441_("difficulty")) this.difficulties.put(key, Difficulty.fromName(row.m_128461_("difficulty")));
        }
        CompoundTag sagas = core.m_128469_("sagaUnlocks");
        for (String saga : sagas.m_128431_()) if (sagas.m_128471_(saga)) this.unlockedSagas.add(saga);
        this.migratedFor = tag.m_128441_("migratedFor") ? tag.m_128461_("migratedFor") : null;
    }
}
