package com.dramenix.noeabosses.client;

/**
 * Lets a held button count as a single press until it is released again.
 */
public final class PhysicalAttackPressGate {
    private boolean down;

    public boolean press() {
        if (down) {
            return false;
        }
        down = true;
        return true;
    }

    public void release() {
        down = false;
    }

    public void reset() {
        down = false;
    }

    public boolean isDown() {
        return down;
    }
}
