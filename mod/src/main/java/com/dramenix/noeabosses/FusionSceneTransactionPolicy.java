/*
 * Maps a fusion formation scene's method, state, start and current ticks, lock validity and commit
 * flag to a single decision: cancel, wait, commit, or reject a repeated commit.
 */
package com.dramenix.noeabosses;

/** Decides whether a fusion formation scene waits, commits, rejects a replay or cancels. */
public final class FusionSceneTransactionPolicy {
    private FusionSceneTransactionPolicy() {
    }

    public enum Decision {
        WAIT,
        COMMIT,
        REJECT_REPLAY,
        CANCEL
    }

    public static Decision decide(FusionMethod method,
            FusionLifecycleState state,
            long startedAt,
            long now,
            boolean locksValid,
            boolean alreadyCommitted) {
        // The cancel checks run first, so an expired scene or one with invalid locks cancels even
        // when it has already committed.
        if (!FusionSceneTimeline.supports(method)
                || state != FusionLifecycleState.FORMATION
                || !locksValid
                || FusionSceneTimeline.expired(method, startedAt, now)) {
            return Decision.CANCEL;
        }
        if (!FusionSceneTimeline.atOrPastCommit(method, startedAt, now)) {
            return Decision.WAIT;
        }
        // Once past the commit point, a set commit flag yields REJECT_REPLAY instead of a second
        // COMMIT.
        return alreadyCommitted ? Decision.REJECT_REPLAY : Decision.COMMIT;
    }
}
