/*
 * Lists the tournament power settings, each with a stored id, a display title, a scale factor and
 * a flag for paying training points. The four MATCH_ modes are tied to TournamentDifficulty
 * through matchedDifficulty and matched, which invert each other for those modes. byId turns a
 * saved id back into a mode, and next steps through the constants for cycling.
 */
package com.dramenix.noeabosses;

import java.util.Locale;

public enum TournamentPowerMode {
    /**
     * Only this constant passes true for rewardsTrainingPoints, so TournamentRewardPolicy pays
     * nothing under any other mode.
     */
    CORRECT_STATS("correct_stats", "Correct Stats", 1.0, true),
    EASY("easy", "Easy", 0.25, false),
    NORMAL("normal", "Normal", 0.60, false),
    HARD("hard", "Hard", 1.75, false),
    EXTREME("extreme", "Extreme", 4.0, false),
    MATCH_PLAYER("match_player", "Match: Normal (3x HP)", 1.0, false),
    BASE_MOD("base_mod", "Base Mod Power", 1.0, false),
    MATCH_EASY("match_easy", "Match: Easy (2x HP)", 1.0, false),
    MATCH_HARD("match_hard", "Match: Hard (5x HP)", 1.0, false),
    MATCH_EXTREME("match_extreme", "Match: Extreme (10x HP)", 1.0, false);

    private final String id;
    private final String title;
    private final double scale;
    private final boolean rewardsTrainingPoints;

    TournamentPowerMode(String id, String title, double scale, boolean rewardsTrainingPoints) {
        this.id = id;
        this.title = title;
        this.scale = scale;
        this.rewardsTrainingPoints = rewardsTrainingPoints;
    }

    public String id() {
        return this.id;
    }

    public String title() {
        return this.title;
    }

    public double scale() {
        return this.scale;
    }

    public boolean rewardsTrainingPoints() {
        return this.rewardsTrainingPoints;
    }

    public boolean matchesPlayer() {
        return this == MATCH_PLAYER
                || this == MATCH_EASY || this == MATCH_HARD || this == MATCH_EXTREME;
    }

    public TournamentDifficulty matchedDifficulty() {
        return switch (this) {
            case MATCH_EASY -> TournamentDifficulty.EASY;
            case MATCH_HARD -> TournamentDifficulty.HARD;
            case MATCH_EXTREME -> TournamentDifficulty.EXTREME;
            // Non-match modes also report NORMAL here, so check matchesPlayer before relying on
            // this value.
            default -> TournamentDifficulty.NORMAL;
        };
    }

    public static TournamentPowerMode matched(TournamentDifficulty d) {
        return switch (d) {
            case EASY -> MATCH_EASY;
            case HARD -> MATCH_HARD;
            case EXTREME -> MATCH_EXTREME;
            default -> MATCH_PLAYER;
        };
    }

    public boolean keepsBaseModStats() {
        return this == BASE_MOD;
    }

    public TournamentPowerMode next() {
        TournamentPowerMode[] values = values();
        // Wraps by declaration order, so MATCH_EXTREME goes back to CORRECT_STATS and reordering
        // the constants changes the cycle.
        return values[(this.ordinal() + 1) % values.length];
    }

    public static TournamentPowerMode byId(String id) {
        if (id != null) {
            String normalized = id.toLowerCase(Locale.ROOT);
            for (TournamentPowerMode mode : values()) {
                if (mode.id.equals(normalized)) {
                    return mode;
                }
            }
        }
        // Null or unknown ids, compared lower-cased under Locale.ROOT, default to CORRECT_STATS.
        return CORRECT_STATS;
    }
}
