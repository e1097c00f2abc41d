/*
 * Accepts breakout presses only with a strictly rising sequence and at most capPerSecond presses
 * in the last 20 ticks, and counts a chain of accepted presses that restarts after too long a gap.
 */
package com.dramenix.noeabosses;

import java.util.ArrayDeque;

/** Pure sequence, burst, and reset-window validation for breakout button pressure. */
final class GrabBreakoutState {
    private final ArrayDeque<Long> acceptedAt = new ArrayDeque<>();
    private int lastSequence;
    /**
     * Starts far in the past so the first accepted press sees a large gap and resets progress, and
     * a quarter of the minimum keeps now minus it from overflowing.
     */
    private long lastAcceptedAt = Long.MIN_VALUE / 4L;
    private int progress;

    boolean accept(int sequence, long now, int capPerSecond, int chainGapTicks) {
        // lastSequence starts at 0, so a sequence of 0 or below is never accepted; a press later
        // rejected by the cap still advances it.
        if (sequence <= lastSequence) return false;
        lastSequence = sequence;
        while (!acceptedAt.isEmpty() && acceptedAt.peekFirst() <= now - 20L) {
            acceptedAt.removeFirst();
        }
        if (acceptedAt.size() >= Math.max(1, capPerSecond)) return false;
        // Example: with a gap of 5, presses at ticks 10 and 14 give progress 2, and a press at 21
        // resets it to 1.
        if (now - lastAcceptedAt > Math.max(1, chainGapTicks)) progress = 0;
        acceptedAt.addLast(now);
        lastAcceptedAt = now;
        progress++;
        return true;
    }

    int progress() {
        return progress;
    }
}
