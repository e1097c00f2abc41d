package com.dramenix.noeabosses;

/** Recognizes two distinct taps separated by a real release. */
public final class DeliberateDoubleTap {
    private long first = -1;
    private boolean down;
    private boolean released;

    public void reset() {
        first = -1;
        down = false;
        released = false;
    }

    /** @return true only on the second keydown of a deliberate double tap. */
    public boolean edge(boolean pressed, long tick, int window) {
        if (pressed == down) return false;
        down = pressed;
        if (!pressed) {
            released = first >= 0;
            return false;
        }
        long elapsed = tick - first;
        if (first >= 0 && released && elapsed >= 3 && elapsed <= window) {
            reset();
            down = true; // Preserve physical held state while consuming this activation.
            return true;
        }
        first = tick;
        released = false;
        return false;
    }
}
