/*
 * Tracks one participant's attack pulses. It rejects out-of-order sequence numbers, limits
 * accepted pulses over a rolling 20-tick window, and queues up to two pulses for the state machine
 * to consume.
 */
package com.dramenix.noeabosses;

import java.util.ArrayDeque;

/** Ordered-input and rolling one-second rate-limit state. */
final class CloseRangeCombatPulseState {
    private final ArrayDeque<Long> acceptedAt = new ArrayDeque<>();
    private int lastSequence;
    private int pending;
    /**
     * Starts far in the past but a quarter of the long range, which leaves headroom so gameTime
     * minus this value cannot overflow.
     */
    private long lastPulseAt = Long.MIN_VALUE / 4L;

    boolean acceptOrdered(int sequence, long gameTime, int pulsesPerSecond) {
        // lastSequence starts at 0, so the first ordered pulse needs a sequence of at least 1.
        if (sequence <= lastSequence) {
            return false;
        }
        lastSequence = sequence;
        return accept(gameTime, pulsesPerSecond);
    }

    boolean accept(long gameTime, int pulsesPerSecond) {
        // Drops timestamps 20 or more ticks old. With a limit of 8 and pulses at ticks 100–107, a
        // pulse at 108 is rejected but one at 120 is accepted.
        while (!acceptedAt.isEmpty() && acceptedAt.peekFirst() <= gameTime - 20L) {
            acceptedAt.removeFirst();
        }
        if (acceptedAt.size() >= Math.max(1, pulsesPerSecond)) {
            return false;
        }
        acceptedAt.addLast(gameTime);
        lastPulseAt = gameTime;
        // At most two pulses stay queued; extra rapid input does not add more.
        pending = Math.min(2, pending + 1);
        return true;
    }

    /**
     * Seeds the first pulse without checking the rate limit or changing lastSequence.
     */
    void acceptInitial(long gameTime) {
        acceptedAt.addLast(gameTime);
        lastPulseAt = gameTime;
        pending = 1;
    }

    boolean consume() {
        if (pending <= 0) {
            return false;
        }
        pending--;
        return true;
    }

    void keepFresh(long gameTime) {
        // Keeps lastPulseAt no more than 4 ticks behind gameTime, so callers see a recent pulse
        // while this is called.
        if (lastPulseAt < gameTime - 4L) {
            lastPulseAt = gameTime - 4L;
        }
    }

    long lastPulseAt() {
        return lastPulseAt;
    }
}
