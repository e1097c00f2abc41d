/*
 * Two tournament formats, each with a lowercase id used for lookup, a display title and an
 * airborne flag; next cycles through them in declaration order.
 */
package com.dramenix.noeabosses;

import java.util.Locale;

public enum TournamentArena {
    WORLD_TOURNAMENT("world_tournament", "Stage Battle", false),
    SKY_BATTLE("sky_battle", "Sky Flying Battle", true);

    private final String id;
    private final String title;
    private final boolean airborne;

    TournamentArena(String id, String title, boolean airborne) {
        this.id = id;
        this.title = title;
        this.airborne = airborne;
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    /**
     * True for flying battles that start above the shared tournament court.
     */
    public boolean airborne() {
        return airborne;
    }

    /**
     * Both supported formats share one tournament court.
     */
    public boolean usesTournamentCourt() {
        return true;
    }

    public TournamentArena next() {
        TournamentArena[] values = values();
        // Wraps around: SKY_BATTLE (ordinal 1) gives (1 + 1) % 2 = 0, which is WORLD_TOURNAMENT.
        return values[(ordinal() + 1) % values.length];
    }

    public static TournamentArena byId(String candidate) {
        // Null becomes an empty string and matching lowercases under Locale.ROOT, so "Sky_Battle"
        // resolves to SKY_BATTLE; any unmatched id, including null, falls back to
        // WORLD_TOURNAMENT.
        String normalized = candidate == null ? "" : candidate.toLowerCase(Locale.ROOT);
        for (TournamentArena value : values()) {
            if (value.id.equals(normalized)) {
                return value;
            }
        }
        return WORLD_TOURNAMENT;
    }
}
