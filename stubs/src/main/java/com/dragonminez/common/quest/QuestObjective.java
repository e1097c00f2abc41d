// Stand-in for the host mod's quest objective: its kind and required count
package com.dragonminez.common.quest;

public abstract class QuestObjective {
    public enum ObjectiveType {
        KILL, ITEM, TALK, LOCATION
    }

    private final ObjectiveType type;
    private final int required;

    protected QuestObjective(ObjectiveType type, int required) {
        this.type = type;
        this.required = required;
    }

    public ObjectiveType getType() {
        return this.type;
    }

    public int getRequired() {
        return this.required;
    }

    public boolean isPlaceholder() {
        return this.required <= 0;
    }
}
