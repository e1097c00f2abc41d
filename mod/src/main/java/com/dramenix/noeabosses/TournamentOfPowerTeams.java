/*
 * Packs a fighter's team slot and team name into one string and unpacks it again. encode writes
 * "team:<n>:<name>:<fighterId>", randomize prepends "random:" once, and decode strips that flag
 * before parsing. When the text isn't in team form, decode falls back to a plain fighter id with a
 * caller-supplied team, and decodeAll passes each element's list position as that fallback.
 * sanitizeTeamName removes the ":" separator so decode's four-way split stays aligned.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.List;

public final class TournamentOfPowerTeams {
    private static final String PREFIX = "team:";
    private static final String RANDOM_PREFIX = "random:";

    public static String encode(int team, String teamName, String fighterId) {
        String cleanName = sanitizeTeamName(teamName, team);
        return PREFIX + Math.max(0, team) + ":" + cleanName + ":" + fighterId;
    }

    public static String randomize(String encoded) {
        String value = encoded == null ? "" : encoded;
        return value.startsWith(RANDOM_PREFIX) ? value : RANDOM_PREFIX + value;
    }

    public static Entry decode(String encoded, int fallbackTeam) {
        String value = encoded == null ? "" : encoded;
        boolean randomPower = value.startsWith(RANDOM_PREFIX);
        if (randomPower) value = value.substring(RANDOM_PREFIX.length());
        if (value.startsWith(PREFIX)) {
            // The limit of 4 keeps any colons inside the fighter id, so "team:2:Red:a:b" yields
            // fighter id "a:b" on team 2.
            String[] parts = value.split(":", 4);
            if (parts.length == 4) {
                try {
                    int team = Math.max(0, Integer.parseInt(parts[1]));
                    return new Entry(parts[3], team, sanitizeTeamName(parts[2], team), true, randomPower);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Reached for text without the prefix or with an unparsable team number; fallback team 0
        // is labelled "Fighter 1".
        return new Entry(value, fallbackTeam, "Fighter " + (fallbackTeam + 1), false, randomPower);
    }

    public static java.util.List<Entry> decodeAll(java.util.List<String> encoded) {
        java.util.List<Entry> result = new ArrayList<>();
        int fallback = 0;
        if (encoded != null) for (String value : encoded) result.add(decode(value, fallback++));
        return result;
    }

    public static String sanitizeTeamName(String name, int team) {
        String clean = name == null ? "" : name.replace(":", "").strip();
        if (clean.length() > 16) clean = clean.substring(0, 16);
        return clean.isBlank() ? "Team " + (team + 1) : clean;
    }

    public record Entry(String fighterId, int team, String teamName, boolean teamMode, boolean randomPower) {}

    private TournamentOfPowerTeams() {
    }
}
