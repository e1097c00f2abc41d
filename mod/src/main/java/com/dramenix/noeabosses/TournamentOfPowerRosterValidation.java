/*
 * Checks a client-requested Tournament of Power roster against the fighters the server advertised
 * and the number of player places, and returns either the accepted slots in order or the first
 * error found. Each requested string is decoded by TournamentOfPowerTeams.decode and its stripped
 * fighter id is checked for blank, unavailable, duplicate and team range, in that order. Every
 * slot must agree on team or free-for-all mode. The failing 1-based slot is reported, or 0 for
 * roster-wide errors.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Server-side validation of requested Tournament of Power rosters and teams. */
public final class TournamentOfPowerRosterValidation {
    /**
     * Combined cap for player and NPC fighters; player places are reserved out of it before NPC
     * slots are counted.
     */
    public static final int MAX_FIGHTERS = 20;
    /**
     * Team indexes are 0-based, so accepted values are 0 to 19, and messages show them as 1 to 20.
     */
    public static final int MAX_TEAMS = 20;

    private TournamentOfPowerRosterValidation() {
    }

    public static Result validate(List<String> requested, Set<String> advertised, int playerCompetitors) {
        List<String> values = requested == null ? List.of() : requested;
        // Null inputs become empty collections; an empty advertised set makes every named fighter
        // fail as unavailable.
        Set<String> allowed = advertised == null ? Set.of() : advertised;
        // Clamps the player count to 0..20. Example: 3 players reserve 3 places, leaving npcLimit
        // 17; 25 players leave no NPC room.
        int reserved = Math.max(0, Math.min(MAX_FIGHTERS, playerCompetitors));
        int npcLimit = MAX_FIGHTERS - reserved;
        if (values.size() > npcLimit) {
            // Names the first slot that does not fit: with npcLimit 17 and 18 requests, slot 18 is
            // reported.
            int invalidSlot = npcLimit + 1;
            return Result.error(invalidSlot,
                    "slot " + invalidSlot + " exceeds the 20-fighter limit after reserving "
                            + reserved + " player " + (reserved == 1 ? "place" : "places") + ".");
        }
        List<Slot> slots = new ArrayList<>();
        Set<String> unique = new LinkedHashSet<>();
        Set<Integer> teams = new HashSet<>();
        // Null until the first slot fixes the mode, and still null for an empty roster, which
        // later counts as free-for-all.
        Boolean teamMode = null;
        for (int index = 0; index < values.size(); index++) {
            int slotNumber = index + 1;
            TournamentOfPowerTeams.Entry entry =
                    TournamentOfPowerTeams.decode(values.get(index), index);
            // Ids are stored stripped as well as checked stripped, so ' x ' and 'x' count as the
            // same fighter.
            String fighterId = entry.fighterId() == null ? "" : entry.fighterId().strip();
            if (fighterId.isBlank()) {
                return Result.error(slotNumber, "slot " + slotNumber + " has no fighter id.");
            }
            if (!allowed.contains(fighterId)) {
                return Result.error(slotNumber, "slot " + slotNumber
                        + " requests unavailable fighter '" + fighterId
                        + "'. Reopen the Zeno roster to refresh server availability.");
            }
            if (!unique.add(fighterId)) {
                return Result.error(slotNumber, "slot " + slotNumber
                        + " duplicates fighter '" + fighterId + "'.");
            }
            if (entry.team() < 0 || entry.team() >= MAX_TEAMS) {
                return Result.error(slotNumber, "slot " + slotNumber
                        + " uses invalid team " + (entry.team() + 1) + ".");
            }
            if (teamMode == null) {
                teamMode = entry.teamMode();
            } else if (teamMode != entry.teamMode()) {
                return Result.error(slotNumber,
                        "slot " + slotNumber + " mixes team and free-for-all roster data.");
            }
            teams.add(entry.team());
            slots.add(new Slot(slotNumber, new TournamentOfPowerTeams.Entry(
                    fighterId, entry.team(), entry.teamName(),
                    entry.teamMode(), entry.randomPower())));
        }
        // Players count toward the minimum of two: two players and no NPCs pass, one player and no
        // NPCs fail.
        if (slots.size() + reserved < 2) {
            return Result.error(0, "choose enough fighters for at least two active competitors.");
        }
        boolean isTeamMode = Boolean.TRUE.equals(teamMode);
        if (isTeamMode) {
            if (reserved > 0) {
                // Reserved players are counted as team 0, so NPCs on any single other team are
                // enough for two teams.
                teams.add(0);
            }
            if (teams.size() < 2) {
                return Result.error(0, "team battle needs active fighters on at least two teams.");
            }
        }
        return new Result(List.copyOf(slots), isTeamMode, 0, "");
    }

    public record Slot(int number, TournamentOfPowerTeams.Entry entry) {
    }

    /**
     * Success carries an empty error and invalidSlot 0; roster-wide errors also use slot 0, so
     * test valid() rather than invalidSlot.
     */
    public record Result(List<Slot> slots, boolean teamMode, int invalidSlot, String error) {
        private static Result error(int slot, String message) {
            return new Result(List.of(), false, slot, message);
        }

        public boolean valid() {
            return error == null || error.isBlank();
        }
    }
}
