/*
 * Tracks a fixed eight-entrant single-elimination bracket. Matches 0-3 pair adjacent entrants (0 v
 * 1, 2 v 3, ...), matches 4 and 5 take the winners of 0/1 and 2/3, and match 6 is the final.
 * Results must be recorded strictly in order through resolve, with next giving the first undecided
 * match, and left and right return -1 while a feeding match is undecided. A match between two NPC
 * entrants can be decided by simulate instead of a fight.
 */
package com.dramenix.noeabosses;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/** 8-entrant and seven-match elimination bracket state. */
public final class TournamentBracket {
    public record Entrant(UUID player, String fighter, String name, double power) {
        public boolean npc() { return player == null; }
    }

    private final List<Entrant> entrants;
    /**
     * Indexed by match number; -1 marks an undecided match.
     */
    private final int[] winners = {-1, -1, -1, -1, -1, -1, -1};
    private final boolean[] withdrawn = new boolean[8];

    public TournamentBracket(List<Entrant> entrants) {
        if (entrants.size() != 8)
            throw new IllegalArgumentException("Exactly eight entrants required");
        Set<UUID> participants = new HashSet<>();
        for (Entrant entrant : entrants) {
            // NPC entrants (null player) skip the uniqueness check, so several NPCs may appear,
            // while a repeated player UUID is rejected.
            if (entrant == null || entrant.name() == null || !entrant.npc() && !participants.add(entrant.player()))
                throw new IllegalArgumentException("Invalid or duplicate entrant");
        }
        this.entrants = List.copyOf(entrants);
    }

    public List<Entrant> entrants() { return entrants; }

    public int next() {
        for (int i = 0; i < 7; i++)
            if (winners[i] < 0) return i;
        return -1;
    }

    public int left(int match) {
        check(match);
        return match < 4 ? match * 2 : winners[(match - 4) * 2];
    }

    public int right(int match) {
        check(match);
        return match < 4 ? match * 2 + 1 : winners[(match - 4) * 2 + 1];
    }

    public int winner(int match) { check(match); return winners[match]; }

    public boolean withdrawn(int entrant) { return withdrawn[entrant]; }

    public void withdraw(UUID player) {
        for (int i = 0; i < 8; i++)
            if (player.equals(entrants.get(i).player())) withdrawn[i] = true;
    }

    public void resolve(int match, int winner) {
        // Only the current next() match may be resolved, and the winner must be one of its two
        // entrant indices; e.g. with matches 0 and 1 won by entrants 1 and 2, match 4 accepts only
        // 1 or 2.
        if (match != next() || winner != left(match) && winner != right(match) || winner < 0)
            throw new IllegalStateException("Stale or invalid bracket result");
        winners[match] = winner;
    }

    public boolean npcOnly(int match) {
        return left(match) >= 0 && right(match) >= 0
                && entrants.get(left(match)).npc() && entrants.get(right(match)).npc();
    }

    /** Deterministic, power-weighted winner for the next NPC-only match. */
    public int simulate(int match, long seed) {
        if (match != next() || !npcOnly(match))
            throw new IllegalStateException("Only the next NPC match can be skipped");
        double leftPower = safe(entrants.get(left(match)).power());
        double rightPower = safe(entrants.get(right(match)).power());
        // The left side's win chance is its share of the combined power, clamped to 0.15..0.85;
        // e.g. powers 9000 and 1000 give 0.9, capped to 0.85, and equal powers give 0.5.
        double favorite = Math.max(0.15, Math.min(0.85, leftPower / (leftPower + rightPower)));
        // The seed is mixed with the match number, so the same seed and bracket always produce the
        // same winner for a given match.
        return new Random(seed ^ (match * 341873128712L)).nextDouble() < favorite ? left(match) : right(match);
    }

    /**
     * Non-finite powers count as 1 and finite ones are clamped to 1..1e15, so the ratio in
     * simulate never divides by zero.
     */
    private static double safe(double value) { return Double.isFinite(value) ? Math.max(1.0, Math.min(1.0e15, value)) : 1.0; }
    private static void check(int match) {
        if (match < 0 || match > 6) throw new IllegalArgumentException("Invalid match");
    }
}
