/*
 * Four difficulty levels, each turning a contender's scaled maximum health into opponent health
 * through a configured per-level multiplier.
 */
package com.dramenix.noeabosses;

import net.minecraftforge.common.ForgeConfigSpec;

/** Tournament difficulty levels and their opponent health multipliers. */
public enum TournamentDifficulty {
    EASY("Easy", 2), NORMAL("Normal", 3), HARD("Hard", 5), EXTREME("Extreme", 10);

    private final String title;
    private final int health;

    TournamentDifficulty(String title, int health) {
        this.title = title;
        this.health = health;
    }

    public String title() {
        return title;
    }

    /** Reads the configured health multiplier for this difficulty. */
    public int healthMultiplier() {
        return switch (this) {
            case EASY -> V1Config.value(V1Config.EASY_HEALTH);
            case NORMAL -> V1Config.value(V1Config.NORMAL_HEALTH);
            case HARD -> V1Config.value(V1Config.HARD_HEALTH);
            case EXTREME -> V1Config.value(V1Config.EXTREME_HEALTH);
        };
    }

    /** Applies the health multiplier to the given maximum health, capped at 2.5e8. */
    public double opponentHealth(double scaledContenderMaxHealth) {
        // Non-finite input counts as 1 and anything below 1 is raised to 1; e.g. a 2000-health
        // contender with multiplier 3 gives 6000, and NaN gives just the multiplier.
        double base = Math.max(1.0, Double.isFinite(scaledContenderMaxHealth) ? scaledContenderMaxHealth : 1.0);
        return Math.min(2.5e8, base * healthMultiplier());
    }

    public TournamentDifficulty next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public static TournamentDifficulty byId(String id) {
        // Matches enum names case-insensitively, so "hard" gives HARD; null or unknown ids fall
        // back to NORMAL.
        for (TournamentDifficulty value : values())
            if (value.name().equalsIgnoreCase(id))
                return value;
        return NORMAL;
    }
}
