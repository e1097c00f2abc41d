// Stand-in for the host mod's saga: an ordered list of quests with requirements and a current quest index
package com.dragonminez.common.quest;

import java.util.List;

public class Saga {
    private final String id;
    private final String name;
    private final List<Quest> quests;
    private final List<String> requirements;
    private int currentQuestIndex;

    public Saga(String id, String name, List<Quest> quests, List<String> requirements) {
        this.id = id;
        this.name = name;
        this.quests = quests;
        this.requirements = requirements;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public List<Quest> getQuests() {
        return this.quests;
    }

    public List<String> getRequirements() {
        return this.requirements;
    }

    public int getCurrentQuestIndex() {
        return this.currentQuestIndex;
    }

    public void setCurrentQuestIndex(int index) {
        this.currentQuestIndex = index;
    }
}
