// Stand-in for the host mod's quest difficulty: health and damage multipliers for quest enemies
package com.dragonminez.common.quest;

import java.util.Locale;

public enum Difficulty {
    EASY(0.75D, 0.75D),
    NORMAL(1.0D, 1.0D),
    HARD(1.5D, 1.5D);

    private final double hpMultiplier;
    private final double damageMultiplier;

    Difficulty(double hpMultiplier, double damageMultiplier) {
        this.hpMultiplier = hpMultiplier;
        this.damageMultiplier = damageMultiplier;
    }

    public double hpMultiplier() {
        return this.hpMultiplier;
    }

    public double damageMultiplier() {
        return this.damageMultiplier;
    }

    public static Difficulty fromName(String name) {
        if (name != null) {
            for (Difficulty difficulty : values()) if (difficulty.name().equals(name.toUpperCase(Locale.ROOT))) return difficulty;
        }
        return NORMAL;
    }
}
