// Stand-in for the host mod's per-player quest progress: accepted and completed quests, objective progress, difficulty, claimed rewards, unlocked sagas, saved to NBT
package com.dragonminez.common.quest;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;

public class PlayerQuestData {
    private final Set<String> accepted = new LinkedHashSet<>();
    private final Set<String> completed = new LinkedHashSet<>();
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

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Accepted", String.join("\n", this.accepted));
        tag.m_128359_("Completed", String.join("\n", this.completed));
        tag.m_128359_("UnlockedSagas", String.join("\n", this.unlockedSagas));
        CompoundTag progressTag = new CompoundTag();
        this.progress.forEach((key, rows) -> {
            CompoundTag row = new CompoundTag();
            rows.forEach((objective, value) -> row.m_128405_(String.valueOf(objective), value));
            progressTag.m_128365_(key, row);
        });
        tag.m_128365_("Progress", progressTag);
        CompoundTag claimedTag = new CompoundTag();
        this.claimedRewards.forEach((key, rewards) -> claimedTag.m_128385_(key, rewards.stream().mapToInt(Integer::intValue).toArray()));
        tag.m_128365_("ClaimedRewards", claimedTag);
        CompoundTag difficultyTag = new CompoundTag();
        this.difficulties.forEach((key, difficulty) -> difficultyTag.m_128359_(key, difficulty.name()));
        tag.m_128365_("Difficulties", difficultyTag);
        if (this.migratedFor != null) tag.m_128359_("MigratedFor", this.migratedFor);
        return tag;
    }

    public void load(CompoundTag tag) {
        split(tag.m_128461_("Accepted"), this.accepted);
        split(tag.m_128461_("Completed"), this.completed);
        split(tag.m_128461_("UnlockedSagas"), this.unlockedSagas);
        this.progress.clear();
        CompoundTag progressTag = tag.m_128469_("Progress");
        for (String key : progressTag.m_128431_()) {
            CompoundTag row = progressTag.m_128469_(key);
            for (String objective : row.m_128431_()) setObjectiveProgress(key, Integer.parseInt(objective), row.m_128451_(objective));
        }
        this.claimedRewards.clear();
        CompoundTag claimedTag = tag.m_128469_("ClaimedRewards");
        for (String key : claimedTag.m_128431_()) {
            Set<Integer> rewards = new LinkedHashSet<>();
            for (int reward : claimedTag.m_128465_(key)) rewards.add(reward);
            this.claimedRewards.put(key, rewards);
        }
        this.difficulties.clear();
        CompoundTag difficultyTag = tag.m_128469_("Difficulties");
        for (String key : difficultyTag.m_128431_()) this.difficulties.put(key, Difficulty.fromName(difficultyTag.m_128461_(key)));
        this.migratedFor = tag.m_128441_("MigratedFor") ? tag.m_128461_("MigratedFor") : null;
    }

    private static void split(String joined, Set<String> into) {
        into.clear();
        for (String value : joined.split("\n")) if (!value.isEmpty()) into.add(value);
    }
}
