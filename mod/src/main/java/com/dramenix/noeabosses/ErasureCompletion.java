package com.dramenix.noeabosses;

/** Decides whether the completion message stays hidden around the player's death and respawn. */
public final class ErasureCompletion {
    private boolean sawDeath, finished;

    /** A different body, or a living one after a death or past 20 ticks, finishes this for good. */
    public boolean hidden(boolean sameBody, boolean alive, long ticksSinceCompletion) {
        if (finished) return false;
        if (!sameBody || alive && (sawDeath || ticksSinceCompletion > 20L)) {
            finished = true; return false;
        }
        if (!alive) { sawDeath = true; return true; }
        return !sawDeath && ticksSinceCompletion <= 20L;
    }
}
